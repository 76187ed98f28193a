/*
 * Stand-in for the Kakao SDK type com.kakao.game.InvitableFriendContext,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.game;

/**
 * Which page of the invitable friends (friends who do not use the app yet) a request asks for.
 */
public class InvitableFriendContext {
    final int offset;
    final int limit;

    private InvitableFriendContext(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public static InvitableFriendContext createContext(int offset, int limit) {
        return new InvitableFriendContext(offset, limit);
    }
}
