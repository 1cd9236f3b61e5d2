/*
 * Sends SMS verification codes and confirms them for a user, through two parallel pairs of
 * endpoints: sent with confirm, and prirorex_sent with prirorex_confirm. Unlike the other modules,
 * no app signature is built; each call is authorized only by the Authorization header taken from
 * the AccessToken. An expired token is rejected locally with AccessTokenExpiredException before
 * any config read or request. A send returns the sms_seq from the reply; a confirm takes that
 * number with the received code and returns the reply's fileId. Phone, key and code are not
 * validated.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.CommonProperties;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class Sms {

    private static final Log log = LogFactory.getLog(Sms.class);

    /***
     * 发送短信验证码
     * @param token 用户Token
     * @param phone 手机号
     * @param key 短信模板的key
     * @return sms_seq: token seq
     * @throws ErrorResultException
     */
    public static int sent(AccessToken token, String phone, String key) throws ErrorResultException {
        // A null token throws NullPointerException here. The expiry check looks only at the local
        // token object, without asking the server.
        if (token.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("key", key);

        Map<String, String> header = new HashMap<>();
        // The header value is used exactly as getAuthorization returns it, with no prefix added
        // here.
        header.put("Authorization", token.getAuthorization());

        // The parameters go out unsigned in a POST along with the header map.
        return HttpUtil.post(url + "/opencloud/api/account/sms/sent.json", param, header,
                new HttpResponseCallBack<Integer>() {
                    @Override
                    public Integer doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        // The Integer from the callback is unboxed into the int result.
                        return props.getSmsSeq();
                    }
                });
    }

    /***
     * 通过cunnar_sent接口发送短信验证码
     * @param token 用户Token
     * @param phone 手机号
     * @param key 短信模板的key
     * @return sms_seq: token seq
     * @throws ErrorResultException
     */
    public static int prirorexSent(AccessToken token, String phone, String key) throws ErrorResultException {
        if (token.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("key", key);

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", token.getAuthorization());

        // Identical to sent except for the endpoint path, including how the request is built and
        // the reply is read.
        return HttpUtil.post(url + "/opencloud/api/account/sms/prirorex_sent.json", param, header,
                new HttpResponseCallBack<Integer>() {
                    @Override
                    public Integer doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        return props.getSmsSeq();
                    }
                });
    }

    /**
     * sms_seq is the number a send call returned, and it is sent as decimal text, so 42 goes out
     * as "42".
     */
    public static String confirm(AccessToken token, String phone, String code, int sms_seq) throws ErrorResultException {
        if (token.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("sms_code", code);
        param.put("sms_seq", String.valueOf(sms_seq));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", token.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/sms/confirm.json", param, header,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        // The return value is the fileId field of the reply, not a success flag.
                        return props.getFileId();
                    }
                });
    }


    /**
     * Differs from confirm only in the endpoint path.
     */
    public static String prirorexConfirm(AccessToken token, String phone, String code, int sms_seq) throws ErrorResultException {
        if (token.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("sms_code", code);
        param.put("sms_seq", String.valueOf(sms_seq));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", token.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/sms/prirorex_confirm.json", param, header,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        return props.getFileId();
                    }
                });
    }
}
