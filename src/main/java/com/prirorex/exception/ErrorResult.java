/*
 * Holds an error reported by a service as a message, a code and extra detail, created empty and
 * filled through setters or built from message and code.
 */
package com.prirorex.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson 2 binds the service's error body here: the JSON keys "error" and "error_code" fill
 * these two fields.
 */
public class ErrorResult {
    @JsonProperty(value = "error")
    private String error;
    @JsonProperty(value = "error_code")
    private String errorCode;
    /**
     * Has no annotation, so Jackson binds it from a key spelled exactly errorExtendInfo.
     */
    private String errorExtendInfo;

    /**
     * Jackson needs this no-argument constructor to create the object before filling its fields.
     */
    public ErrorResult() {
    }

    public ErrorResult(String error, String errorCode) {
        this.error = error;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Leaves out errorExtendInfo, so two results differing only there print the same.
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

    public String getErrorExtendInfo() {
        return this.errorExtendInfo;
    }

    public void setErrorExtendInfo(String errorExtendInfo) {
        this.errorExtendInfo = errorExtendInfo;
    }
}
