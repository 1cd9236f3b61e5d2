/*
 * Converts an Apache HttpClient response into a result of a caller-chosen type T.
 */
package com.prirorex.util;

import com.prirorex.exception.ErrorResultException;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface HttpResponseCallBack<T> {

    T doResponse(HttpResponse response) throws IOException, ErrorResultException;

}
