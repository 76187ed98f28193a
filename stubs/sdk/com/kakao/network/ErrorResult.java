/*
 * Stand-in for the Kakao SDK type com.kakao.network.ErrorResult,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.network;

/**
 * A failed request's error code and message.
 */
public class ErrorResult {
    private final int errorCode;
    private final String errorMessage;

    public ErrorResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorResult{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
