/*
 * Static wrappers around a remote chain service: create a chain, add file or hash nodes to it,
 * complete it, list its nodes, download its confirmation or file archive, and fetch a confirmation
 * extraction code. Every call reads the base url and app credentials from PrirorexConfig. It then
 * puts app_key, sign_type and a signature computed over the request parameters into the same map,
 * and hands HttpUtil a callback that parses the JSON body. The chain id returned by createChain is
 * the chain_id that every other call sends. Errors from node upload and completion go through
 * buildChainResult, which unpacks a JSON payload carried by one error code. No state is shared
 * between calls; each builds its own parameter map.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.ChainNodeInfo;
import com.prirorex.domain.ChainResult;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.FileStream;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;
import com.prirorex.util.OpenCloudUtil;
import com.prirorex.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 存证链
 */
public class Chain {

    private static final Log log = LogFactory.getLog(Chain.class);
    private static final String CREATE_CHAIN_URL = "/opencloud/api/chain/create.json";
    private static final String FILE_NODE_URL = "/opencloud/api/chain/upload.json";
    private static final String HASH_NODE_URL = "/opencloud/api/chain/upload_hash.json";
    private static final String FINISH_CHAIN_URL = "/opencloud/api/chain/complete.json";
    private static final String GET_NODE_URL = "/opencloud/api/chain/get_nodes.json";
    /**
     * Error code whose errorCode text is itself JSON with msg and temp_code fields;
     * buildChainResult splits that JSON into two ErrorResult fields.
     */
    private static final String CHAIN_MANDATORY_ERROR_CODE = "10240";


    /**
     * 算法类型 1：SHA1（160bits）
     */
    public static final int SHA1 = 1;

    /**
     * 算法类型 2：MD5（128bits）
     */
    public static final int MD5 = 2;

    /**
     * 算法类型 3:sha256（256bits）
     */
    public static final int SHA256 = 3;


    /**
     * 创建链接口
     *
     * @param name     链名称
     * @param template 链模板
     * @return 链id
     */
    public static String createChain(String name, String template) {
        // Only name is checked; template is put into the map unchecked, so a null template reaches
        // signing and the request as a null value.
        if (StringUtils.isBlank(name)) {
            throw new ErrorResultException(new ErrorResult("10007", "参数缺失"));
        }
        String url = PrirorexConfig.getValue("url");
        // Five entries end up here: name and template, then app_key, sign_type and sign from
        // buildParam. A requested capacity of 6 rounds up to 8 buckets with a resize threshold of
        // 6, so no rehash occurs.
        Map<String, String> param = new HashMap<>(6);

        param.put("name", name);
        param.put("template", template);
        // buildParam must be the last change to the map because the signature is computed over
        // exactly the entries present at that moment. Errors from this call are not passed through
        // buildChainResult.
        return HttpUtil.post(url + CREATE_CHAIN_URL, buildParam(param), new HttpResponseCallBack<String>() {

            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream content = response.getEntity().getContent();
                ChainResult result = JsonUtil.toObject(content, ChainResult.class);
                return result.getChainId();
            }
        });
    }


    /**
     * 文件节点上传
     *
     * @param nodeInfo     节点信息
     * @param inputStream  文件流
     */
    public static Boolean uploadNode(ChainNodeInfo nodeInfo, InputStream inputStream) {
        // The stream check belongs here and not in upload, because the hash upload path passes a
        // null stream on purpose.
        if (inputStream == null) {
            throw new ErrorResultException(new ErrorResult("10007", "参数缺失"));
        }
        return upload(nodeInfo, inputStream, FILE_NODE_URL);
    }


    /**
     * hash节点上传
     *
     * @param nodeInfo     节点信息
     */
    public static Boolean uploadHashNode(ChainNodeInfo nodeInfo) {
        return upload(nodeInfo, null, HASH_NODE_URL);
    }

    /**
     * Shared by file and hash uploads: nodeUrl picks the endpoint, and inputStream is the request
     * body, which is null for hash nodes. A null nodeInfo throws NullPointerException at the first
     * getter.
     */
    private static Boolean upload(ChainNodeInfo nodeInfo, InputStream inputStream, String nodeUrl) {
        // is_last is not validated, so whatever getIsLast returns is sent through String.valueOf.
        if (StringUtil.isBlank(nodeInfo.getChainId(), nodeInfo.getDescribe(), nodeInfo.getHash(), nodeInfo.getName()) || nodeInfo.getLength() == null || nodeInfo.getAlg() == null) {
            throw new ErrorResultException(new ErrorResult("10007", "参数缺失"));
        }

        String url = PrirorexConfig.getValue("url");
        // Seven node fields plus the three added by buildParam make ten entries. A capacity of 12
        // gives 16 buckets and a threshold of 12 at load factor 0.75, so ten entries fit without a
        // resize.
        Map<String, String> param = new HashMap<>(12);

        param.put("chain_id", nodeInfo.getChainId());
        param.put("describe", nodeInfo.getDescribe());
        param.put("name", nodeInfo.getName());
        param.put("hash", nodeInfo.getHash());
        // The SHA1, MD5 and SHA256 constants are the int codes meant for alg, and the value is
        // sent as decimal text, so SHA256 goes out as "3". Nothing here checks that alg is one of
        // them.
        param.put("alg", String.valueOf(nodeInfo.getAlg()));
        param.put("length", String.valueOf(nodeInfo.getLength()));
        param.put("is_last", String.valueOf(nodeInfo.getIsLast()));
        try {

            // Only the parameter map built by buildParam is signed; the stream body is not part of
            // the signature, and the null argument means no extra headers.
            return HttpUtil.post(url + nodeUrl, buildParam(param), null,
                    inputStream, new HttpResponseCallBack<Boolean>() {
                        @Override
                        public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                            InputStream content = response.getEntity().getContent();
                            ChainResult result = JsonUtil.toObject(content, ChainResult.class);
                            return result.isResult();
                        }
                    });
        } catch (ErrorResultException e) {
            // Only the adjusted ErrorResult travels on; the caught exception is not attached as a
            // cause.
            throw new ErrorResultException(buildChainResult(e.getErrorResult()));
        }
    }


    /**
     * 完成链接口
     *
     * @param chainId 链id
     * @return 是否成功
     */
    public static Boolean finishChain(String chainId) {
        if (StringUtils.isBlank(chainId)) {
            throw new ErrorResultException(new ErrorResult("10007", "参数缺失"));
        }
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>(6);

        param.put("chain_id", chainId);

        try {

            // Completion uses the same signed-map flow as createChain, and the reply's result flag
            // becomes the return value.
            return HttpUtil.post(url + FINISH_CHAIN_URL, buildParam(param), new HttpResponseCallBack<Boolean>() {
                @Override
                public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                    InputStream content = response.getEntity().getContent();
                    ChainResult result = JsonUtil.toObject(content, ChainResult.class);
                    return result.isResult();
                }
            });
        } catch (ErrorResultException e) {
            // As in upload, only the 10240 case is rewritten; other error results pass through
            // unchanged.
            throw new ErrorResultException(buildChainResult(e.getErrorResult()));
        }

    }


    /**
     * 获取某条链上的所有节点
     * @param chainId 链id
     * @return 链上的节点信息
     */
    public static ChainResult getNodes(String chainId) {

        if (StringUtils.isBlank(chainId)) {
            throw new ErrorResultException(new ErrorResult("10007", "参数缺失"));
        }

        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>(6);

        param.put("chain_id", chainId);

        // Sent as a GET with the signed parameters. Unlike upload and finishChain, an error here
        // is not passed through buildChainResult, so a 10240 errorCode stays raw JSON.
        return HttpUtil.get(url + GET_NODE_URL, buildParam(param), null, new HttpResponseCallBack<ChainResult>() {

            @Override
            public ChainResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream content = response.getEntity().getContent();
                return JsonUtil.toObject(content, ChainResult.class);
            }
        });
    }


    /**
     * Mutates and returns the caller's map. The signature is computed after app_key and sign_type
     * are added but before sign itself, so it covers every business parameter plus those two and
     * never itself. Any parameter added after this call would not be covered by the signature.
     */
    private static Map<String, String> buildParam(Map<String, String> param) {
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");

        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);
        return param;
    }

    /**
     * 构建特殊错误码
     *
     * @param result 返回的错误数据
     * @return 处理后的错误数据
     */
    private static ErrorResult buildChainResult(ErrorResult result) {
        // For example, an errorCode of {"msg":"m","temp_code":"t"} becomes errorCode m with extend
        // info t. The passed object is changed in place and returned.
        if (CHAIN_MANDATORY_ERROR_CODE.equals(result.getError())) {
            Map<String, String> errorCodeToMap = JsonUtil.stringToMap(result.getErrorCode());
            result.setErrorCode(errorCodeToMap.get("msg"));
            result.setErrorExtendInfo(errorCodeToMap.get("temp_code"));
        }
        return result;
    }


    /**
     * 下载存证确认书文件接口
     *
     * @param chain_id 返回的链id
     * @param callBack 回调插件，处理下载后文件流
     * @throws ErrorResultException
     */
    public static void downloadChainConfirm(String chain_id, InputStreamCallBack callBack) throws ErrorResultException {
        // Both public download methods only choose the endpoint; downloadChainFile does the
        // checking, signing and streaming for both.
        String uri = "/opencloud/api/confirm/download.json";
        downloadChainFile(uri, chain_id, callBack);
    }


    /**
     * 下载存证文件zip包接口
     *
     * @param chain_id 返回的链id
     * @param callBack 回调插件，处理下载后文件流
     * @throws ErrorResultException
     */
    public static void downloadChainFileZip(String chain_id, InputStreamCallBack callBack) throws ErrorResultException {
        String uri = "/opencloud/api/chain/file/download.json";
        downloadChainFile(uri, chain_id, callBack);
    }


    /**
     * 获取存证确认书的提取码
     *
     * @param chain_id 证链id
     * @param refresh  是否刷新提取码
     * @return 提取码
     */
    public static String getChainConfirmExtractCode(String chain_id, Boolean refresh) throws ErrorResultException {
        // Builds the same signed parameters as buildParam, but inline. Here chain_id is not
        // checked for blank, unlike the download path.
        String url = PrirorexConfig.getValue("url");
        String api = "/opencloud/api/confirm/code.json";
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        Map<String, String> param = new HashMap<>(6);
        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        param.put("chain_id", chain_id);
        // Only Boolean.TRUE sends "1"; false and null both send "0".
        param.put("refresh", BooleanUtils.isTrue(refresh) ? "1" : "0");

        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);
        return HttpUtil.get(url + api, param, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream content = response.getEntity().getContent();
                CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                return props.getExtractCode();
            }
        });
    }

    /**
     * 下载存证文件
     *
     * @param uri      下载地址
     * @param chain_id 链id
     * @param callBack 下载完成的回调插件
     * @throws ErrorResultException
     */
    private static void downloadChainFile(String uri, String chain_id, InputStreamCallBack callBack) throws ErrorResultException {
        Map<String, String> param = new HashMap<>(6);
        // A blank chain_id fails before any config read. This ErrorResult has only its errorCode
        // text set, not the 10007 code the other methods use.
        if (StringUtils.isBlank(chain_id)) {
            ErrorResult result = new ErrorResult();
            result.setErrorCode("参数缺失");
            throw new ErrorResultException(result);
        }
        String url = PrirorexConfig.getValue("url");
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        param.put("chain_id", chain_id);
        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);
        // The callback returns null and the result of get is ignored; all output reaches the
        // caller through callBack.
        HttpUtil.get(url + uri, param, null, new HttpResponseCallBack<Object>() {
            @Override
            public Object doResponse(HttpResponse response) throws IOException, ErrorResultException {

                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                FileStream fileStream = new FileStream();
                // When several Content-Disposition headers are present the last one wins; when
                // there is none, null is passed to translateFileName.
                Header header = response.getLastHeader("Content-Disposition");
                fileStream.setName(OpenCloudUtil.translateFileName(header == null ? null : header.getValue()));
                // HttpEntity reports a negative length when the size is unknown, so this value is
                // not always a byte count.
                fileStream.setContentLength(entity.getContentLength());
                fileStream.setInputStream(content);
                // callBack runs synchronously inside doResponse, before this handler returns, and
                // receives the entity stream unread.
                callBack.doInputStream(fileStream);
                return null;

            }
        });
    }


}
