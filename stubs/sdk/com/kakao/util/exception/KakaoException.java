/*
 * Stand-in for the Kakao SDK type com.kakao.util.exception.KakaoException,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.util.exception;

/**
 * Why a session failed to open.
 */
public class KakaoException extends RuntimeException {
    /**
     * One type in this stub; the Kakao SDK defines more.
     */
    public enum ErrorType {
        CANCELED_OPERATION
    }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public boolean isCancledOperation() {
        return errorType == ErrorType.CANCELED_OPERATION;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
