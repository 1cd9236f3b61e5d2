/*
 * Mutable holder that pairs an input stream with its file id, name, length and range text, and is
 * handed to InputStreamCallBack.doInputStream.
 */
package com.prirorex.domain;

import java.io.InputStream;

public class FileStream {
    private String fileId;
    private String name;
    /**
     * Zero until setContentLength is called; as a long it can hold sizes beyond the int range.
     */
    private long contentLength;
    private String contentRange;
    /**
     * Stored as given; this class never opens, reads or closes the stream.
     */
    private InputStream inputStream;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setContentRange(String contentRange) {
        this.contentRange = contentRange;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getName() {
        return this.name;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public String getContentRange() {
        return this.contentRange;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }
}
