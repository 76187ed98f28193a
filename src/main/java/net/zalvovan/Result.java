package net.zalvovan;

/**
 * Outcome of an SDK call: a code (0 is success), a message and the domain that produced it.
 */
public class Result {
    private static final String DEFAULT_DOMAIN = "ZALVOVAN_DOMAIN";

    private final String domain;
    private final int code;
    private final String message;

    /**
     * Uses the SDK's own domain.
     */
    public Result(int code, String message) {
        this(DEFAULT_DOMAIN, code, message);
    }

    public Result(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    /**
     * Only the code decides success; the domain and message play no part.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ",code=" + code + ",message=" + message + "}";
    }
}
