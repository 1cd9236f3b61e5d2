/*
 * Static client for a remote file-evidence HTTP API. Each method fills a string map of form
 * parameters, sends it through HttpUtil, and maps the JSON reply onto a domain object inside an
 * anonymous HttpResponseCallBack. Two credentials recur. Token methods reject an expired
 * AccessToken and send its authorization string as an Authorization header. App-key methods add
 * app_key and sign_type, then a sign computed from the configured app secret, and several methods
 * use both. Uploads run in steps: a create call returns an ID, stream calls send content from a
 * start index, and length calls report what the server holds. Downloads hand a FileStream to an
 * InputStreamCallBack, and view methods return links from OpenCloudUtil.populateViewUrl.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.Constants;
import com.prirorex.domain.ContractDetails;
import com.prirorex.domain.FileHashInfo;
import com.prirorex.domain.FileInfo;
import com.prirorex.domain.FileQueryParam;
import com.prirorex.domain.FileResult;
import com.prirorex.domain.FileStream;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.domain.TrademarkInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;
import com.prirorex.util.OpenCloudUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 存证
 *
 */
public class File {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(File.class);

    /**
     * Path of the check-file report endpoint. downloadCheckFileReport appends it to the configured
     * base url; every other method in the class writes its path inline at the call.
     */
    private static final String FILE_CHECK_REPORT = "/opencloud/api/file/checkfile.json";

    /**
     * 创建文件
     *
     * @param accessToken 授权
     * @param fileInfo    文件信息
     * @return 文件ID
     */
    public static String create(AccessToken accessToken, FileInfo fileInfo) throws ErrorResultException {
        // The expiry check runs before config is read or any map is built, so an expired token
        // fails at once with AccessTokenExpiredException and no request leaves the client. The
        // token methods below start with the same guard.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // The base url comes from the config key url, and each request path here begins with a
        // slash and is appended to it by plain string joining. A base value ending in a slash
        // therefore yields a doubled slash in every path.
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // populateParams writes the metadata into this map. Optional fields that are zero or null
        // are left out of the form, not sent as empty values.
        populateParams(fileInfo, params);
        HashMap<String, String> token = new HashMap<>();
        // The token travels in its own map, which HttpUtil receives as headers. It is never put
        // into the form parameters.
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/account/file/create.json", params, token, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // The reply is read into CommonProperties, the shared response shape used by most
                // calls here, and only its file ID is returned. That ID is what uploadStream,
                // getFileUploadLength, getFileInfo and the download methods take as fileId.
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getFileId();
            }
        });
    }

    /**
     * 公证文件存证
     *
     * @param fileInfo 文件信息
     * @return 文件id
     */
    public static String notaryFileCreate(FileInfo fileInfo) {
        String url = PrirorexConfig.getValue("url");
        // App-key signing: app.id is sent as app_key. app.secret only feeds buildSign and is never
        // itself placed in the parameter map.
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>(16);
        params.put("app_key", appKey);
        // The notary metadata differs from populateParams. It sends data, data_type and out_id,
        // and leaves out label and all the page and voice fields.
        populateNotaryParams(fileInfo, params);
        params.put("sign_type", PrirorexConfig.getSignType());
        // sign is computed over the map as it stands at this call, so it covers app_key, the
        // metadata and sign_type. A key put after this line would be missing from the signature,
        // which is why sign is the last entry added.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // This post overload takes no header map, so the signature is the only credential on the
        // request.
        return HttpUtil.post(url + "/opencloud/api/notary/file/create.json", params, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // Notary replies are read as FileResult rather than CommonProperties, and only the
                // file ID is handed back. That ID is what notaryFileUpload, notaryUploadAgain,
                // notaryFileLength and notaryCreateConfirmReceipt take.
                FileResult fileResult = JsonUtil.toObject(inputStream, FileResult.class);
                return fileResult.getFileId();
            }
        });
    }

    /**
     * 文件正文上传
     *
     * @param fileId      文件id
     * @param inputStream 正文上传流数据
     * @param index       正文分片标识
     */
    public static FileResult notaryFileUpload(String fileId, InputStream inputStream, long index) {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>(8);
        params.put("app_key", appKey);
        params.put("file_id", fileId);
        // The caller's chunk index is turned to text and, like file_id, sits in the map before
        // sign is built, so both are covered by the signature.
        params.put("index", String.valueOf(index));
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // The body stream goes in the fourth slot with a null header map, so the signed form and
        // the content travel in one post.
        return HttpUtil.post(url + "/opencloud/api/notary/file/upload.json", params,
                null, inputStream, new HttpResponseCallBack<FileResult>() {
                    @Override
                    public FileResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        // The whole FileResult is returned, not a single field, so the caller
                        // reads whatever the upload reply carries.
                        return JsonUtil.toObject(inputStream, FileResult.class);
                    }
                });
    }

    /**
     * 重新上传
     *
     * @param fileId      上传失败文件id
     * @param inputStream 正文上传流数据
     * @return 上传结果
     */
    public static FileResult notaryUploadAgain(String fileId, InputStream inputStream) {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>(8);
        params.put("app_key", appKey);
        params.put("file_id", fileId);
        // This fixed index of -2 in place of a caller-supplied index is the only difference from
        // notaryFileUpload. The endpoint, signing and reply handling are the same.
        params.put("index", "-2");
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.post(url + "/opencloud/api/notary/file/upload.json", params,
                null, inputStream, new HttpResponseCallBack<FileResult>() {
                    @Override
                    public FileResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        return JsonUtil.toObject(inputStream, FileResult.class);
                    }
                });
    }

    /**
     * 获取文件上传长度
     *
     * @param fileId 存证文件id
     * @return 上传结果
     */
    public static FileResult notaryFileLength(String fileId) {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        // Only app_key, file_id and sign_type are signed here. No index is sent, since this
        // request asks for stored state instead of sending content.
        HashMap<String, String> params = new HashMap<>(8);
        params.put("app_key", appKey);
        params.put("file_id", fileId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Sent as GET with a null header map. The caller receives the full FileResult and reads
        // the stored length from it.
        return HttpUtil.get(url + "/opencloud/api/notary/file/length.json", params, null, new HttpResponseCallBack<FileResult>() {
            @Override
            public FileResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                return JsonUtil.toObject(inputStream, FileResult.class);
            }
        });
    }

    /**
     * 创建存证确认单
     *
     * @param fileId 存证文件id
     * @return 是否已创建确认单
     */
    public static boolean notaryCreateConfirmReceipt(String fileId) {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>(4);
        params.put("app_key", appKey);
        params.put("file_id", fileId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Posted with a null header map. FileResult.isCreateConfirmation supplies the Boolean,
        // which is unboxed into the primitive boolean this method returns.
        return HttpUtil.post(url + "/opencloud/api/notary/confirmation/create.json", params, null, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileResult fileResult = JsonUtil.toObject(inputStream, FileResult.class);
                return fileResult.isCreateConfirmation();
            }
        });
    }

    /**
     * 网页存证
     *
     * @param accessToken 授权
     * @param fileInfo    文件信息
     * @return 存证结果
     * @throws ErrorResultException 错误信息
     */
    public static FileResult createWebpage(AccessToken accessToken, FileInfo fileInfo, InputStream inputStream)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Webpage evidence reuses populateParams. Fields such as url, dest_ip, src_ip, tracert,
        // hosts and load_time are sent only when the FileInfo carries them, non-null for text and
        // non-zero for the time.
        populateParams(fileInfo, params);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // Unlike create, this post carries the content stream together with the metadata and the
        // token header, and the whole FileResult is returned instead of one ID.
        return HttpUtil.post(url + "/opencloud/api/account/file/webpage/create.json",
                params, token, inputStream, new HttpResponseCallBack<FileResult>() {
                    @Override
                    public FileResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        return JsonUtil.toObject(inputStream, FileResult.class);
                    }
                });
    }

    /**
     * 语音存证
     */
    public static FileResult createVoiceFile(AccessToken accessToken, FileInfo fileInfo, InputStream inputStream)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Same form as createWebpage. The caller, called, start_time, end_time and time_length
        // keys from populateParams are sent only when set: non-null text, or non-zero numbers for
        // the times.
        populateParams(fileInfo, params);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // Only the endpoint path differs from createWebpage. The params, token and stream go in
        // the same argument slots, and the reply is handled the same way.
        return HttpUtil.post(url + "/opencloud/api/account/file/voice/create.json",
                params, token, inputStream, new HttpResponseCallBack<FileResult>() {
                    @Override
                    public FileResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        return JsonUtil.toObject(inputStream, FileResult.class);
                    }
                });
    }

    /**
     * 填充参数
     *
     * @param fileInfo 文件信息
     * @param params   参数集合
     */
    private static void populateNotaryParams(FileInfo fileInfo, HashMap<String, String> params) {
        // These first six fields are put unconditionally. A null name, hash, data, data type or ID
        // is stored in the map as a null value rather than being skipped.
        params.put("name", fileInfo.getName());
        // Length is sent as text via String.valueOf; for example a length of 1024 becomes "1024".
        params.put("length", String.valueOf(fileInfo.getLength()));
        params.put("hash", fileInfo.getShaHex());
        params.put("data", fileInfo.getData());
        params.put("data_type", fileInfo.getDataType());
        // The FileInfo ID is sent under out_id here, whereas populateParams sends the same
        // getter's value under id.
        params.put("out_id", fileInfo.getId());
        long fileCreateTime = fileInfo.getFileCreateTime();
        // Zero stands for no creation time. The key is then omitted instead of being sent as "0".
        if (fileCreateTime != 0) {
            params.put("file_create_time", String.valueOf(fileCreateTime));
        }
        // comment is omitted only when null, so an empty string is still sent as an empty value.
        if (fileInfo.getComment() != null) {
            params.put("comment", fileInfo.getComment());
        }
    }

    /**
     * 填充参数
     *
     * @param fileInfo 文件信息
     * @param params   参数集合
     */
    private static void populateParams(FileInfo fileInfo, HashMap<String, String> params) {
        // Five fields go in unconditionally, null or not: id, name, length, hash and label. Every
        // later key is optional and is added only when its value is present.
        params.put("id", fileInfo.getId());
        params.put("name", fileInfo.getName());
        params.put("length", String.valueOf(fileInfo.getLength()));
        params.put("hash", fileInfo.getShaHex());
        params.put("label", fileInfo.getLabel());
        // Numeric optionals treat zero as absent; this covers file_create_time, load_time,
        // start_time, end_time, time_length and hash_type. For example, loadTime 0 leaves
        // load_time out and loadTime 5 sends "5".
        long fileCreateTime = fileInfo.getFileCreateTime();
        if (fileCreateTime != 0) {
            params.put("file_create_time", String.valueOf(fileCreateTime));
        }
        if (fileInfo.getComment() != null) {
            params.put("comment", fileInfo.getComment());
        }
        long loadTime = fileInfo.getLoadTime();
        if (loadTime != 0) {
            params.put("load_time", String.valueOf(loadTime));
        }
        // Text optionals treat only null as absent. An empty string passes the check and is sent.
        if (fileInfo.getUrl() != null) {
            params.put("url", fileInfo.getUrl());

        }
        if (fileInfo.getDestIp() != null) {
            params.put("dest_ip", fileInfo.getDestIp());

        }
        if (fileInfo.getSrcIp() != null) {
            params.put("src_ip", fileInfo.getSrcIp());
        }
        if (fileInfo.getTracert() != null) {
            params.put("tracert", fileInfo.getTracert());
        }
        if (fileInfo.getHosts() != null) {
            params.put("hosts", fileInfo.getHosts());
        }
        if (fileInfo.getCaller() != null) {
            params.put("caller", fileInfo.getCaller());
        }
        if (fileInfo.getCalled() != null) {
            params.put("called", fileInfo.getCalled());
        }
        long startTime = fileInfo.getStartTime();
        if (startTime != 0) {
            params.put("start_time", String.valueOf(startTime));
        }
        long endTime = fileInfo.getEndTime();
        if (endTime != 0) {
            params.put("end_time", String.valueOf(endTime));
        }
        long timeLength = fileInfo.getTimeLength();
        if (timeLength != 0) {
            params.put("time_length", String.valueOf(timeLength));
        }
        // The hash type is sent under hash_type in this form. Both createHash overloads send the
        // same getter's value under the key type.
        if (fileInfo.getHashType() != 0) {
            params.put("hash_type", String.valueOf(fileInfo.getHashType()));
        }
        if (fileInfo.getUserName() != null) {
            params.put("user_name", fileInfo.getUserName());
        }
        // getUploadHash is checked for null and then sent as text via String.valueOf, under the
        // key is_upload_court.
        if (fileInfo.getUploadHash() != null) {
            params.put("is_upload_court", String.valueOf(fileInfo.getUploadHash()));
        }
        if (fileInfo.getNeedConfirm() != null) {
            // need_confirm is three-way. null omits the key, true sends Constants.NEED_CONFIRM and
            // false sends Constants.NOT_NEED_CONFIRM.
            params.put("need_confirm", fileInfo.getNeedConfirm() ? Constants.NEED_CONFIRM : Constants.NOT_NEED_CONFIRM);
        }
    }


    /**
     * 获取证书编号
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @return 证书编号
     */
    public static String getEvidenceNum(AccessToken accessToken, String fileId) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // The file ID is the only form field. Authorization goes in the header map built next.
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // A GET whose reply is read as CommonProperties. Only the evidence number field is
        // returned.
        return HttpUtil.get(url + "/opencloud/api/account/evidence_num.json", params, token, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getEvidenceNum();
            }
        });
    }

    /**
     * 创建hash文件
     *
     * @param accessToken 授权
     * @param fileInfo    文件信息
     * @return 文件hash ID
     */
    public static String createHash(AccessToken accessToken, FileInfo fileInfo) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Registers a hash record without any file content. name, length and hash are put
        // unconditionally, null values included.
        params.put("name", fileInfo.getName());
        params.put("length", String.valueOf(fileInfo.getLength()));
        params.put("hash", fileInfo.getShaHex());
        // A zero hash type leaves the type key out, so the server receives no type for that
        // record.
        if (fileInfo.getHashType() != 0) {
            params.put("type", String.valueOf(fileInfo.getHashType()));
        }
        // This token overload also forwards user_name and need_confirm, with the same null and
        // Constants handling as populateParams. The app-key createHash overload sends neither.
        if (fileInfo.getUserName() != null) {
            params.put("user_name", fileInfo.getUserName());
        }
        long fileCreateTime = fileInfo.getFileCreateTime();
        if (fileCreateTime != 0) {
            params.put("file_create_time", String.valueOf(fileCreateTime));
        }
        if (fileInfo.getNeedConfirm() != null) {
            params.put("need_confirm", fileInfo.getNeedConfirm() ? Constants.NEED_CONFIRM : Constants.NOT_NEED_CONFIRM);
        }
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/account/filehash/create.json", params, token, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // Returns the server's file hash ID. This is the kind of value that
                // downloadHashConfirm and getHashConfirmExtractCode take as fileHashId.
                return commonProperties.getFileHashId();
            }
        });
    }

    /**
     * 创建hash文件
     *
     * @param fileInfo 文件信息
     * @return 文件hash ID
     */
    public static String createHash(FileInfo fileInfo) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("name", fileInfo.getName());
        params.put("length", String.valueOf(fileInfo.getLength()));
        params.put("hash", fileInfo.getShaHex());
        if (fileInfo.getHashType() != 0) {
            params.put("type", String.valueOf(fileInfo.getHashType()));
        }
        long fileCreateTime = fileInfo.getFileCreateTime();
        if (fileCreateTime != 0) {
            params.put("file_create_time", String.valueOf(fileCreateTime));
        }
        // This header map receives no entries, so the request is authenticated by the app-key
        // signature alone.
        HashMap<String, String> token = new HashMap<>();
        // app_key and sign_type are added after the metadata but before sign, so all of them are
        // inside the signed set.
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Uses the hash-create path without the account segment, unlike the token overload, and
        // reads back the same file hash ID field.
        return HttpUtil.post(url + "/opencloud/api/filehash/create.json", params, token, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getFileHashId();
            }
        });
    }


    /**
     * 查询hash是否存在
     *
     * @param accessToken 授权
     * @param hash        文件hash
     * @return 是否存在
     */
    public static Boolean existHash(AccessToken accessToken, String hash) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // The hash is the only parameter. The reply's isHashExist flag becomes the returned
        // Boolean.
        params.put("hash", hash);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/filehash/exist.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.isHashExist();
            }
        });
    }

    /**
     * 查询hash是否存在
     *
     * @param hash        文件hash
     * @return 是否存在
     */
    public static Boolean existHash(String hash) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("hash", hash);
        HashMap<String, String> token = new HashMap<>();
        // Same order as createHash(FileInfo): first the payload, then app_key and sign_type, then
        // sign computed over all of them.
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // GET to the exist path without the account segment, with an empty header map. The same
        // isHashExist field supplies the answer.
        return HttpUtil.get(url + "/opencloud/api/filehash/exist.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.isHashExist();
            }
        });
    }

    /**
     * 获取文件hash信息
     *
     * @param hash 文件hash
     * @return 文件hash信息
     */
    public static List<FileHashInfo> getFileHash(String hash) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("hash", hash);
        HashMap<String, String> token = new HashMap<>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Sent as POST although it only queries. The result is the FileHashInfo list held in
        // CommonProperties.getFileHashInfos, returned exactly as parsed.
        return HttpUtil.post(url + "/opencloud/api/filehash/query.json", params, token, new HttpResponseCallBack<List<FileHashInfo>>() {
            @Override
            public List<FileHashInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getFileHashInfos();
            }
        });
    }


    /**
     * 删除hash文件
     *
     * @param accessToken 授权
     * @param hash        文件hash
     * @return 是否删除成功
     */
    public static Boolean deleteFileHash(AccessToken accessToken, String hash) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Deletion is keyed by the hash value itself, not by the file hash ID that createHash
        // returns.
        params.put("hash", hash);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/account/filehash/delete.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // isResult carries the server's success flag, which becomes the returned Boolean.
                return commonProperties.isResult();
            }
        });
    }

    /**
     * 删除文件
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @return 是否删除成功
     */
    public static Boolean deleteFile(AccessToken accessToken, String fileId)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Deletes by file ID under token authorization. As in deleteFileHash, the Boolean comes
        // from isResult.
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/account/file/delete.json", params, token, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.isResult();
            }
        });
    }

    /**
     * 创建文件
     *
     * @param fileInfo 文件信息
     * @return 文件ID
     */
    public static String create(FileInfo fileInfo) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        // app_key and sign_type go in before populateParams here, the reverse of
        // createHash(FileInfo). HashMap keeps no insertion order, so what matters is only that
        // every key is present when buildSign runs.
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        populateParams(fileInfo, params);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // App-key counterpart of create. It uses the path without the account segment and a null
        // header map, and returns the file ID the same way.
        return HttpUtil.post(url + "/opencloud/api/file/create.json", params, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getFileId();
            }
        });
    }


    /**
     * 上传合同
     *
     * @param fileInfo 合同信息
     * @return 合同ID
     * @throws ErrorResultException 错误信息
     */
    public static String createContract(FileInfo fileInfo) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Contract metadata reuses populateParams, so the same FileInfo shape and the same
        // optional-field rules describe a contract.
        populateParams(fileInfo, params);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Both the header map and the stream slot are null, so only the signed form is sent. The
        // new contract ID comes back from CommonProperties.getContractId.
        return HttpUtil.post(url + "/opencloud/api/contract/create.json", params, null, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getContractId();
            }
        });
    }

    /**
     * 上传文件流
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @param index       本次上传开始的位置
     * @param inputStream 输入流
     * @return 上传长度
     * @throws ErrorResultException 错误信息
     */
    public static long uploadStream(AccessToken accessToken, String fileId, long index, InputStream inputStream)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        params.put("file_id", fileId);
        // index is where this upload starts, per its parameter doc, and is sent as text. To
        // resume, the length reported by getFileUploadLength supplies that position; for example a
        // reported 4096 gives index 4096.
        params.put("index", String.valueOf(index));
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // postStream takes the stream before the params, unlike post. The callback returns the
        // uploaded length as a Long, which is unboxed into the long result.
        return HttpUtil.postStream(url + "/opencloud/api/account/file/upload.json", inputStream, params, token, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 上传文件流
     *
     * @param fileId      文件ID
     * @param index       本次上传开始的位置
     * @param inputStream 输入流
     * @return 上传长度
     * @throws ErrorResultException 错误信息
     */
    public static long uploadStream(String fileId, long index, InputStream inputStream)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Same upload as the token overload, but file_id and index are placed before sign so the
        // signature covers them.
        params.put("file_id", fileId);
        params.put("index", String.valueOf(index));
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Null header map and the upload path without the account segment. The reply is read
        // through getUploadLength exactly as in the token overload.
        return HttpUtil.postStream(url + "/opencloud/api/file/upload.json", inputStream, params, null, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 上传合同文件流
     *
     * @param contractId  合同ID
     * @param index       本次上传开始的位置
     * @param inputStream 输入流
     * @return 上传长度
     * @throws ErrorResultException 错误信息
     */
    public static long uploadContractStream(String contractId, long index, InputStream inputStream)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Contracts are addressed by contract_id instead of file_id. Otherwise this mirrors the
        // app-key uploadStream, down to the getUploadLength reply field.
        params.put("contract_id", contractId);
        params.put("index", String.valueOf(index));
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.postStream(url + "/opencloud/api/contract/upload.json", inputStream, params, null, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 获取文件已经上传的长度
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @return 上传的长度
     */
    public static long getFileUploadLength(AccessToken accessToken, String fileId) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // GET asking how much of the file the server holds. The value comes from getUploadLength,
        // the same field the upload calls return, so the two can be compared directly.
        return HttpUtil.get(url + "/opencloud/api/account/file/length.json", params, token, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 获取合同已经上传的长度
     *
     * @param contractId 合同ID
     * @return 上传的长度
     */
    public static long getContractUploadLength(String contractId) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Contract counterpart of the app-key getFileUploadLength, keyed by contract_id and read
        // from the same getUploadLength field.
        params.put("contract_id", contractId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.get(url + "/opencloud/api/contract/length.json", params, null, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 获取文件已经上传的长度
     *
     * @param fileId 文件ID
     * @return 上传的长度
     */
    public static long getFileUploadLength(String fileId) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("file_id", fileId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // App-key variant: signed params, null header map, and the length path without the account
        // segment.
        return HttpUtil.get(url + "/opencloud/api/file/length.json", params, null, new HttpResponseCallBack<Long>() {
            @Override
            public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getUploadLength();
            }
        });
    }

    /**
     * 获取文件信息
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @return 文件信息
     */
    public static FileInfo getFileInfo(AccessToken accessToken, String fileId) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/file/info.json", params, token, new HttpResponseCallBack<FileInfo>() {
            @Override
            public FileInfo doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // The body is mapped straight onto FileInfo instead of through CommonProperties,
                // so the file fields are read from the top level of the reply.
                return JsonUtil.toObject(inputStream, FileInfo.class);
            }
        });
    }

    /**
     * 获取文件信息
     *
     * @param fileId 文件ID
     * @return 文件信息
     */
    public static FileInfo getFileInfo(String fileId) throws ErrorResultException {
        HashMap<String, String> params = new HashMap<>();
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("file_id", fileId);
        // The signature covers app_key, sign_type and file_id, all three being in the map at this
        // point. The reply is then mapped directly to FileInfo, as in the token overload.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.get(url + "/opencloud/api/file/info.json", params, null, new HttpResponseCallBack<FileInfo>() {
            @Override
            public FileInfo doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                return JsonUtil.toObject(inputStream, FileInfo.class);
            }
        });
    }

    /**
     * 查询文件信息
     *
     * @param accessToken 授权
     * @param param       查询参数
     * @return 文件信息
     * @throws ErrorResultException 错误信息
     */
    public static List<FileInfo> queryFile(AccessToken accessToken, FileQueryParam param) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // since_id and max_id are put exactly as the query object returns them, null included.
        // count is turned to text with String.valueOf.
        params.put("since_id", param.getSinceId());
        params.put("max_id", param.getMaxId());
        params.put("count", String.valueOf(param.getCount()));
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/file/query.json", params, token, new HttpResponseCallBack<List<FileInfo>>() {
            @Override
            public List<FileInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // The file list is taken from CommonProperties.getFiles.
                return commonProperties.getFiles();
            }
        });
    }

    /**
     * 查询文件信息
     *
     * @param param       查询参数
     * @return 文件信息
     * @throws ErrorResultException 错误信息
     */
    public static List<FileInfo> queryFile(FileQueryParam param) throws ErrorResultException {
        HashMap<String, String> params = new HashMap<>();
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("since_id", param.getSinceId());
        params.put("max_id", param.getMaxId());
        params.put("count", String.valueOf(param.getCount()));
        // Signed after the three query keys and the two signing keys, so all five are covered.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.get(url + "/opencloud/api/file/query.json", params, null, new HttpResponseCallBack<List<FileInfo>>() {
            @Override
            public List<FileInfo> doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return commonProperties.getFiles();
            }
        });
    }


    /**
     * 下载文件
     *
     * @param accessToken       授权
     * @param fileId            文件ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadFile(AccessToken accessToken, String fileId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // The value returned by get is discarded. Data reaches the caller only through
        // inputStreamCallBack, which runs inside doResponse before this method returns.
        HttpUtil.get(url + "/opencloud/api/account/file/download.json", params, token, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // FileStream bundles the open content stream with the file ID, name, length and
                // range, so the callback gets everything in one object.
                FileStream fileStream = new FileStream();
                fileStream.setFileId(fileId);
                // Content-Disposition and Content-Range are read with getValue and no null check,
                // so this path expects the reply to carry both. HttpCore's getLastHeader returns
                // null when a header is absent.
                String name = response.getLastHeader("Content-Disposition").getValue();
                // The raw header value goes to translateFileName to produce the name. The app-key
                // downloadFile instead strips a fixed prefix with replaceAll.
                fileStream.setName(OpenCloudUtil.translateFileName(name));
                // HttpEntity reports a negative content length when the size is unknown, and that
                // value is stored unchanged.
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setContentRange(response.getLastHeader("Content-Range").getValue());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                // Nothing is produced here; null only satisfies the Object type argument of the
                // callback.
                return null;
            }
        });
    }


    /**
     * 下载文件
     *
     * @param fileId              文件ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadFile(String fileId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("file_id", fileId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HttpUtil.get(url + "/opencloud/api/file/download.json", params, null, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileStream fileStream = new FileStream();
                fileStream.setFileId(fileId);
                String name = response.getLastHeader("Content-Disposition").getValue();
                // The name is the header value with the literal prefix attachment;filename=
                // removed. For example attachment;filename=report.pdf gives report.pdf. A value
                // spelled differently, such as one with a space after the semicolon, is kept
                // whole. The pattern holds no regex metacharacters, so replaceAll acts as a plain
                // replace here.
                fileStream.setName(name.replaceAll("attachment;filename=", ""));
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setContentRange(response.getLastHeader("Content-Range").getValue());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                return null;
            }
        });
    }


    /**
     * 下载合同
     *
     * @param contractId          合同ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadContract(String contractId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("contract_id", contractId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HttpUtil.get(url + "/opencloud/api/contract/download.json", params, null, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileStream fileStream = new FileStream();
                // The contract ID is stored in the FileStream's file ID slot, since FileStream has
                // no separate contract field.
                fileStream.setFileId(contractId);
                String name = response.getLastHeader("Content-Disposition").getValue();
                // Same literal prefix stripping as the app-key downloadFile, with the same
                // exact-spelling requirement on the header.
                fileStream.setName(name.replaceAll("attachment;filename=", ""));
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setContentRange(response.getLastHeader("Content-Range").getValue());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                return null;
            }
        });
    }

    /**
     * 获取存证列表界面
     *
     * @param accessToken 授权
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken) {
        // type -1 together with null fileIds makes the full overload skip file_ids and type, so no
        // file selection is put into the link.
        return getFileCertify(accessToken, null, -1);

    }

    /**
     * 获取存证界面
     *
     * @param accessToken 授权
     * @param fileIds     文件ID
     * @param certifyType 类型
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int certifyType) {
        // accountType 1 is the value the full overload treats as default and leaves out of the
        // link.
        return getFileCertify(accessToken, fileIds, certifyType, 1);
    }

    /**
     * 获取存证界面
     *
     * @param accessToken    授权
     * @param fileIds        文件ID
     * @param certifyType    类型
     * @param authFileId     授权书ID
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int certifyType, String authFileId) {
        // Forwards with accountType 1 and no notify url or extra data, so only the authorization
        // file ID can add a key beyond the file selection.
        return getFileCertify(accessToken, fileIds, certifyType, 1, null, null, authFileId);
    }

    /**
     * 获取存证界面
     *
     * @param accessToken 授权
     * @param fileIds     文件ID
     * @param certifyType 类型
     * @param accountType 存证页面需要的账号类型
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int certifyType, int accountType) {
        // Fills notifyUrl and extraParam with null, and the next overload adds a null authFileId,
        // so neither extra_file_id nor the notify keys are sent.
        return getFileCertify(accessToken, fileIds, certifyType, accountType, null, null);
    }

    /**
     * 获取存证界面
     *
     * @param accessToken    授权
     * @param fileIds        文件ID
     * @param certifyType    类型
     * @param accountType    存证页面需要的账号类型
     * @param authFileId 授权书ID
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int certifyType, int accountType, String authFileId) {
        // Same as the four-argument overload with authFileId, but with the caller's accountType in
        // place of the default 1.
        return getFileCertify(accessToken, fileIds, certifyType, accountType, null, null, authFileId);
    }

    /**
     * 获取存证界面
     *
     * @param accessToken    授权
     * @param fileIds        文件ID
     * @param type           类型
     * @param accountType    存证页面需要的账号类型
     * @param notifyUrl      回调地址
     * @param extraParam     额外的数据
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int type, int accountType,
                                        String notifyUrl, String extraParam) {
        // Last step before the full overload. authFileId becomes null, which isNotBlank rejects,
        // so extra_file_id is left out.
        return getFileCertify(accessToken, fileIds, type, accountType, notifyUrl, extraParam, null);
    }

    /**
     * 获取存证界面
     *
     * @param accessToken    授权
     * @param fileIds        文件ID
     * @param type           类型
     * @param accountType    存证页面需要的账号类型
     * @param notifyUrl      回调地址
     * @param extraParam     额外的数据
     * @param authFileId 授权书ID
     * @return 链接地址
     */
    public static String getFileCertify(AccessToken accessToken, String fileIds, int type, int accountType,
                                        String notifyUrl, String extraParam, String authFileId) {
        // The check sits in this full overload, and every shorter getFileCertify overload reaches
        // it by delegation.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<>();
        // file_ids, type and the notify keys are added only when fileIds is non-null and type is
        // not -1. For example ("f1", 2) gives file_ids=f1 and type=2. ("f1", -1) adds neither, and
        // any notify url is then dropped too.
        if (fileIds != null && type != -1) {
            map.put("file_ids", fileIds);
            map.put("type", type);
            if (notifyUrl != null) {
                map.put("notify_url", notifyUrl);
                // extra_param is put whenever notifyUrl is non-null, even when extraParam is null.
                // The map then holds the key with a null value, which populateViewUrl leaves out.
                map.put("extra_param", extraParam);
            }
        }
        // account_type is sent only when it differs from 1; for example 2 is added and 1 is left
        // out.
        if (accountType != 1) {
            map.put("account_type", accountType);
        }
        // authFileId is sent as extra_file_id, and only when it holds non-whitespace text.
        if (StringUtils.isNotBlank(authFileId)) {
            map.put("extra_file_id", authFileId);
        }
        // The map is typed Object here, so type and account_type go to populateViewUrl as boxed
        // Integers rather than text.
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/hcertify");
    }


    /**
     * 获取申请仲裁界面
     *
     * @param accessToken 授权
     * @param fileIds     文件id
     * @return 链接地址
     */
    public static String getApplyArbitrationUrl(AccessToken accessToken, String fileIds) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<>();
        // Only null is checked, so an empty fileIds string is still put as file_ids.
        if (fileIds != null) {
            map.put("file_ids", fileIds);
        }
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/apply_arbitration");
    }


    /**
     * 获取pdf预览地址
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @return 链接地址
     */
    public static String getPdfView(AccessToken accessToken, String fileId) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<>();
        // file_id is put without any null or blank check, so a null ID reaches populateViewUrl as
        // a null value.
        map.put("file_id", fileId);
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/hpdf");
    }

    /**
     * 获取合同预览地址
     *
     * @param accessToken 授权
     * @param contractId  合同ID
     * @return 链接地址
     */
    public static String getContractPdfView(AccessToken accessToken, String contractId) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<>();
        // Same shape as getPdfView, with contract_id as the key and the contract page path.
        map.put("contract_id", contractId);
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/hcontract");
    }

    /**
     * 获取存证证书链接
     *
     * @param accessToken 授权
     * @param fileId      文件id
     * @return 链接地址
     */
    public static String getReceiptView(AccessToken accessToken, String fileId) {
        // Passes a null hash, so the private overload keys the link by file ID as long as that ID
        // is non-blank.
        return getReceiptView(accessToken, fileId, null);
    }

    /**
     * 获取存证证书链接
     *
     * @param accessToken 授权
     * @param hash        文件hash值
     * @return 链接地址
     */
    public static String getHashReceiptView(AccessToken accessToken, String hash) {
        // Passes a null file ID, which counts as blank, so the private overload falls through to
        // the hash key.
        return getReceiptView(accessToken, null, hash);
    }

    /**
     * 获取存证证书链接
     *
     * @param accessToken 授权
     * @param fileId      文件id
     * @param hash        文件hash值
     * @return 链接地址
     */
    private static String getReceiptView(AccessToken accessToken, String fileId, String hash) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<>();
        // A non-blank file ID wins and the hash is ignored. Otherwise hash is put, even when it is
        // null. For example a fileId of "  " counts as blank and sends the hash.
        if (StringUtils.isNotBlank(fileId)) {
            map.put("file_id", fileId);
        } else {
            map.put("hash", hash);
        }
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/hreceipt");
    }

    /**
     * 下载存证证书
     *
     * @param accessToken         授权
     * @param fileId              文件id
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadFileReceipt(AccessToken accessToken, String fileId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        // Receipt download keyed by file ID, with the hash slot null.
        downloadReceipt(accessToken, fileId, null, inputStreamCallBack);
    }

    /**
     * 下载存证证书
     *
     * @param accessToken         授权
     * @param hash                文件hash值
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadHashReceipt(AccessToken accessToken, String hash, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        // Receipt download keyed by hash. The null file ID is blank, so downloadReceipt sends
        // hash.
        downloadReceipt(accessToken, null, hash, inputStreamCallBack);
    }

    /**
     * 下载存证证书
     *
     * @param accessToken         授权
     * @param fileId              文件id
     * @param hash                文件hash值
     * @param inputStreamCallBack 输入流回调
     */
    private static void downloadReceipt(AccessToken accessToken, String fileId, String hash, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // Same either-or key choice as getReceiptView: file_id when non-blank, otherwise hash.
        if (StringUtils.isNotBlank(fileId)) {
            params.put("file_id", fileId);
        } else {
            params.put("hash", hash);
        }
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        HttpUtil.get(url + "/opencloud/api/account/receipt/download.json", params, token, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                // The content stream is obtained before the status check because an error body is
                // parsed from this same stream.
                InputStream inputStream = entity.getContent();
                /*
                 *
                 * 说明获取数据异常
                 *
                 * */
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // Reached for any status other than 200. The body is read as ErrorResult,
                    // logged when error logging is on, and thrown as ErrorResultException, so the
                    // callback only ever gets a 200 body.
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    throw new ErrorResultException(result);
                }
                FileStream fileStream = new FileStream();
                // The FileStream gets a file ID only in the file-ID case. A hash download leaves
                // that field unset.
                if (StringUtils.isNotBlank(fileId)) {
                    fileStream.setFileId(fileId);
                }
                // As in the token downloadFile, both Content-Disposition and Content-Range are
                // read without null checks on a 200 reply.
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
     * 获取合同签署页面
     *
     * @param accessToken 授权
     * @param notifyUrl   异步回调地址
     * @param extraParam  额外数据
     * @return 链接地址
     */
    public static String getContractSignView(AccessToken accessToken, String notifyUrl, String extraParam) {
        // Opens the sign page without a contract, carrying only the notify url and, if that is
        // set, the extra data.
        return getContractSignView(accessToken, null, notifyUrl, extraParam);
    }

    /**
     * 获取合同签署页面
     *
     * @param accessToken 授权
     * @return 链接地址
     */
    public static String getContractSignView(AccessToken accessToken) {
        // All optional arguments are null, so the map handed to populateViewUrl stays empty.
        return getContractSignView(accessToken, null, null, null);
    }

    /**
     * 获取合同签署页面
     *
     * @param accessToken 授权
     * @param contractId  合同id
     * @return 链接地址
     */
    public static String getContractSignView(AccessToken accessToken, String contractId) {
        // Opens the sign page for one contract, without notify keys.
        return getContractSignView(accessToken, contractId, null, null);
    }

    /**
     * 获取合同签署页面
     *
     * @param accessToken 授权
     * @param contractId  合同ID
     * @param notifyUrl   异步回调地址
     * @param extraParam  额外数据
     * @return 链接地址
     */
    public static String getContractSignView(AccessToken accessToken, String contractId, String notifyUrl, String extraParam) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // The capacity of 4 only presizes the map and does not limit how many keys it holds.
        HashMap<String, Object> map = new HashMap<>(4);
        // Blank checks, not null checks: contract IDs and notify urls that are empty or
        // whitespace-only are left out.
        if (StringUtils.isNotBlank(contractId)) {
            map.put("contract_id", contractId);
        }
        if (StringUtils.isNotBlank(notifyUrl)) {
            map.put("notify_url", notifyUrl);
            // extraParam is sent only alongside a non-blank notify url. For example (null, "x")
            // sends neither key.
            if (StringUtils.isNotBlank(extraParam)) {
                map.put("extra_param", extraParam);
            }
        }
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/contract/index.html");
    }


    /**
     * 上传合同文件
     *
     * @param accessToken 授权
     * @param name        合同名称
     * @param hash        合同hash
     * @param length      合同文件长度
     * @param inputStream 合同文件流
     * @return 合同id
     */
    public static String uploadContractStream(AccessToken accessToken, String name,
                                              String hash, long length, final InputStream inputStream)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        // The contract's name, length and hash are signed together with app_key and sign_type.
        // Length is sent as text, as in the file uploads.
        params.put("name", name);
        params.put("length", String.valueOf(length));
        params.put("hash", hash);
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // This call carries both the signature and the Authorization header.
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        // The stream is sent as the body through postStream. The reply yields the new contract's
        // ID, not an uploaded length as in the other postStream calls.
        return HttpUtil.postStream(url + "/opencloud/api/account/contract/upload.json", inputStream, params, token,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        /*
                         *
                         * 说明获取数据异常
                         *
                         * */
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            // Any status other than 200 is turned into an ErrorResultException
                            // after logging, so only a 200 body reaches the contract ID read
                            // below.
                            ErrorResult errorResult = JsonUtil.toObject(inputStream, ErrorResult.class);
                            if (log.isErrorEnabled()) {
                                log.error("call interface failure , result is " + errorResult);
                            }
                            throw new ErrorResultException(errorResult);
                        }
                        CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        return commonProperties.getContractId();
                    }
                });
    }

    /**
     * 合同入库
     *
     * @param contractId 合同id
     * @return true合同入库成功
     */
    public static Boolean contractPigeonhole(String contractId)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // contract_id is the only payload, and it is signed with the app key.
        params.put("contract_id", contractId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Posted with a null header map. The success flag comes from isResult.
        return HttpUtil.post(url + "/opencloud/api/account/contract/pigeonhole.json", params, null,
                new HttpResponseCallBack<Boolean>() {
                    @Override
                    public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        return commonProperties.isResult();
                    }
                });
    }

    /**
     * 获取合同详情
     *
     * @param contractId 合同ID
     * @return 合同详情
     */
    public static ContractDetails getContractDetails(String contractId) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("contract_id", contractId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        return HttpUtil.get(url + "/opencloud/api/account/contract/details.json", params, null, new HttpResponseCallBack<ContractDetails>() {
            @Override
            public ContractDetails doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                /*
                 *
                 * 说明获取数据异常
                 *
                 * */
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // Non-200 replies are parsed as ErrorResult, logged and thrown. Only a 200
                    // body reaches the ContractDetails mapping below.
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    throw new ErrorResultException(result);
                }
                // The whole 200 body maps directly onto ContractDetails.
                return JsonUtil.toObject(inputStream, ContractDetails.class);
            }
        });
    }

    /**
     * 根据合同ID下载合同
     *
     * @param accessToken         授权
     * @param contractId          合同ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadContract(AccessToken accessToken, String contractId, InputStreamCallBack inputStreamCallBack) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // A blank contract ID is rejected locally with code 10007 and the message 参数缺失 (missing
        // parameter), before config is read or anything is sent.
        if (StringUtils.isBlank(contractId)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("10007");
            errorResult.setError("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>(6);
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("contract_id", contractId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        // Both the signature and the Authorization header go with this request.
        HashMap<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        HttpUtil.get(url + "/opencloud/api/account/contract/download.json", params, token,
                new HttpResponseCallBack<Object>() {
                    @Override
                    public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        FileStream fileStream = new FileStream();
                        // A missing Content-Disposition passes null to translateFileName instead
                        // of failing on getValue. No file ID or Content-Range is set on this
                        // FileStream.
                        Header header = response.getLastHeader("Content-Disposition");
                        fileStream.setName(OpenCloudUtil.translateFileName(header == null ? null : header.getValue()));
                        fileStream.setContentLength(entity.getContentLength());
                        fileStream.setInputStream(inputStream);
                        inputStreamCallBack.doInputStream(fileStream);
                        return null;
                    }
                });
    }

    /**
     * 下载文件报告
     *
     * @param inputStream         需要查验的文件流
     * @param fileCode            需要查询得文件code
     * @param fileLength          文件长度
     * @param inputStreamCallBack 下载回调
     */
    public static void downloadCheckFileReport(InputStream inputStream, String fileCode,
                                               long fileLength, InputStreamCallBack inputStreamCallBack) {
        // One ErrorResult serves both failure paths below: code 10007 for a blank fileCode and
        // 10201 for a failed request.
        ErrorResult result = new ErrorResult();
        if (StringUtils.isBlank(fileCode)) {
            result.setErrorCode("10007");
            result.setError("参数缺失");
            throw new ErrorResultException(result);
        }
        // Only file_code, app_key and sign_type are in the signed form. The file itself travels as
        // the request body.
        Map<String, String> params = new HashMap<>(4);
        String domain = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("file_code", fileCode);
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HashMap<String, String> headers = new HashMap<>(2);
        // fileLength is sent as an explicit Content-Length header, so 2048 becomes "2048". HTTP
        // expects this to equal the number of bytes the stream yields.
        headers.put("Content-Length", String.valueOf(fileLength));
        try {
            // No token is involved here, so this call relies on the signature alone.
            HttpUtil.postStream(domain + FILE_CHECK_REPORT, inputStream, params, headers, new HttpResponseCallBack<Object>() {
                @Override
                public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    FileStream fileStream = new FileStream();
                    Header header = response.getLastHeader("Content-Disposition");
                    fileStream.setName(OpenCloudUtil.translateFileName(header == null ? null : header.getValue()));
                    fileStream.setContentLength(entity.getContentLength());
                    fileStream.setInputStream(inputStream);
                    inputStreamCallBack.doInputStream(fileStream);
                    return null;
                }
            });
        } catch (Exception e) {
            // Any Exception from postStream is logged and replaced by code 10201 with message
            // 上传文件流失败 (uploading the file stream failed). This includes an ErrorResultException
            // and anything thrown by inputStreamCallBack inside doResponse, so callers see only
            // this 10201 error.
            log.error("查验失败", e);
            result.setErrorCode("10201");
            result.setError("上传文件流失败");
            throw new ErrorResultException(result);
        }
    }


    /**
     * 获取文件公证界面
     *
     * @param accessToken 授权
     * @param fileId      文件id
     * @return 链接地址
     */
    public static String getFileNotary(AccessToken accessToken, String fileId) {
        // file_id is put only when non-blank. Otherwise the map handed to populateViewUrl stays
        // empty.
        Map<String, Object> param = new HashMap<>(2);
        if (StringUtils.isNotBlank(fileId)) {
            param.put("file_id", fileId);
        }
        return OpenCloudUtil.populateViewUrl(accessToken, param, "/opencloud/api/usernotary/applynotary.html");
    }


    /**
     * 获取文件公证界面
     *
     * @param accessToken 授权
     * @return 链接地址
     */
    public static String getFileNotary(AccessToken accessToken) {
        // A null file ID is blank, so the link carries no file_id.
        return getFileNotary(accessToken, null);
    }


    /**
     * 按照文件ID下载公证书
     *
     * @param accessToken         授权
     * @param fileId              文件ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadConfirm(AccessToken accessToken, String fileId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // A blank file ID is rejected before any request. Here the error code field itself holds
        // 参数缺失 (missing parameter) and no separate message is set, unlike downloadContract, which
        // uses code 10007.
        if (StringUtils.isBlank(fileId)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // Delegates with a null fileHashId, so only the file ID identifies the document.
        downloadConfirm(accessToken, fileId, null, inputStreamCallBack);
    }

    /**
     * 获取存证公证书提取码
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @param needFresh   是否需要重新生成
     * @return 提取码
     */
    public static String getFileConfirmExtractCode(AccessToken accessToken, String fileId, Boolean needFresh)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        if (StringUtils.isBlank(fileId)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // needFresh is passed through unchanged; the private method turns it into the refresh
        // flag.
        return getConfirmExtractCode(accessToken, fileId, null, needFresh);
    }

    /**
     * 根据文件hashID下载公证书
     *
     * @param accessToken         授权
     * @param fileHashId          文件hashID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadHashConfirm(AccessToken accessToken, String fileHashId, InputStreamCallBack inputStreamCallBack)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        if (StringUtils.isBlank(fileHashId)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // Delegates with a null fileId, the mirror of downloadConfirm keyed by file hash ID.
        downloadConfirm(accessToken, null, fileHashId, inputStreamCallBack);
    }

    /**
     * 获取存证公证书提取码
     *
     * @param accessToken 授权
     * @param fileHashId  文件hashID
     * @param needFresh   是否需要重新生成
     * @return 提取码
     */
    public static String getHashConfirmExtractCode(AccessToken accessToken, String fileHashId, Boolean needFresh)
            throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        if (StringUtils.isBlank(fileHashId)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // Same delegation keyed by file hash ID, with needFresh passed through.
        return getConfirmExtractCode(accessToken, null, fileHashId, needFresh);
    }


    /**
     * 下载公证书
     *
     * @param accessToken         授权
     * @param fileId              文件ID
     * @param fileHashId          文件hash_id
     * @param inputStreamCallBack 输入流回调
     */
    private static void downloadConfirm(AccessToken accessToken, String fileId, String fileHashId,
                                        InputStreamCallBack inputStreamCallBack) throws ErrorResultException {
        // Both public wrappers check expiry and blank input before calling here, so this method
        // does neither.
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>(6);
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Both ID keys are put even though one of them is null. The wrapper that calls in has
        // already made sure the other one is non-blank.
        params.put("file_id", fileId);
        params.put("file_hash_id", fileHashId);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HashMap<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        HttpUtil.get(url + "/opencloud/api/account/confirm/download.json", params, token,
                new HttpResponseCallBack<Object>() {
                    @Override
                    public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        FileStream fileStream = new FileStream();
                        Header header = response.getLastHeader("Content-Disposition");
                        // Same null-tolerant name handling as downloadContract. No file ID or
                        // Content-Range is set.
                        fileStream.setName(OpenCloudUtil.translateFileName(header == null ? null : header.getValue()));
                        fileStream.setContentLength(entity.getContentLength());
                        fileStream.setInputStream(inputStream);
                        inputStreamCallBack.doInputStream(fileStream);
                        return null;
                    }
                });
    }

    /**
     * 获取公证书提取码
     *
     * @param accessToken 授权
     * @param fileId      文件ID
     * @param fileHashId  文件hash_id
     * @param needFresh   是否需要重新生成
     * @return 提取码
     */
    private static String getConfirmExtractCode(AccessToken accessToken, String fileId, String fileHashId, Boolean needFresh)
            throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        Map<String, String> params = new HashMap<>(6);
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("file_id", fileId);
        params.put("file_hash_id", fileHashId);
        // refresh is "1" only for Boolean.TRUE. false and null both send "0", because
        // BooleanUtils.isTrue treats null as false.
        params.put("refresh", BooleanUtils.isTrue(needFresh) ? "1" : "0");
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        Map<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/confirm/code.json", params, token,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        // The extract code is read from CommonProperties.getExtractCode.
                        return commonProperties.getExtractCode();
                    }
                });
    }

    /**
     * 个人账号申请商标公证
     *
     * @param accessToken 授权
     * @param fileId      文件id
     * @param info        申请信息
     * @return 申请编号
     */
    public static String personApplyTrademark(AccessToken accessToken, String fileId, TrademarkInfo info)
            throws ErrorResultException {
        // Person accounts pass isEnterprise false, which later becomes user_type "1". The org
        // fields are not required on this path.
        return applyTrademark(accessToken, fileId, info, false);
    }


    /**
     * 企业账号申请商标公证
     *
     * @param accessToken        授权
     * @param fileId             文件id
     * @param info               申请信息
     * @return 申请编号
     */
    public static String enterpriseApplyTrademark(AccessToken accessToken, String fileId,
                                                  TrademarkInfo info) throws ErrorResultException {
        // Enterprise applications also need an org name and code. A blank one fails here, before
        // applyTrademark checks token expiry.
        if (StringUtils.isBlank(info.getOrgName())
                || StringUtils.isBlank(info.getOrgCode())) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        return applyTrademark(accessToken, fileId, info, true);
    }

    /**
     * 账号申请商标公证
     *
     * @param accessToken        授权
     * @param fileId             文件id
     * @param trademarkInfo      申请信息
     * @param isEnterprise       是否是企业账号
     * @return 申请编号
     */
    private static String applyTrademark(AccessToken accessToken, String fileId,
                                         TrademarkInfo trademarkInfo, Boolean isEnterprise) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Required for both account types: user name and card, file ID, accept name and code,
        // trademark name, type and code, video url, and a non-null trademark status. Any one
        // missing throws with 参数缺失 in the error code field.
        if (StringUtils.isBlank(trademarkInfo.getUserName())
                || StringUtils.isBlank(trademarkInfo.getUserCard())
                || StringUtils.isBlank(fileId)
                || StringUtils.isBlank(trademarkInfo.getAcceptName())
                || StringUtils.isBlank(trademarkInfo.getAcceptCode())
                || StringUtils.isBlank(trademarkInfo.getTrademarkName())
                || StringUtils.isBlank(trademarkInfo.getTrademarkType())
                || StringUtils.isBlank(trademarkInfo.getTrademarkCode())
                || StringUtils.isBlank(trademarkInfo.getVideoUrl())
                || trademarkInfo.getTrademarkStatus() == null) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // Optional fields such as apply_no, the org fields, sent_type, sent_address, sent_email
        // and phone are put as returned, null included.
        params.put("apply_no", trademarkInfo.getApplyNo());
        params.put("file_id", fileId);
        params.put("org_name", trademarkInfo.getOrgName());
        params.put("org_code", trademarkInfo.getOrgCode());
        params.put("user_name", trademarkInfo.getUserName());
        params.put("user_card", trademarkInfo.getUserCard());
        params.put("sent_type", trademarkInfo.getSentType());
        params.put("sent_address", trademarkInfo.getSentAddress());
        params.put("sent_email", trademarkInfo.getSentEmail());
        params.put("accept_name", trademarkInfo.getAcceptName());
        params.put("accept_code", trademarkInfo.getAcceptCode());
        params.put("trademark_code", trademarkInfo.getTrademarkCode());
        params.put("trademark_type", trademarkInfo.getTrademarkType());
        params.put("trademark_name", trademarkInfo.getTrademarkName());
        params.put("trademark_status", trademarkInfo.getTrademarkStatus() == null ? "0" : String.valueOf(trademarkInfo.getTrademarkStatus()));
        // A null apply time is sent as "0"; otherwise its value as text.
        params.put("trademark_apply_time", trademarkInfo.getTrademarkApplyTime() == null ? "0" : String.valueOf(trademarkInfo.getTrademarkApplyTime()));
        params.put("video_url", trademarkInfo.getVideoUrl());
        // A null number sends "0". Otherwise its intValue is sent as text, so 3 gives "3".
        params.put("number", String.valueOf(trademarkInfo.getNumber() == null ? 0 : trademarkInfo.getNumber().intValue()));
        // user_type is "0" for an enterprise and "1" for a person. isEnterprise is a Boolean
        // unboxed here, and both callers pass a literal.
        params.put("user_type", isEnterprise ? "0" : "1");
        // accept_user_type uses the same coding from getAcceptIsEnterprise. null counts as not
        // enterprise and gives "1".
        params.put("accept_user_type", BooleanUtils.isTrue(trademarkInfo.getAcceptIsEnterprise()) ? "0" : "1");
        params.put("phone", trademarkInfo.getPhone());
        // sign is the last key added, so it covers every field above.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HashMap<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/usernotary/trademark/create.json", params, token,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        // Returns the application number. getTrademarkApplyUrl,
                        // trademarkFileUpload and notarizationDownload take this value as applyNo.
                        return commonProperties.getApplyNo();
                    }
                });
    }


    /**
     * 获取商标公证列表的界面
     *
     * @param accessToken 授权
     * @return 链接地址
     */
    public static String getTrademarkListUrl(AccessToken accessToken) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // With no apply number or notify url, the inner call builds the link from an empty map. It
        // also repeats the expiry check.
        return getTrademarkApplyUrl(accessToken, null, null, null);
    }

    /**
     * 获取商标公证申请界面
     *
     * @param accessToken 授权
     * @param applyNo     申请编号
     * @return 链接地址
     */
    public static String getTrademarkApplyUrl(AccessToken accessToken, String applyNo) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Forwards with no notify url, so no callback keys are added.
        return getTrademarkApplyUrl(accessToken, applyNo, null, null);
    }

    /**
     * 获取商标公证申请界面
     *
     * @param accessToken 授权
     * @param applyNo     申请编号
     * @param notifyUrl   异步回调地址
     * @param extraParam  额外数据
     * @return 链接地址
     */
    public static String getTrademarkApplyUrl(AccessToken accessToken, String applyNo, String notifyUrl, String extraParam) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        Map<String, Object> param = new HashMap<>(4);
        // apply_no is sent only when non-blank.
        if (StringUtils.isNotBlank(applyNo)) {
            param.put("apply_no", applyNo);
        }
        if (StringUtils.isNotBlank(notifyUrl)) {
            param.put("notify_url", notifyUrl);
            // As in getContractSignView, extra_param depends on a non-blank notify url. A notify
            // url with a blank extraParam sends notify_url alone.
            if (StringUtils.isNotBlank(extraParam)) {
                param.put("extra_param", extraParam);
            }
        }
        return OpenCloudUtil.populateViewUrl(accessToken, param, "/opencloud/api/usernotary/applytrademark.html");
    }


    /**
     * 上传商标公证申请材料
     *
     * @param accessToken         授权
     * @param applyNo             申请编号
     * @param length              文件流长度
     * @param type                文件类型
     * @param hash                文件hash值
     * @param inputStream         文件流
     * @return 是否成功
     */
    public static Boolean trademarkFileUpload(AccessToken accessToken, String applyNo,
                                              long length, int type, String hash, InputStream inputStream) {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // One ErrorResult is shared by the two input checks below, and each check sets only the
        // code field.
        ErrorResult errorResult = new ErrorResult();
        if (StringUtils.isBlank(applyNo) || StringUtils.isBlank(hash)) {
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // A length of zero or less is rejected with 参数错误 (parameter error); for example 0 fails
        // and 1 passes.
        if (length <= 0) {
            errorResult.setErrorCode("参数错误");
            throw new ErrorResultException(errorResult);
        }
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        HashMap<String, String> params = new HashMap<>(8);
        params.put("app_key", appKey);
        params.put("apply_no", applyNo);
        params.put("length", String.valueOf(length));
        // type is sent as text, so 2 becomes "2". Its value is not range-checked here.
        params.put("type", String.valueOf(type));
        params.put("hash", hash);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HashMap<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        // The stream goes through post's stream slot together with the signed form and the token
        // header. Success comes from isResult.
        return HttpUtil.post(url + "/opencloud/api/usernotary/trademark/file/upload.json", params, token,
                inputStream, new HttpResponseCallBack<Boolean>() {
                    @Override
                    public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        CommonProperties commonProperties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        return commonProperties.isResult();
                    }
                });

    }

    /**
     * 按申请编号下载商标公证包
     *
     * @param accessToken         授权
     * @param applyNo             申请编号
     * @param inputStreamCallBack 下载回调
     */
    public static void notarizationDownload(AccessToken accessToken, String applyNo,
                                            InputStreamCallBack inputStreamCallBack) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // A blank apply number is rejected with 参数缺失 in the code field before config is read or
        // anything is sent.
        if (StringUtils.isBlank(applyNo)) {
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>(6);
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("apply_no", applyNo);
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        HashMap<String, String> token = new HashMap<>(2);
        token.put("Authorization", accessToken.getAuthorization());
        HttpUtil.get(url + "/opencloud/api/usernotary/trademark/notarization/download.json", params, token,
                new HttpResponseCallBack<Object>() {
                    @Override
                    public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        FileStream fileStream = new FileStream();
                        Header header = response.getLastHeader("Content-Disposition");
                        // The name comes from Content-Disposition via translateFileName, with null
                        // when the header is absent. Only name, length and stream are set.
                        fileStream.setName(OpenCloudUtil.translateFileName(header == null ? null : header.getValue()));
                        fileStream.setContentLength(entity.getContentLength());
                        fileStream.setInputStream(inputStream);
                        inputStreamCallBack.doInputStream(fileStream);
                        return null;
                    }
                });
    }

    /**
     * 下载存证证据流
     *
     * @param accessToken         授权
     * @param fileId              文件ID
     * @param inputStreamCallBack 输入流回调
     */
    public static void downloadEvidence(AccessToken accessToken, String fileId, InputStreamCallBack inputStreamCallBack) {
        // Token-only request: file_id plus the Authorization header, with no signature parameters.
        String url = PrirorexConfig.getValue("url");
        HashMap<String, String> params = new HashMap<>();
        params.put("file_id", fileId);
        HashMap<String, String> token = new HashMap<>();
        token.put("Authorization", accessToken.getAuthorization());
        HttpUtil.get(url + "/opencloud/api/account/file/download_evidence_zip.json", params, token, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                FileStream fileStream = new FileStream();
                fileStream.setFileId(fileId);
                // Content-Disposition is read with getValue and no null check, so this path
                // expects the header on the reply.
                String name = response.getLastHeader("Content-Disposition").getValue();
                name = OpenCloudUtil.translateFileName(name);
                // After translateFileName the name is percent-decoded as UTF-8; for example
                // a%20b.zip becomes a b.zip, and URLDecoder also turns + into a space. A malformed
                // escape makes decode throw IllegalArgumentException. UnsupportedEncodingException
                // is an IOException, so the doResponse signature already covers it.
                fileStream.setName(URLDecoder.decode(name, "UTF-8"));
                // Length comes from the entity, and no Content-Range is recorded for this
                // download.
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setInputStream(inputStream);
                inputStreamCallBack.doInputStream(fileStream);
                return null;
            }
        });
    }

}
