/*
 * Sends GET and POST requests to the open platform through one lazily built, shared Apache
 * HttpClient and hands each successful response to the caller's callback. Each public method
 * builds its request (query string, form, multipart or raw stream body) and then calls execute.
 * execute copies the headers, applies the configured timeout and sends the request. It then either
 * turns a non-200 reply into an ErrorResultException or returns the callback's value. Null-valued
 * parameters are dropped everywhere through pairs, and I/O failures surface as
 * UncheckedIOException.
 */
package com.prirorex.util;

import com.prirorex.PrirorexConfig;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 开放平台接口的 HTTP 调用。状态码 200 时返回回调的结果，其余状态码抛出 ErrorResultException。
 */
public class HttpUtil {

    private static final String CONTENT_LENGTH = "Content-Length";
    private static final ContentType TEXT_UTF8 = ContentType.create("text/plain", StandardCharsets.UTF_8);
    private static CloseableHttpClient client;

    /**
     * Synchronized so that concurrent first calls build a single client. The idle-eviction setting
     * is read only when the client is built, so a later change in PrirorexConfig does not affect
     * the existing client.
     */
    private static synchronized CloseableHttpClient client() {
        if (client == null) {
            HttpClientBuilder builder = HttpClientBuilder.create();
            if (PrirorexConfig.isIdleConnectManager()) {
                // Closes pooled connections that have expired or have been idle for more than 30
                // seconds, so connections the server has dropped are not reused.
                builder.evictExpiredConnections().evictIdleConnections(30, TimeUnit.SECONDS);
            }
            client = builder.build();
        }
        return client;
    }

    public static <T> T get(String url, Map<String, String> params, Map<String, String> headers,
                            HttpResponseCallBack<T> callBack) {
        return execute(new HttpGet(uri(url, params)), headers, callBack);
    }

    public static <T> T post(String url, Map<String, String> params, HttpResponseCallBack<T> callBack) {
        return post(url, params, null, null, callBack);
    }

    public static <T> T post(String url, Map<String, String> params, Map<String, String> headers,
                             HttpResponseCallBack<T> callBack) {
        return post(url, params, headers, null, callBack);
    }

    /**
     * 有文件流时以 multipart 表单提交（参数为文本段，文件流为 file 段），否则以 UTF-8 普通表单提交
     */
    public static <T> T post(String url, Map<String, String> params, Map<String, String> headers,
                             InputStream inputStream, HttpResponseCallBack<T> callBack) {
        HttpPost post = new HttpPost(url);
        if (inputStream == null) {
            // Null-valued params are left out, so an absent optional value is not sent as an empty
            // field.
            post.setEntity(new UrlEncodedFormEntity(pairs(params), StandardCharsets.UTF_8));
        } else {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
            for (NameValuePair pair : pairs(params)) {
                builder.addTextBody(pair.getName(), pair.getValue(), TEXT_UTF8);
            }
            // The stream becomes the multipart part named file, with the file name file; it is
            // read only when execute sends the request.
            builder.addBinaryBody("file", inputStream, ContentType.APPLICATION_OCTET_STREAM, "file");
            post.setEntity(builder.build());
        }
        return execute(post, headers, callBack);
    }

    /**
     * 参数放在查询串中，文件流作为请求体；headers 中的 Content-Length 是文件流的长度
     */
    public static <T> T postStream(String url, InputStream inputStream, Map<String, String> params,
                                   Map<String, String> headers, HttpResponseCallBack<T> callBack) {
        // Unlike post, the params go into the query string, because the raw stream takes up the
        // whole body.
        HttpPost post = new HttpPost(uri(url, params));
        long length = -1;
        // Only an all-digit value counts. A missing header, or a value such as "-1" or "12 ",
        // leaves length at -1, which InputStreamEntity treats as unknown, so the body is sent
        // chunked.
        if (headers != null && StringUtils.isNumeric(headers.get(CONTENT_LENGTH))) {
            length = Long.parseLong(headers.get(CONTENT_LENGTH));
        }
        post.setEntity(new InputStreamEntity(inputStream, length, ContentType.APPLICATION_OCTET_STREAM));
        return execute(post, headers, callBack);
    }

    /** The url with the non-null params in its query string. */
    private static URI uri(String url, Map<String, String> params) {
        try {
            return new URIBuilder(url).addParameters(pairs(params)).build();
        } catch (URISyntaxException e) {
            // A malformed url is reported as an IllegalArgumentException whose message is the url.
            throw new IllegalArgumentException(url, e);
        }
    }

    /**
     * Turns the map into name-value pairs in the map's iteration order. A null map gives an empty
     * list, and entries with null values are skipped while empty strings are kept.
     */
    private static List<NameValuePair> pairs(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }
        }
        return pairs;
    }

    private static <T> T execute(HttpRequestBase request, Map<String, String> headers, HttpResponseCallBack<T> callBack) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Content-Length is skipped in any letter case because HttpClient derives it from
                // the entity and rejects a request that already carries that header; postStream
                // reads the value separately to set the entity length.
                if (!CONTENT_LENGTH.equalsIgnoreCase(entry.getKey())) {
                    request.setHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        String timeOut = PrirorexConfig.getTimeOut();
        // The timeout is in milliseconds, for example "5000", and covers connecting, leasing a
        // pooled connection and waiting for data. A blank or non-digit value leaves the client
        // defaults in place.
        if (StringUtils.isNumeric(timeOut)) {
            int millis = Integer.parseInt(timeOut);
            request.setConfig(RequestConfig.custom().setConnectTimeout(millis).setConnectionRequestTimeout(millis)
                    .setSocketTimeout(millis).build());
        }
        // try-with-resources closes the response even when the error path throws, which releases
        // the connection.
        try (CloseableHttpResponse response = client().execute(request)) {
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success, so a 204 or a 206 also takes the error path.
            if (status != HttpStatus.SC_OK) {
                ErrorResult result = entity == null ? null : JsonUtil.toObject(entity.getContent(), ErrorResult.class);
                // When the body is absent or yields no error field, the HTTP status and reason
                // phrase take its place; for example, a bare 404 becomes error "404" with the
                // reason "Not Found".
                if (result == null || result.getError() == null) {
                    result = new ErrorResult(String.valueOf(status), response.getStatusLine().getReasonPhrase());
                }
                throw new ErrorResultException(result);
            }
            T value = callBack.doResponse(response);
            // Consuming whatever the callback left unread lets the pooled connection be reused.
            // This runs only after doResponse returns, so the callback must finish with the stream
            // before returning.
            EntityUtils.consume(entity);
            return value;
        } catch (IOException e) {
            // Wrapped so that only unchecked exceptions leave this class; ErrorResultException is
            // already unchecked and passes straight through.
            throw new UncheckedIOException(e);
        }
    }
}
