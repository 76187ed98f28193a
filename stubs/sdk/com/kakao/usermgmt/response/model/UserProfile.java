/*
 * Stand-in for the Kakao SDK type com.kakao.usermgmt.response.model.UserProfile,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.usermgmt.response.model;

/**
 * The signed-in user's profile.
 */
public class UserProfile {
    private final long id;
    private final long serviceUserId;
    private final String nickname;
    private final String profileImagePath;
    private final String uuid;

    public UserProfile(long id, long serviceUserId, String nickname, String profileImagePath, String uuid) {
        this.id = id;
        this.serviceUserId = serviceUserId;
        this.nickname = nickname;
        this.profileImagePath = profileImagePath;
        this.uuid = uuid;
    }

    public long getId() {
        return id;
    }

    public long getServiceUserId() {
        return serviceUserId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public String getUUID() {
        return uuid;
    }
}
