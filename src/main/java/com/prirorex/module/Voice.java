/*
 * Places a voice call between two phone numbers and pages through the account's call history. Both
 * calls reject an expired AccessToken before any request is made and send its authorization value
 * as the "Authorization" header. Each reply's JSON body is parsed into CommonProperties: the call
 * returns its voiceCall flag, and the history query returns its voices list.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.VoiceInfo;
import com.prirorex.domain.VoiceQueryParam;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 语音相关
 */
public class Voice {
    private static final Log log = LogFactory.getLog(Voice.class);

    /**
     * 拨打语音电话
     *
     * @param accessToken accessToken
     * @param caller      主叫方手机号
     * @param called      被叫方手机号
     */
    public static Boolean voiceCall(AccessToken accessToken, String caller, String called) throws ErrorResultException {
        // An expired token throws before the config read, so no request goes out.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("caller", caller);
        params.put("called", called);
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // POST of caller and called numbers; the result is the voiceCall flag from the parsed
        // reply.
        return HttpUtil.post(url + "/opencloud/api/account/voice/call.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isVoiceCall();
            }
        });
    }

    /**
     * 查询语音通话记录
     *
     * @param accessToken access_token
     * @param param 查询参数
     * @return 返回结果
     */
    public static List<VoiceInfo> queryVoice(AccessToken accessToken, VoiceQueryParam param) throws ErrorResultException {
        // Same expiry guard as voiceCall.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        // since_id and max_id are put exactly as the query object returns them, while count is
        // turned into a string by String.valueOf.
        params.put("since_id", param.getSinceId());
        params.put("max_id", param.getMaxId());
        params.put("count", String.valueOf(param.getCount()));
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // GET on the history path with the paging parameters; the result is the voices list from
        // the parsed reply.
        return HttpUtil.get(url + "/opencloud/api/account/voice/history.json", params, token, new HttpResponseCallBack<List<VoiceInfo>>() {
            @Override
            public List<VoiceInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).getVoices();
            }
        });

    }


}
