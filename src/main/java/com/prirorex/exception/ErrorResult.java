package com.prirorex.exception;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson 1.x binds the service's error body here: the JSON keys "error" and "error_code" fill
 * these two fields.
 */
public class ErrorResult {
    @JsonProperty(value = "error")
    private String error;
    @JsonProperty(value = "error_code")
    private String errorCode;

    @Override
    public String toString() {
        return "ErrorResult(error=" + this.getError() + ", errorCode=" + this.getErrorCode() + ")";
    }

    public String getError() {
        return this.error;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
