/*
 * Stand-in for the Kakao SDK type com.kakao.game.RegisteredFriendContext,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.game;

/**
 * Which page of the registered friends (friends who use the app) a request asks for.
 */
public class RegisteredFriendContext {
    final int offset;
    final int limit;

    private RegisteredFriendContext(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public static RegisteredFriendContext createContext(int offset, int limit) {
        return new RegisteredFriendContext(offset, limit);
    }
}
