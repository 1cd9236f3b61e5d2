/*
 * Wraps the account, identity-check and enterprise-payment endpoints of a remote API in static
 * methods. Each method builds a fresh parameter map, signs it with OpenCloudUtil.buildSign, and
 * sends it through HttpUtil.get or HttpUtil.post with a callback that turns the response stream
 * into a domain object. Public entry points mostly delegate to private helpers: isAccountExist,
 * getUserId, the two createAccount overloads, userManager and postRequest, the last of which
 * serves every call that returns a UserAuthResult built from its reply. getCertificationUrl sends
 * no request and only builds a page link. Failure handling differs by endpoint: some callbacks
 * throw ErrorResultException on a non-200 status, some return false or a UserAuthResult whose
 * result is false, and others parse the body without reading the status.
 */
package com.prirorex.module;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.AccountExist;
import com.prirorex.domain.AccountInfo;
import com.prirorex.domain.CommonProperties;
import com.prirorex.domain.UserAuthResult;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Static client for the account endpoints of the open cloud API. Every call reads url, app.id and
 * app.secret from PrirorexConfig at call time, so a config change applies to the next request.
 * Signed calls send app_key, sign_type and sign. Calls made on behalf of an end user also send the
 * token's Authorization header and reject an expired token before any network traffic.
 */
public class Account {

    /**
     * Shared by every callback that logs a parsed ErrorResult. Each of those calls checks
     * isErrorEnabled first, so the logging call is skipped entirely when error logging is off.
     */
    private static final Log log = LogFactory.getLog(Account.class);

    /**
     * Relative paths starting with a slash. postRequest appends them to the configured url value
     * by plain string concatenation, so a base value ending in a slash would produce a doubled
     * slash. This one is used by enterpriseAuthInfo.
     */
    private static final String AUTH_INFO = "/opencloud/api/account/auth/enterprise/chinapay.json";
    /**
     * Used by enterpriseAuthAmount through postRequest.
     */
    private static final String AUTH_AMOUNT = "/opencloud/api/account/auth/enterprise/chinapayamount.json";

    /**
     * Used only by checkFace.
     */
    private static final String CHECK_FACE_URL = "/opencloud/api/account/check_face.json";

    /**
     * Used by molinkAuthInfo; the amount path below is used by molinkAuthAmount. Both go through
     * postRequest.
     */
    private static final String MOLINK_AUTH_INFO_URL = "/opencloud/api/account/auth/enterprise/molinkinfo.json";
    private static final String MOLINK_AUTH_AMOUNT_URL = "/opencloud/api/account/auth/enterprise/molinkamount.json";

    /**
     * Shared by savePersonInfo and saveEnterpriseInfo. Both post to this one path and differ only
     * in which fields their maps carry.
     */
    private static final String UNDERLINE_AUTH_URL = "/opencloud/api/account/auth/underline.json";

    /**
     * Sent as the type parameter by userManager: activeUser passes 1 and disabledUser passes 0,
     * each turned into text with String.valueOf before signing.
     */
    public static final int TYPE_USER_ACTIVE = 1;
    public static final int TYPE_USER_DISABLED = 0;

    /**
     * 判断用户是否存在
     *
     * @param phone 用户手机号
     * @return AccountExist 是否存在
     * @throws ErrorResultException
     */
    public static AccountExist isAccountExistByPhone(String phone) throws ErrorResultException {
        // Exactly one of the three flags is true, so apart from the signing fields the request
        // carries only the phone key. The two wrappers below do the same with email and out_id.
        return isAccountExist(phone, true, false, false);
    }

    /**
     * 判断用户是否存在
     *
     * @param email email
     * @return AccountExist 是否存在
     * @throws ErrorResultException
     */
    public static AccountExist isAccountExistByEmail(String email) throws ErrorResultException {
        return isAccountExist(email, false, true, false);
    }

    /**
     * 判断用户是否存在
     *
     * @param id id
     * @return AccountExist 是否存在
     * @throws ErrorResultException
     */
    public static AccountExist isAccountExistById(String id) throws ErrorResultException {
        return isAccountExist(id, false, false, true);
    }

    /**
     * Puts in only the key whose flag is set. Unlike getUserId and the three-argument
     * createAccount, no absent identifier is sent as a null entry. If several flags were true, the
     * same value would go under each of those keys; if none were, only the signing fields would be
     * sent.
     */
    private static AccountExist isAccountExist(String args, boolean isPhone, boolean isEmail, boolean isOutId)
            throws ErrorResultException {
        // 生成参数
        Map<String, String> params = new HashMap<String, String>();
        if (isPhone) {
            params.put("phone", args);
        }
        if (isEmail) {
            params.put("email", args);
        }
        if (isOutId) {
            params.put("out_id", args);
        }
        // The API base and app credentials are read after the identifier key is in place. app_key
        // and sign_type are then added, so both are in the map handed to buildSign.
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        // The sign is computed from the map as it stands and then stored in the same map. Any
        // parameter put after this line would be sent but never passed to buildSign.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        //发送请求
        return HttpUtil.get(url + "/opencloud/api/account/exist.json", params, null, new HttpResponseCallBack<AccountExist>() {
            @Override
            public AccountExist doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // The body is parsed as AccountExist whatever the HTTP status, because this
                // callback does not read the status line.
                return JsonUtil.toObject(inputStream, AccountExist.class);

            }
        });
    }

    /**
     * 创建用户
     *
     * @param phone 手机号
     * @return userId 用户ID
     * @throws ErrorResultException
     */
    public static String createAccountByPhone(String phone) throws ErrorResultException {
        return createAccount(phone, null, null);
    }

    /**
     * 创建用户
     *
     * @param email 邮箱地址
     * @return userId 用户ID
     * @throws ErrorResultException
     */
    public static String createAccountByEmail(String email) throws ErrorResultException {
        return createAccount(null, email, null);
    }

    /**
     * 用自定义用户ID创建用户
     *
     * @param id 自定义用户ID
     * @return id 用户ID
     * @throws ErrorResultException
     */
    public static String createAccountById(String id) throws ErrorResultException {
        return createAccount(null, null, id);
    }

    /**
     * 根据手机号获取用户id
     *
     * @param phone phone
     * @return userId
     * @throws ErrorResultException
     */
    public static String getUserIdByPhone(String phone) throws ErrorResultException {
        return getUserId(phone, null, null);
    }

    /**
     * 根据邮箱获取用户id
     *
     * @param email email
     * @return id
     * @throws ErrorResultException
     */
    public static String getUserIdByEmail(String email) throws ErrorResultException {
        return getUserId(null, email, null);
    }

    /**
     * 根据id获取云签ID
     *
     * @param id
     * @return
     * @throws ErrorResultException
     */
    public static String getUserIdById(String id) throws ErrorResultException {
        return getUserId(null, null, id);
    }

    /**
     * Puts all three identifier keys even though each wrapper fills only one. The map handed to
     * buildSign and HttpUtil.get therefore always holds phone, email and out_id, two of them
     * mapped to null; how null values are signed and encoded is decided inside those utilities.
     */
    private static String getUserId(String phone, String email, String id) throws ErrorResultException {
        // 生成参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("email", email);
        params.put("out_id", id);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        // GET to get_key.json. The returned string is the user id field of the parsed reply, read
        // without a status check.
        return HttpUtil.get(url + "/opencloud/api/account/get_key.json", params, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.getUserId();
            }
        });
    }

    /**
     * Same map shape as getUserId, with nulls for the unused identifiers, but sent by POST to
     * create.json. It is unrelated to the four-argument createAccount further down, which posts to
     * a contract path and returns an AccountInfo.
     */
    private static String createAccount(String phone, String email, String id) throws ErrorResultException {
        // 生成参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("email", email);
        params.put("out_id", id);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        return HttpUtil.post(url + "/opencloud/api/account/create.json", params, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.getUserId();
            }
        });
    }

    /**
     * 用户注册
     *
     * @param id       合作方用户ID
     * @param userName 注册方用户姓名/企业名称
     * @return
     * @throws ErrorResultException
     */
    public static String registerAccount(String id, String userName) throws ErrorResultException {
        // 生成参数
        Map<String, String> params = new HashMap<String, String>();
        // out_id and user_name are put first and the signing fields after them, so all four keys
        // are in the map buildSign sees.
        params.put("out_id", id);
        params.put("user_name", userName);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        // sign_type must be in the map before the sign is built: buildSign picks its digest from it.
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));
        return HttpUtil.post(url + "/opencloud/api/account/register.json", params, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // The stream is opened before the status check so either branch reads the same
                // body. A non-200 reply is parsed as ErrorResult, logged, and rethrown as
                // ErrorResultException, so a caller never receives a user id from a failed call.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    throw new ErrorResultException(result);
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.getUserId();
            }
        });
    }

    /**
     * 修改密码
     *
     * @param userId
     * @param password
     * @return 失败时抛出异常信息。
     * @throws ErrorResultException
     */
    public static String changePassword(String userId, String password) throws ErrorResultException {
        // user_id and password both enter the signed map and travel as POST fields.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("password", password);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));
        return HttpUtil.post(url + "/opencloud/api/account/change_password.json", params, null, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // Same failure path as registerAccount: a non-200 status throws
                // ErrorResultException after logging the parsed error.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    throw new ErrorResultException(result);
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // On success the returned string is the name field of the parsed reply, not a user
                // id.
                return properties.getName();
            }
        });
    }

    /**
     * 绑定手机号
     *
     * @param accessToken
     * @param phone
     * @return
     * @throws ErrorResultException
     */
    public static String bindPhone(AccessToken accessToken, String phone) throws ErrorResultException {
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Unlike the signed calls, this map gets no app_key, sign_type or sign, and no app id or
        // secret is read. The phone value and the Authorization header make up the whole request.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        String url = PrirorexConfig.getValue("url");

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/bind_phone.json", params, header,
                new HttpResponseCallBack<String>() {
                    @Override
                    public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                        InputStream inputStream = response.getEntity().getContent();
                        // Parsed without a status check; the user id field of the reply is
                        // returned.
                        CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                        return properties.getUserId();
                    }
                });
    }

    /**
     * 个人身份校验
     *
     * @param accessToken
     * @param userInfo    个人信息
     * @return
     * @throws ErrorResultException
     */
    public static boolean userVerify(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }

        // All five UserInfo fields are put in whether or not they are set. The type key takes its
        // value from getAuthType.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("bank", userInfo.getBank());
        params.put("phone", userInfo.getPhone());
        params.put("type", userInfo.getAuthType());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        // The request carries both the app signature in the form fields and the user's
        // Authorization header.
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/verify.json", params, header, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // A non-200 reply is logged and reported as false rather than thrown. From the
                // return value alone, a caller cannot tell a rejected identity from a server-side
                // error.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    return false;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.isVerify();
            }
        });
    }

    /**
     * 个人身份校验（银行卡）
     *
     * @param accessToken
     * @param userInfo
     * @return
     * @throws ErrorResultException
     */
    public static UserAuthResult userBankVerify(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }

        // Same endpoint and parameters as userVerify; only the reply handling differs.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("bank", userInfo.getBank());
        params.put("phone", userInfo.getPhone());
        params.put("type", userInfo.getAuthType());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/verify.json", params, header, new HttpResponseCallBack<UserAuthResult>() {
            @Override
            public UserAuthResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                // Created before the status check so the failure branch can return it with only
                // result set to false. msg and statcode then keep whatever defaults UserAuthResult
                // gives them.
                UserAuthResult result = new UserAuthResult();
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult error = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(error);
                    }
                    result.setResult(false);
                    return result;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // On 200 the three fields come from the reply's verify flag, verify message and
                // verify state code.
                result.setResult(properties.isVerify());
                result.setMsg(properties.getVerifyMsg());
                result.setStatcode(properties.getVerifyStatecode());
                return result;
            }
        });
    }

    /**
     * 个人身份校验（人脸识别方式）
     *
     * @param accessToken
     * @param userInfo    个人信息
     * @param redirectUrl 人脸识别完成后的回调地址
     * @return 返回人脸识别URL
     * @throws ErrorResultException
     */
    public static String userFaceVerify(AccessToken accessToken, UserInfo userInfo, String redirectUrl) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("type", userInfo.getAuthType());
        // The form key url carries the caller's redirectUrl. It is unrelated to the local url
        // variable, which holds the configured API base read just below.
        params.put("url", redirectUrl);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/face_verify.json", params, header, new HttpResponseCallBack<String>() {
            @Override
            public String doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // Returns the verify URL from the reply for the caller to send the user to. The
                // body is parsed without a status check.
                return properties.getVerifyUrl();
            }
        });
    }

    /**
     * 对公打款验证
     *
     * @param accessToken
     * @param userInfo
     * @return
     * @throws ErrorResultException
     */
    public static boolean enterpriseVerifyCode(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Enterprise fields: real name, code, account name, account number and bank. The personal
        // card and phone fields are not sent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("code", userInfo.getCode());
        params.put("account_name", userInfo.getAccountName());
        params.put("account_no", userInfo.getAccountNo());
        params.put("bank", userInfo.getBank());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/enterprise_verify_code.json", params, header, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    return false;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // Success is read from the verify-info flag, not the verify flag used by the
                // personal checks. enterpriseBankVerifyCode reads the same flag.
                return properties.isVerifyInfo();
            }
        });
    }

    /**
     * 获取认证页面url（不含回调）
     *
     * @param accessToken
     * @return
     */
    public static String getCertificationUrl(AccessToken accessToken) {
        // A null notifyUrl leaves the map empty, so neither notify_url nor extra_param is added.
        return getCertificationUrl(accessToken, null, null);
    }

    /**
     * 获取认证页面url
     *
     * @param accessToken
     * @param notifyUrl   用于webhook的回调地址
     * @return
     */
    public static String getCertificationUrl(AccessToken accessToken, String notifyUrl) {
        // Passes an empty extraParam, so extra_param is still sent alongside notify_url.
        return getCertificationUrl(accessToken, notifyUrl, "");
    }

    /**
     * 获取认证页面url
     *
     * @param accessToken
     * @param notifyUrl    用于webhook的回调地址
     * @param extraParam   用于webhook的扩展参数
     * @return
     */
    public static String getCertificationUrl(AccessToken accessToken, String notifyUrl, String extraParam) {
        // No request is sent here. The map and page path go to OpenCloudUtil.populateViewUrl
        // together with the token, and that call builds the returned link. The method declares no
        // checked exception, so by Java's rules AccessTokenExpiredException is unchecked.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        // extra_param is added only together with notify_url. A null notifyUrl with a non-null
        // extraParam drops the extra value.
        if (notifyUrl != null) {
            map.put("notify_url", notifyUrl);
            map.put("extra_param", extraParam);
        }
        return OpenCloudUtil.populateViewUrl(accessToken, map, "/opencloud/api/account/certification.html");
    }

    /**
     * 对公银行验证
     */
    public static UserAuthResult enterpriseBankVerifyCode(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Sends the same fields to the same path as enterpriseVerifyCode, but returns a full
        // UserAuthResult instead of a boolean.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("code", userInfo.getCode());
        params.put("account_name", userInfo.getAccountName());
        params.put("account_no", userInfo.getAccountNo());
        params.put("bank", userInfo.getBank());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.post(url + "/opencloud/api/account/enterprise_verify_code.json", params, header, new HttpResponseCallBack<UserAuthResult>() {
            @Override
            public UserAuthResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                UserAuthResult result = new UserAuthResult();
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult error = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(error);
                    }
                    // Failure returns result false without setting msg or statcode. On success the
                    // three fields are filled from the reply below.
                    result.setResult(false);
                    return result;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                result.setResult(properties.isVerifyInfo());
                result.setMsg(properties.getVerifyMsg());
                result.setStatcode(properties.getVerifyStatecode());
                return result;
            }
        });
    }

    /**
     * 企业打款验证成功后进行企业认证
     *
     * @param accessToken
     * @param userInfo
     * @return
     * @throws ErrorResultException
     */
    public static boolean enterpriseVerify(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Only account_name, account_no, money and verify_code are sent; real name, code and bank
        // are not part of this request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("account_name", userInfo.getAccountName());
        params.put("account_no", userInfo.getAccountNo());
        params.put("money", userInfo.getMoney());
        params.put("verify_code", userInfo.getVerifyCode());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/enterprise_verify.json", params, header, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult error = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(error);
                    }
                    return false;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // Success here is the verify flag, unlike the verify-info flag read by the two
                // enterprise code checks.
                return properties.isVerify();
            }
        });
    }

    /**
     * 身份认证接口是否认证通过
     */
    public static boolean isVerifyPass(AccessToken accessToken) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        String url = PrirorexConfig.getValue("url");
        // An empty map sent without app_key or sign, by GET to the same path that userVerify posts
        // to. The query relies on the Authorization header alone.
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());
        return HttpUtil.get(url + "/opencloud/api/account/verify.json", params, header, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // Non-200 is logged and mapped to false, the same as userVerify.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    return false;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.isVerify();

            }
        });
    }

    /**
     * 银行卡三要素验证
     *
     * @param accessToken
     * @param userInfo
     * @return
     * @throws ErrorResultException
     */
    public static boolean userCardVerify(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }

        // Only real_name, card and type are sent; bank and phone are left out, unlike userVerify.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("type", userInfo.getAuthType());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/card_verify.json", params, header, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult result = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(result);
                    }
                    return false;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                return properties.isVerify();
            }
        });
    }

    /**
     * 银行卡三要素验证
     *
     * @param accessToken
     * @param userInfo
     * @return
     * @throws ErrorResultException
     */
    public static UserAuthResult userCardAuth(AccessToken accessToken, UserInfo userInfo) throws ErrorResultException {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }

        // Same request as userCardVerify. The reply is expanded into a UserAuthResult, and a
        // non-200 status gives result false.
        Map<String, String> params = new HashMap<String, String>();
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("type", userInfo.getAuthType());
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", accessToken.getAuthorization());

        return HttpUtil.post(url + "/opencloud/api/account/card_verify.json", params, header, new HttpResponseCallBack<UserAuthResult>() {
            @Override
            public UserAuthResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                UserAuthResult result = new UserAuthResult();
                InputStream inputStream = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult error = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(error);
                    }
                    result.setResult(false);
                    return result;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                result.setResult(properties.isVerify());
                result.setMsg(properties.getVerifyMsg());
                result.setStatcode(properties.getVerifyStatecode());
                return result;
            }
        });
    }

    /**
     * 创建个人用户
     *
     * @param id       业务系统用户id（可以为用户邮箱、手机、id）
     * @param stamp    用于盖章的图片
     * @param userInfo 用户信息
     * @param isSimple 是否简易流程
     * @throws ErrorResultException 失败
     */
    public static AccountInfo createPersonalAccount(String id, String stamp, UserInfo userInfo, boolean isSimple) throws ErrorResultException {
        // auth_type is 2 for the simple flow and 0 otherwise, and the ignoreCard flag overrides
        // both with -1. For example, isSimple true with ignoreCard false gives 2, while isSimple
        // true with ignoreCard true gives -1.
        int auth_type = isSimple ? 2 : 0;
        if (userInfo.isIgnoreCard()) {
            auth_type = -1;
        }
        return createAccount(id, stamp, userInfo, auth_type);
    }

    /**
     * 创建企业账户
     *
     * @param id       业务系统用户id（可以为用户邮箱、手机、id）
     * @param stamp    用于盖章的图片
     * @param userInfo 企业信息
     * @throws ErrorResultException 失败
     */
    public static AccountInfo createEnterpriseAccount(String id, String stamp, UserInfo userInfo) throws ErrorResultException {
        // Sets ignoreCard on the caller's UserInfo, so ignore_card=1 is always sent for
        // enterprises. The same object keeps the flag afterwards: reused in createPersonalAccount,
        // it would yield auth_type -1.
        userInfo.setIgnoreCard(true);
        // Enterprise accounts always use auth_type 1; the simple flag plays no part here.
        return createAccount(id, stamp, userInfo, 1);
    }

    /**
     * Builds one map for both personal and enterprise accounts. The auth_type chosen by the caller
     * is the only thing that distinguishes them, apart from the ignore_card key.
     */
    private static AccountInfo createAccount(String id, String stamp, UserInfo userInfo, int auth_type) throws ErrorResultException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("out_id", id);
        String url = PrirorexConfig.getValue("url");
        String clientId = PrirorexConfig.getValue("app.id");
        String clientSecret = PrirorexConfig.getValue("app.secret");
        params.put("app_key", clientId);
        params.put("real_name", userInfo.getRealName());
        params.put("card", userInfo.getCard());
        params.put("bank", userInfo.getBank());
        params.put("phone", userInfo.getPhone());
        // auth_type is sent as its decimal text; for example, -1 becomes "-1".
        params.put("auth_type", String.valueOf(auth_type));
        params.put("stamp", stamp);
        params.put("card_type", userInfo.getCardType());
        // color is fixed at 1; no caller can change it.
        params.put("color", "1");
        // ignore_card is added only when the flag is set. Otherwise the key is absent rather than
        // sent as 0.
        if (userInfo.isIgnoreCard()) {
            params.put("ignore_card", "1");
        }
        // sign_type and sign are added last, after every business field, so the whole map goes to
        // buildSign.
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));
        return HttpUtil.post(url + "/opencloud/api/contract/account.json", params, null, new HttpResponseCallBack<AccountInfo>() {
            @Override
            public AccountInfo doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // Parsed without a status check. The verify, stamp and certificate flags and the
                // verify message and state code are copied from the reply into AccountInfo.
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setUserId(properties.getUserId());
                // Set to true unconditionally; this value does not come from the reply.
                accountInfo.setPermission(true);
                accountInfo.setVerifyResult(properties.isVerify());
                accountInfo.setVerifyMsg(properties.getVerifyMsg());
                accountInfo.setVerifyStatecode(properties.getVerifyStatecode());
                accountInfo.setStampResult(properties.isStamp());
                accountInfo.setCertResult(properties.isCertInstall());
                return accountInfo;
            }
        });
    }

    /**
     * 企业打款认证——金账户身份验证
     *
     * @param userInfo    认证信息
     */
    public static UserAuthResult enterpriseAuthInfo(AccessToken accessToken, UserInfo userInfo) {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // The capacity of 16 only presizes the map. Its eight fields plus the three signing keys
        // postRequest adds make 11, below the 12 entries at which a 16-slot HashMap with the
        // default load factor resizes.
        Map<String, String> params = new HashMap<>(16);
        params.put("key_type", userInfo.getKeyType());
        params.put("key", userInfo.getKey());
        params.put("key_name", userInfo.getKeyName());
        params.put("user_name", userInfo.getUserName());
        params.put("account_no", userInfo.getAccountNo());
        params.put("account_bank", userInfo.getAccountBank());
        params.put("account_prov", userInfo.getAccountProv());
        params.put("account_city", userInfo.getAccountCity());

        Map<String, String> headers = new HashMap(16);
        headers.put("Authorization", accessToken.getAuthorization());

        // Signing, sending and reply mapping happen in postRequest, which adds app_key, sign_type
        // and sign to this map.
        return postRequest(AUTH_INFO, params, headers, PrirorexConfig.getSignType());
    }


    /**
     * 企业打款认证——金账户金额验证
     *
     * @param amount    认证金额，比如您给客户打了3元进行认证，那么此处填写数值为3。
     */
    public static UserAuthResult enterpriseAuthAmount(AccessToken accessToken, Integer amount) {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        Map<String, String> params = new HashMap<>(16);
        // String.valueOf on an Integer uses the Object overload, so 3 becomes "3" and a null
        // amount becomes the text "null" rather than throwing.
        params.put("amount", String.valueOf(amount));

        Map<String, String> headers = new HashMap(16);
        headers.put("Authorization", accessToken.getAuthorization());

        return postRequest(AUTH_AMOUNT, params, headers, PrirorexConfig.getSignType());
    }

    /**
     * This mutates the caller's map by adding app_key, sign_type and sign. Every caller passes a
     * freshly built map. If a map were reused, the old sign would still be in it when the next
     * signature is built. signType is the value sent as sign_type, and every caller passes
     * PrirorexConfig.getSignType().
     */
    private static UserAuthResult postRequest(String url, Map<String, String> params, Map<String, String> headers, String signType) {

        // Config is read here on each call, not by the callers. domain is the API base and url is
        // the relative path passed in.
        String clientSecret = PrirorexConfig.getValue("app.secret");
        String clientId = PrirorexConfig.getValue("app.id");
        String domain = PrirorexConfig.getValue("url");
        params.put("app_key", clientId);
        params.put("sign_type", signType);
        params.put("sign", OpenCloudUtil.buildSign(params, clientSecret));
        // Every caller passes a header map containing Authorization, so each request through here
        // carries both the app signature and the user token.
        return HttpUtil.post(domain + url, params, headers, new HttpResponseCallBack<UserAuthResult>() {
            @Override
            public UserAuthResult doResponse(HttpResponse response) throws IOException, ErrorResultException {
                UserAuthResult result = new UserAuthResult();
                InputStream inputStream = response.getEntity().getContent();
                // A non-200 reply is logged and returned as result false without setting msg or
                // statcode, so a caller sees that it failed but not why.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    ErrorResult error = JsonUtil.toObject(inputStream, ErrorResult.class);
                    if (log.isErrorEnabled()) {
                        log.error(error);
                    }
                    result.setResult(false);
                    return result;
                }
                CommonProperties properties = JsonUtil.toObject(inputStream, CommonProperties.class);
                // On 200 the result, message and state code all come from the parsed reply's
                // verify fields.
                result.setResult(properties.isVerify());
                result.setMsg(properties.getVerifyMsg());
                result.setStatcode(properties.getVerifyStatecode());
                return result;
            }
        });
    }

    /**
     * 人脸对比
     *
     * @param realName    真实姓名
     * @param card        身份证号码
     * @param faceImg     人脸照片
     */
    public static UserAuthResult checkFace(AccessToken accessToken, String realName, String card, String faceImg) {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        Map<String, String> params = new HashMap<>(16);
        params.put("real_name", realName);
        params.put("card", card);
        // The face image string is sent unchanged as a form field, like the name and card.
        params.put("face_img", faceImg);

        Map<String, String> headers = new HashMap(16);
        headers.put("Authorization", accessToken.getAuthorization());

        return postRequest(CHECK_FACE_URL, params, headers, PrirorexConfig.getSignType());
    }



    /**
     * 企业打款认证——磨链信息
     *
     * @param userInfo    认证信息
     */
    public static  UserAuthResult molinkAuthInfo(AccessToken accessToken, UserInfo userInfo) {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // Molink info sends card, account_name and card_place, where enterpriseAuthInfo sends
        // key_type, account_bank, account_prov and account_city.
        Map<String, String> params = new HashMap<>(16);
        params.put("key", userInfo.getKey());
        params.put("key_name", userInfo.getKeyName());
        params.put("user_name", userInfo.getUserName());
        params.put("card", userInfo.getCard());
        params.put("account_no", userInfo.getAccountNo());
        params.put("account_name", userInfo.getAccountName());
        params.put("card_place", userInfo.getCardPlace());

        Map<String, String> headers = new HashMap(16);
        headers.put("Authorization", accessToken.getAuthorization());

        return postRequest(MOLINK_AUTH_INFO_URL, params, headers, PrirorexConfig.getSignType());

    }


    /**
     * 企业打款认证——磨链金额验证
     *
     * @param amount    认证金额，比如您给客户打了3元进行认证，那么此处填写数值为3。
     */
    public static UserAuthResult molinkAuthAmount(AccessToken accessToken, Integer amount,String verifyCode) {

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        Map<String, String> params = new HashMap<>(16);
        // amount follows the same String.valueOf rule as enterpriseAuthAmount; verify_code is sent
        // as given.
        params.put("amount", String.valueOf(amount));
        params.put("verify_code", verifyCode);

        Map<String, String> headers = new HashMap(16);
        headers.put("Authorization", accessToken.getAuthorization());

        return postRequest(MOLINK_AUTH_AMOUNT_URL, params, headers, PrirorexConfig.getSignType());
    }

    /**
     * 用户管理（激活、禁用）
     * @param userId
     * @param type
     * @return
     */
    private static boolean userManager(String userId, int type) {
        // No access token is used here; the request relies on the app credentials and signature
        // only.
        String url = PrirorexConfig.getValue("url");
        String appKey = PrirorexConfig.getValue("app.id");
        String appSecret = PrirorexConfig.getValue("app.secret");
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_key", appKey);
        params.put("sign_type", PrirorexConfig.getSignType());
        params.put("user_id", userId);
        params.put("type", String.valueOf(type));
        // user_id and type are put before the sign is computed, so both are in the map buildSign
        // receives.
        params.put("sign", OpenCloudUtil.buildSign(params, appSecret));
        //发送请求
        return HttpUtil.post(url + "/opencloud/api/account/user_manager.json", params, null, new HttpResponseCallBack<Boolean>() {
            @Override
            public Boolean doResponse(HttpResponse response) throws IOException, ErrorResultException {
                InputStream inputStream = response.getEntity().getContent();
                // The reply is parsed as AccountInfo, and success means only that it carries a
                // non-null user id. The status line is not read, so any reply body without a user
                // id yields false.
                return JsonUtil.toObject(inputStream, AccountInfo.class).getUserId() != null;
            }
        });
    }

    /**
     * 名称：用户激活
     * 描述：根据用户userId激活用户
     * @param userId
     * @return 布尔值
     */
    public static boolean activeUser(String userId) {
        return userManager(userId, TYPE_USER_ACTIVE);
    }

    /**
     * 名称：用户禁用
     * 描述：根据用户userId禁用用户
     * @param userId
     * @return 布尔值
     */
    public static boolean disabledUser(String userId) {
        return userManager(userId, TYPE_USER_DISABLED);
    }

    /**
     * 保存下划线个人用户信息
     * @param userName
     * @param card
     * @throws ErrorResultException
     */
    public static Boolean savePersonInfo(AccessToken accessToken, String userName, String card){

        // The token check comes before the blank check, so an expired token is reported even when
        // the inputs are also blank.
        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // StringUtils.isBlank treats null, empty and whitespace-only text as missing, so no
        // request is sent with such a name or card. The thrown ErrorResultException carries only
        // the error code set below.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(card)){
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }

        // Capacity 2 is only a starting size. postRequest adds three signing keys, so the map
        // resizes as they go in.
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("user_name", userName);
        params.put("card", card);

        Map<String, String> headers = new HashMap(2);
        headers.put("Authorization", accessToken.getAuthorization());

        UserAuthResult userAuthResult = postRequest(UNDERLINE_AUTH_URL, params, headers, PrirorexConfig.getSignType());
        // Only the result flag is returned; the message and state code are dropped, and a non-200
        // reply comes back as false.
        return userAuthResult.isResult();
    }

    /**
     * 保存下划线法人信息
     * @param userName
     * @param card
     * @param orgName
     * @param orgCode
     * @throws ErrorResultException
     */
    public static Boolean saveEnterpriseInfo(AccessToken accessToken, String userName, String card, String orgName, String orgCode){

        if (accessToken.isExpired()) {
            throw new AccessTokenExpiredException();
        }
        // All four fields must be non-blank. Any single missing one stops the call with the same
        // error code before a request is made.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(card) || StringUtils.isBlank(orgName) || StringUtils.isBlank(orgCode)){
            ErrorResult errorResult = new ErrorResult();
            errorResult.setErrorCode("参数缺失");
            throw new ErrorResultException(errorResult);
        }
        // Posts to the same path as savePersonInfo, with org_name and org_code as the extra
        // fields.
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("user_name", userName);
        params.put("card", card);
        params.put("org_name", orgName);
        params.put("org_code", orgCode);

        Map<String, String> headers = new HashMap(2);
        headers.put("Authorization", accessToken.getAuthorization());

        UserAuthResult userAuthResult = postRequest(UNDERLINE_AUTH_URL, params, headers, PrirorexConfig.getSignType());
        // As in savePersonInfo, a failed or rejected request surfaces only as false.
        return userAuthResult.isResult();

    }

}
