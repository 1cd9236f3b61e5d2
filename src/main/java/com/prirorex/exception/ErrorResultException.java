/*
 * An unchecked exception carrying the server's ErrorResult; its message is the result's string
 * form, or "null" when no result is given.
 */
package com.prirorex.exception;

/**
 * 接口返回错误信息时抛出的异常，携带服务端的错误内容
 */
public class ErrorResultException extends RuntimeException {
    private final ErrorResult errorResult;

    public ErrorResultException(ErrorResult errorResult) {
        super(String.valueOf(errorResult));
        this.errorResult = errorResult;
    }

    public ErrorResult getErrorResult() {
        return this.errorResult;
    }
}
