/*
 * Builds OAuth 2.0 authorization page links and exchanges credentials for AccessToken objects. The
 * authorization link is unsigned and carries only app_key, redirect_uri and optional state and
 * scope. Both token requests are signed GET calls whose JSON reply is parsed straight into
 * AccessToken. One token overload asks for a user's token by user id, without a grant type; the
 * other trades an authorization code and the redirect uri for a token.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;
import com.prirorex.util.OpenCloudUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIBuilder;

/**
 * OAuth授权等相关接口调用。
 */
public class Oauth {

    private static final Log log = LogFactory.getLog(Oauth.class);

    /**
     * Scope value sent only by getSuperAuthorizeUri; the plain variant passes null and so sends no
     * scope.
     */
    private static final String SCOPE_SUPER = "SUPER";

    /**
     * 生成oAuth2.0授权页面地址，用于引导授权用户至授权页面
     *
     * @param callBackUri  授权成功后回调地址
     * @param state        自定义值，回调时原样带回
     * @return 授权页面Uri
     */
    public static String getAuthorizeUri(String callBackUri, String state) {
        return getAuthorizeUri(callBackUri, state, null);
    }


    /**
     * 用于需要长期授权的Server端授权
     *
     * @param callBackUri  授权成功后回调地址
     * @param state        自定义值，回调时原样带回
     * @return 授权页面Uri
     */
    public static String getSuperAuthorizeUri(String callBackUri, String state) {
        return getAuthorizeUri(callBackUri, state, SCOPE_SUPER);
    }

    /**
     * The app secret is not used here, so the link carries no signature. URIBuilder
     * percent-encodes each added parameter when build runs.
     */
    private static String getAuthorizeUri(String callBackUri, String state, String scope) {
        //generate openCloud authorize page uri
        String baseUri = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");

        try {
            URIBuilder builder = new URIBuilder(baseUri + "/opencloud/api/oauth2/authorize");
            builder.addParameter("app_key", clientId);
            builder.addParameter("redirect_uri", callBackUri);
            // state is added whenever it is non-null, even if empty, while scope is dropped when
            // blank.
            if (state != null) {
                builder.addParameter("state", state);
            }
            if (StringUtils.isNotBlank(scope)) {
                builder.addParameter("scope", scope);
            }
            URI uri = builder.build();
            return uri.toString();
        } catch (URISyntaxException ignore) {

        }
        // Reached only when the configured url plus the path is not a valid URI, so callers get
        // null rather than an exception.
        return null;
    }

    /**
     * 获取应用特定用户的长期Token
     *
     * @param uid 用户id
     * @return oauth Token
     */
    public static AccessToken getAccessToken(String uid) throws ErrorResultException {
        // No grant_type is sent; the token is requested by user_id alone, authenticated by the app
        // signature.
        Map<String, String> param = new HashMap<>();
        param.put("user_id", uid);

        String baseUri = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        param.put("app_key", clientId);
        param.put("sign_type", PrirorexConfig.getSignType());

        String sign = OpenCloudUtil.buildSign(param, clientSecret);
        param.put("sign", sign);

        return HttpUtil.get(baseUri + "/opencloud/api/account/access_token.json", param, null,
                new HttpResponseCallBack<AccessToken>() {
                    @Override
                    public AccessToken doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        return JsonUtil.toObject(content, AccessToken.class);
                    }
                });
    }


    /**
     * 传入授权code获取Token
     *
     * @param code        授权code
     * @param callbackUri 授权时使用的回调地址
     * @return oauth Token
     */
    public static AccessToken getAccessToken(String code, String callbackUri) throws ErrorResultException {
        Map<String, String> param = new HashMap<>();
        param.put("code", code);
        param.put("grant_type", "authorization_code");
        // In OAuth 2.0 this redirect_uri must match the one used when the authorization link was
        // built.
        param.put("redirect_uri", callbackUri);


        String baseUri = PrirorexConfig.getValue("url");
        String api = "/opencloud/api/oauth2/access_token.json";
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");

        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        // The signature covers code, grant_type, redirect_uri, app_key and sign_type.
        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);
        return HttpUtil.get(baseUri + api, param, null, new HttpResponseCallBack<AccessToken>() {
            @Override
            public AccessToken doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream content = response.getEntity().getContent();
                return JsonUtil.toObject(content, AccessToken.class);
            }
        });
    }

}
