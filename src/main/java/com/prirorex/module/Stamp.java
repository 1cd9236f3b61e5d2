/*
 * Wraps the open cloud HTTP API for cloud stamps, signing certificates and stamped file creation
 * in static calls that keep no state between them. Account calls check that the AccessToken has
 * not expired, then send its authorization value as an "Authorization" header. Platform calls send
 * no header; they put app_key and sign_type into the parameters and add a signature built from
 * app.secret. Every call reads the base "url" from PrirorexConfig and hands an
 * HttpResponseCallBack to HttpUtil, which turns the response into the result. Most callbacks parse
 * the JSON body into CommonProperties and return one field; the two download calls wrap the body
 * in a FileStream and pass it to the caller's InputStreamCallBack.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.FileStream;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.domain.StampInfo;
import com.prirorex.domain.UserInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;
import com.prirorex.util.OpenCloudUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 云盖章接口
 */
public class Stamp {
    private static final Log log = LogFactory.getLog(Stamp.class);

    /**
     * 创建云章
     *
     * @param accessToken accessToken
     * @param userInfo    用户信息
     * @param type        类型
     */
    public static boolean create(AccessToken accessToken, UserInfo userInfo, int type) throws ErrorResultException {
        // Type-based stamp with no signature string and color 0, so the shared method sends
        // "stamp" as null and "color" as "0".
        return create(accessToken, userInfo, null, type, 0);
    }

    /**
     * 创建云章
     *
     * @param accessToken accessToken
     * @param userInfo    用户信息
     * @param type        类型
     * @param color       颜色
     */
    public static boolean create(AccessToken accessToken, UserInfo userInfo, int type, int color) throws ErrorResultException {
        // Same as the three-argument form, but the caller picks the color value sent in "color".
        return create(accessToken, userInfo, null, type, color);
    }

    /**
     * 云签
     *
     * @param accessToken accessToken
     * @param userInfo    用户信息
     * @param stamp       签名字串
     */
    public static boolean create(AccessToken accessToken, UserInfo userInfo, String stamp) throws ErrorResultException {
        // Signature-string form: both type and color are fixed at 0 and go out as "0".
        return create(accessToken, userInfo, stamp, 0, 0);
    }

    /**
     * Every create overload lands here. An expired token throws before any config read or request
     * is made, so no call goes out with a stale token.
     */
    private static boolean create(AccessToken accessToken, UserInfo userInfo, String stamp, int type, int color) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(type));
        // Null for the two type-based overloads; the map keeps the key with a null value.
        params.put("stamp", stamp);
        params.put("card", userInfo.getCard());
        params.put("card_type", userInfo.getCardType());
        params.put("real_name", userInfo.getRealName());
        params.put("photo", userInfo.getPhoto());
        params.put("photo_front", userInfo.getPhotoFront());
        params.put("photo_reverse", userInfo.getPhotoReverse());
        // Always sent, so omitting a color means the server receives "0" and not a missing field.
        params.put("color", String.valueOf(color));
        // The "ignore_card" flag is only added when it is set; otherwise the key is left out
        // entirely rather than sent as "0".
        if (userInfo.isIgnoreCard()) {
            params.put("ignore_card", "1");
        }
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // POST to stamp.json creates the stamp, and exist() sends a GET to the same path. The
        // result is the stamp flag from the parsed CommonProperties.
        return HttpUtil.post(url + "/opencloud/api/account/stamp.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isStamp();
            }
        });
    }

    /**
     * 是否存在云章
     *
     * @param accessToken accessToken
     */
    public static boolean exist(AccessToken accessToken) throws ErrorResultException {
        // Same expiry guard as create; a stale token throws before the request.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // GET with an empty parameter map on the same path that create posts to; the reply's stamp
        // flag says whether a stamp exists.
        return HttpUtil.get(url + "/opencloud/api/account/stamp.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isStamp();
            }
        });
    }

    /**
     * 下载云章
     *
     * @param accessToken      access_token
     * @param inputStreamCallBack 流处理回调
     */
    public static void downloadStamp(AccessToken accessToken, final InputStreamCallBack inputStreamCallBack) throws ErrorResultException {
        // Downloads the account's stamp image and streams it to the caller's callback instead of
        // returning it.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // Unlike the other account GETs, the parameter argument here is null rather than an empty
        // map.
        HttpUtil.get(url + "/opencloud/api/account/stamp/download.json", null, token, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                // The caller's callback runs inside doResponse, before HttpUtil.get returns, so it
                // reads the stream while the response is still being handled.
                InputStream inputStream = entity.getContent();
                FileStream fileStream = new FileStream();
                // The file name comes from the raw Content-Disposition header value, which
                // translateFileName turns into the stored name.
                String name = response.getLastHeader("Content-Disposition").getValue();
                fileStream.setName(OpenCloudUtil.translateFileName(name));
                // Per the HttpEntity contract, this is negative when the server sends no content
                // length.
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setContentRange(response.getLastHeader("Content-Range").getValue());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                // The callback's return value is not used, because downloadStamp returns nothing.
                return null;
            }
        });
    }


    /**
     * 申请i信认证证书
     */
    public static Boolean incrementItursCert(AccessToken accessToken) {
        // AccessTokenExpiredException must be unchecked, because this method throws it with no
        // throws clause.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // POSTs an empty parameter map to cert/itrus.json; existCert sends a GET to the same path
        // and reads a different flag.
        return HttpUtil.post(url + "/opencloud/api/account/cert/itrus.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // Returns the certInstall flag, not the cert flag that existCert reads.
                return JsonUtil.toObject(inputStream, CommonProperties.class).isCertInstall();
            }
        });
    }

    /**
     * 申请云签证书
     */
    public static Boolean applyPrirorexCert(AccessToken accessToken) {
        // Same expiry guard as the other account calls.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        // Same shape as the itrus application, but on the cert/prirorex path; the result is also the
        // certInstall flag.
        return HttpUtil.post(url + "/opencloud/api/account/cert/prirorex.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isCertInstall();
            }
        });
    }

    /**
     * 申请i信认证证书(平台形式)
     */
    public static void incrementItursCert(String realName, String card, String secret, final InputStreamCallBack inputStreamCallBack) {
        // Platform form: it takes no access token and is authorized only by the app key and the
        // signature over the parameters.
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("real_name", realName);
        params.put("card", card);
        params.put("secret", secret);
        // The signature is built from the map as it stands here, so a parameter added after this
        // line is not covered by the map that buildSign saw.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // The signed parameters are sent as a GET with a null header map. The reply is handled as
        // a file download, just as in downloadStamp.
        HttpUtil.get(url + "/opencloud/api/cert/itrus.json", params, null, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileStream fileStream = new FileStream();
                String name = response.getLastHeader("Content-Disposition").getValue();
                fileStream.setName(OpenCloudUtil.translateFileName(name));
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setContentRange(response.getLastHeader("Content-Range").getValue());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                return null;
            }
        });
    }


    /**
     * 是否存在证书
     *
     * @param accessToken accessToken
     */
    public static boolean existCert(AccessToken accessToken) throws ErrorResultException {
        // Reads the cert flag from a GET on the same path that incrementItursCert posts to.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/cert/itrus.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).isCert();
            }
        });
    }

    /**
     * 查询证书状态
     *
     * @param accessToken accessToken
     */
    public static String getCertStatus(AccessToken accessToken) throws ErrorResultException {
        // The only method here whose callback checks the HTTP status itself.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> token = new HashMap<String, String>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/cert/status.json", params, token, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                // The stream is taken once before the status check, and then exactly one of the
                // two branches parses it.
                InputStream inputStream = response.getEntity().getContent();
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 has its body parsed as ErrorResult and thrown as
                // ErrorResultException. On 200, the certStatus string is returned.
                if (statusCode != HttpStatus.SC_OK) { // 异常情况
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    throw new ErrorResultException(result);
                }
                return JsonUtil.toObject(inputStream, CommonProperties.class).getCertStatus();
            }
        });
    }

    /**
     * 创建文件(平台形式)
     *
     * @param fileId 文件ID
     * @param info   盖章信息
     */
    public static List<StampInfo> createFile(String fileId, List<StampInfo> info) {
        // Platform call that asks the server to place stamps on an uploaded file and returns the
        // StampInfo list from the reply.
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("file_id", fileId);
        StringBuilder builder = new StringBuilder();
        // Each entry becomes "userId,x,y,page,width,height|". For example, entries
        // (u1,10,20,1,100,50) and (u2,30,40,2,80,40) build "u1,10,20,1,100,50|u2,30,40,2,80,40|".
        for (StampInfo stampInfo : info) {
            builder.append(stampInfo.getUserId()).append(",")
                    .append(stampInfo.getX()).append(",")
                    .append(stampInfo.getY()).append(",")
                    .append(stampInfo.getPage()).append(",")
                    .append(stampInfo.getWidth()).append(",")
                    .append(stampInfo.getHeight()).append("|");
        }
        // This drops the trailing "|", so the example becomes
        // "u1,10,20,1,100,50|u2,30,40,2,80,40". An empty list leaves the builder empty, and then
        // no "param" key is sent at all.
        if (builder.length() != 0) {
            builder.delete(builder.length() - 1, builder.length());
            params.put("param", builder.toString());
        }
        // Added after "param" so that the signature covers the encoded stamp list.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // POST with no header map; the result is the stamps list from the parsed reply.
        return HttpUtil.post(url + "/opencloud/api/file/stamp.json", params, null, new HttpResponseCallBack<List<StampInfo>>() {
            @Override
            public List<StampInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).getStamps();
            }
        });
    }

    /**
     * 创建合同文件(平台形式)
     */
    public static List<StampInfo> createContractFile(String contractId, int status, List<StampInfo> info) {
        // Public platform path with no court upload.
        return createContractFile(contractId, status, info, false);
    }

    /***
     * 创建合同文件(私有部署)
     */
    public static List<StampInfo> createPrivateContractFile(String contractId, int status, List<StampInfo> info) {
        // Private deployment path; court upload is always off in this form.
        return createContractFile(contractId, status, info, true, false);
    }

    /**
     * 创建合同文件(平台形式)
     */
    public static List<StampInfo> createContractFile(String contractId, int status, List<StampInfo> info, boolean uploadCourt) {
        // Public platform path; the caller decides on court upload.
        return createContractFile(contractId, status, info, false, uploadCourt);
    }

    /**
     * 创建合同文件(平台形式)、私有部署
     */
    public static List<StampInfo> createContractFile(String contractId, int status, List<StampInfo> info, boolean isPrivate, boolean uploadCourt) {
        // All contract overloads end here; isPrivate picks the endpoint path and uploadCourt adds
        // an optional flag.
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("contract_id", contractId);
        params.put("status", String.valueOf(status));
        // Only added when true, and then its value is "true"; false leaves the key out.
        if (uploadCourt) {
            params.put("is_upload_court", String.valueOf(uploadCourt));
        }
        StringBuilder builder = new StringBuilder();
        // Same "userId,x,y,page,width,height" encoding as createFile, with the trailing "|"
        // removed below and "param" left out for an empty list.
        for (StampInfo stampInfo : info) {
            builder.append(stampInfo.getUserId()).append(",")
                    .append(stampInfo.getX()).append(",")
                    .append(stampInfo.getY()).append(",")
                    .append(stampInfo.getPage()).append(",")
                    .append(stampInfo.getWidth()).append(",")
                    .append(stampInfo.getHeight()).append("|");

        }
        if (builder.length() != 0) {
            builder.delete(builder.length() - 1, builder.length());
            params.put("param", builder.toString());
        }
        // Signed before the path is chosen, so public and private requests carry identical signed
        // parameters and differ only in URL.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        if (isPrivate) {
            url = url + "/opencloud/api/contract/private/stamp.json";
        } else {
            url = url + "/opencloud/api/contract/stamp.json";
        }
        // POST with no header map; the result is the stamps list.
        return HttpUtil.post(url, params, null, new HttpResponseCallBack<List<StampInfo>>() {
            @Override
            public List<StampInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                return JsonUtil.toObject(inputStream, CommonProperties.class).getStamps();
            }
        });
    }

}
