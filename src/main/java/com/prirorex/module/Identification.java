/*
 * Signed calls for a stream upload keyed by file hash. uploadStream posts a stream with the file's
 * name, hash and total length, sending the start position as index; getFileUploadLength asks for
 * the upload length recorded for a hash. Both read the uploadLength field of the JSON reply, and
 * neither validates its arguments. Each builds its own map with app_key, sign_type and a signature
 * from the configured secret before calling HttpUtil.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.CommonProperties;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.util.HttpResponseCallBack;
import com.prirorex.util.HttpUtil;
import com.prirorex.util.JsonUtil;
import com.prirorex.util.OpenCloudUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class Identification {
    private static final Log log = LogFactory.getLog(Identification.class);


    public static long uploadStream(String name, String hash, long fileLength, long startPosition,
                                    InputStream inputStream) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");

        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        param.put("name", name);
        param.put("hash", hash);
        param.put("length", String.valueOf(fileLength));
        // fileLength goes out as length, separately from index. For example, startPosition 1048576
        // is sent as index "1048576".
        param.put("index", String.valueOf(startPosition));


        // The signature covers the six text parameters only. The stream body is not part of it,
        // and sign is added after buildSign so that it is not signed itself.
        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);


        // The stream is the request body; the null argument means no extra headers.
        return HttpUtil.postStream(url + "/opencloud/api/identification/file/upload.json", inputStream, param,
                null, new HttpResponseCallBack<Long>() {
                    @Override
                    public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        return props.getUploadLength();
                    }
                });
    }

    public static long getFileUploadLength(String hash) throws ErrorResultException {
        String url = PrirorexConfig.getValue("url");
        Map<String, String> param = new HashMap<>();
        String appId = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        param.put("app_key", appId);
        param.put("sign_type", PrirorexConfig.getSignType());
        param.put("hash", hash);


        String sign = OpenCloudUtil.buildSign(param, appSecret);
        param.put("sign", sign);
        // A GET carrying only the signed hash; its result comes from the same uploadLength reply
        // field that uploadStream reads.
        return HttpUtil.get(url + "/opencloud/api/identification/file/length.json", param, null,
                new HttpResponseCallBack<Long>() {
                    @Override
                    public Long doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream content = response.getEntity().getContent();
                        CommonProperties props = JsonUtil.toObject(content, CommonProperties.class);
                        return props.getUploadLength();
                    }
                });
    }


}
