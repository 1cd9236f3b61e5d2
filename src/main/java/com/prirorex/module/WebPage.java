/*
 * Submits a web page for evidence capture and later saves the result by file id. Both calls reject
 * an expired AccessToken, send its authorization value as the "Authorization" header, POST form
 * parameters and parse the JSON reply into CommonProperties. create sends only the optional
 * settings that are set on the WebPageInfo, and returns the webpage flag. save returns the result
 * flag.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.Constants;
import com.prirorex.domain.WebPageInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

/**
 * 网页存证
 */
public class WebPage {
    private static final Log log = LogFactory.getLog(WebPage.class);

    /**
     * 创建网页
     *
     * @param accessToken access_token
     * @param info        网页信息
     */
    public static boolean create(AccessToken accessToken, WebPageInfo info) throws ErrorResultException {
        // An expired token throws before any parameter is built.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        // url and notify_url are always put; every setting below is optional.
        params.put("url", info.getUrl());
        params.put("notify_url", info.getNotifyUrl());
        // Optional text fields are sent only when non-null, so the server's own default applies
        // when they are left out.
        if (info.getUserName() != null) {
            params.put("user_name", info.getUserName());
        }
        if (info.getCookie() != null) {
            params.put("cookie", info.getCookie());
        }
        // Both browser and preview use 0 to mean unset, so a value of 0 can never be sent for
        // either.
        if (info.getBrowser() != 0) {
            params.put("browser", String.valueOf(info.getBrowser()));
        }
        if (info.getExtraParam() != null) {
            params.put("extra_param", info.getExtraParam());
        }
        if (info.getPreview() != 0) {
            params.put("preview", String.valueOf(info.getPreview()));
        }
        // Compared with null, so this is a boxed Boolean; when set it goes out as "true" or
        // "false".
        if (info.getUploadCourt() != null) {
            params.put("is_upload_court", String.valueOf(info.getUploadCourt()));
        }
        if (info.getNeedConfirm() != null) {
            // Unlike uploadCourt, needConfirm is mapped to the values in Constants rather than
            // sent as "true" or "false".
            params.put("need_confirm", info.getNeedConfirm() ? Constants.NEED_CONFIRM : Constants.NOT_NEED_CONFIRM);
        }
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // Returns the webpage flag from the parsed reply.
        return HttpUtil.post(url + "/opencloud/api/account/webpage.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isWebpage();
            }
        });
    }

    /**
     * 保存网页
     *
     * @param accessToken access_token
     * @param fileId      文件id
     */
    public static boolean save(AccessToken accessToken, String fileId) throws ErrorResultException {
        // Same expiry guard as create.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // POST of the file id; the result is the generic result flag from the parsed reply.
        return HttpUtil.post(url + "/opencloud/api/account/webpage_save.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isResult();
            }
        });
    }


}
