/*
 * Stand-in for the Kakao SDK type com.kakao.friends.response.FriendsResponse,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.friends.response;

import com.kakao.friends.response.model.FriendInfo;

import java.util.List;

/**
 * One page of a friends request.
 */
public class FriendsResponse {
    private final List<FriendInfo> friendInfoList;

    public FriendsResponse(List<FriendInfo> friendInfoList) {
        this.friendInfoList = friendInfoList;
    }

    public List<FriendInfo> getFriendInfoList() {
        return friendInfoList;
    }
}
