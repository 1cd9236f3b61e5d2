/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: one request, its
 * parameters and content, and the app and token checks.
 */
package opencloud.standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;

public class Req {
    public final StandInServer server;
    public final HttpExchange exchange;
    public final String method;
    /** The path under /opencloud/api/. */
    public final String path;
    /** Query string, url-encoded form and multipart text parts. */
    public final Map<String, String> params = new TreeMap<>();
    /** The multipart part "file", or a raw body; null when there is none. */
    public byte[] content;

    Req(StandInServer server, HttpExchange exchange, String path) throws IOException {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        decode(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            readMultipart();
        } else if ("POST".equals(method)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decode(new String(body, StandardCharsets.UTF_8));
            } else if (body.length > 0) {
                content = body;
            }
        }
    }

    private void decode(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void readMultipart() throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        UploadContext context = new UploadContext() {
            public long contentLength() {
                return -1;
            }

            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return contentType;
            }

            @Deprecated
            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
        try {
            FileItemIterator items = new FileUpload().getItemIterator(context);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                byte[] value = item.openStream().readAllBytes();
                if ("file".equals(item.getFieldName())) {
                    content = value;
                } else {
                    params.put(item.getFieldName(), new String(value, StandardCharsets.UTF_8));
                }
            }
        } catch (FileUploadException e) {
            throw new ApiError("10009", "表单解析失败: " + e.getMessage());
        }
    }

    /** The parameter, or null when absent or blank. */
    public String opt(String name) {
        String value = params.get(name);
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /** The parameter; absent or blank gives 10007. */
    public String need(String name) {
        String value = opt(name);
        if (value == null) {
            throw ApiError.missing();
        }
        return value;
    }

    /** The parameter, which must be an 11-digit phone number (10101 otherwise). */
    public String needPhone(String name) {
        String phone = need(name);
        if (!Checks.phone(phone)) {
            throw new ApiError("10101", "手机号格式错误");
        }
        return phone;
    }

    public long needLong(String name) {
        try {
            return Long.parseLong(need(name));
        } catch (NumberFormatException e) {
            throw new ApiError("10008", "参数格式错误: " + name);
        }
    }

    /** Newest first by id: ids greater than since_id and at most max_id, count of them (20 when absent). */
    public <T> Stream<T> page(Stream<T> items, ToLongFunction<T> id) {
        long sinceId = opt("since_id") == null ? Long.MIN_VALUE : needLong("since_id");
        long maxId = opt("max_id") == null ? Long.MAX_VALUE : needLong("max_id");
        long count = opt("count") == null ? 20 : needLong("count");
        return items.filter(item -> id.applyAsLong(item) > sinceId && id.applyAsLong(item) <= maxId)
                .sorted(Comparator.comparingLong(id).reversed()).limit(Math.max(count, 0));
    }

    /** The content sent with the request; none gives 10007. */
    public byte[] needContent() {
        if (content == null) {
            throw ApiError.missing();
        }
        return content;
    }

    /** The app named by app_key, unsigned. */
    public App namedApp() {
        App app = server.apps.get(need("app_key"));
        if (app == null) {
            throw new ApiError("10001", "app_key无效");
        }
        return app;
    }

    /** The calling app, after checking app_key and sign. */
    public App app() {
        App app = namedApp();
        String expected = sign(params, app.secret, params.get("sign_type"));
        String sign = need("sign");
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sign.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError("10002", "签名错误");
        }
        return app;
    }

    /** The token of the request (header "Authorization: OAuth2 <token>", or access_token on a page). */
    public Token token() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String value = header != null && header.startsWith("OAuth2 ") ? header.substring(7).trim() : opt("access_token");
        Token token = value == null ? null : server.tokens.get(value);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "10003", "access_token无效或已过期");
        }
        if (!server.users.get(token.userId).active) {
            throw new ApiError(401, "10004", "用户已禁用");
        }
        return token;
    }

    /** The user named by user_id, on a signed request: it must belong to the signing app. */
    public User appUser() {
        App app = app();
        User user = server.users.get(need("user_id"));
        if (user == null || !user.apps.contains(app.key)) {
            throw new ApiError("10104", "用户不存在");
        }
        return user;
    }

    /** The app the token was issued to. */
    public App tokenApp() {
        return server.apps.get(token().appKey);
    }

    /** The user of the token. */
    public User user() {
        return server.users.get(token().userId);
    }

    /** The user of the token, on a signed request: the user must belong to the signing app. */
    public User signedUser() {
        App app = app();
        User user = user();
        if (!user.apps.contains(app.key)) {
            throw new ApiError(403, "10005", "用户不属于该应用");
        }
        return user;
    }

    /** Hex digest (MD5, SHA-1 or SHA-256 by signType) of the sorted non-blank parameters and the secret. */
    static String sign(Map<String, String> params, String secret, String signType) {
        String link = new TreeMap<>(params).entrySet().stream()
                .filter(e -> !e.getKey().equalsIgnoreCase("sign") && !e.getKey().equalsIgnoreCase("sign_type"))
                .filter(e -> !e.getValue().trim().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
        String algorithm = "SHA-1".equalsIgnoreCase(signType) ? "SHA-1"
                : "SHA-256".equalsIgnoreCase(signType) ? "SHA-256" : "MD5";
        return Digests.hex(algorithm, (link + secret).getBytes(StandardCharsets.UTF_8));
    }
}
