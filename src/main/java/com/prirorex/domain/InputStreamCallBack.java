/*
 * Callback that receives a FileStream to consume and may throw IOException while doing so.
 */
package com.prirorex.domain;

import java.io.IOException;

public interface InputStreamCallBack {
    public void doInputStream(FileStream stream) throws IOException;
}
