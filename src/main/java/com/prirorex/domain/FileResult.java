/*
 * Holds the reply to a file upload, read from snake_case JSON keys. It turns two integer status
 * codes into booleans for callers.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileResult {
    @JsonProperty("file_id")
    private String fileId;
    @JsonProperty("upload_length")
    private Long uploadLength;
    //文件状态
    @JsonProperty("file_status")
    private Integer fileStatus;
    //底层需要二次认证信息
    @JsonProperty("confirmation_status")
    private Integer confirmationStatus;

    /**
     * Jackson needs this public no-argument constructor to create the object before calling the
     * setters.
     */
    public FileResult() {
    }

    /**
     * Returns true only when fileStatus is present and equals 1. A null, 0 or 2 all give false.
     */
    public boolean isUploadSuccess() {
        return this.fileStatus != null && this.fileStatus.intValue() == 1;
    }

    /**
     * Applies the same test to confirmationStatus, so a missing value or any value other than 1
     * gives false.
     */
    public boolean isCreateConfirmation() {
        return this.confirmationStatus != null && this.confirmationStatus.intValue() == 1;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setUploadLength(Long uploadLength) {
        this.uploadLength = uploadLength;
    }

    public void setFileStatus(Integer fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setConfirmationStatus(Integer confirmationStatus) {
        this.confirmationStatus = confirmationStatus;
    }

    public String getFileId() {
        return this.fileId;
    }

    public Long getUploadLength() {
        return this.uploadLength;
    }

    public Integer getFileStatus() {
        return this.fileStatus;
    }

    public Integer getConfirmationStatus() {
        return this.confirmationStatus;
    }
}
