/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: an error reply.
 */
package opencloud.standin;

/** An error the stand-in answers as {"error":"<code>","error_code":"<message>"} with a non-200 status. */
public class ApiError extends RuntimeException {
    final int status;
    final String code;

    public ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** 400 with the given code and message. */
    public ApiError(String code, String message) {
        this(400, code, message);
    }

    public static ApiError missing() {
        return new ApiError("10007", "参数缺失");
    }
}
