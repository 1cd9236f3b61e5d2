/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: OAuth, its plain
 * sign-in page (a form asking a phone number) and token issue.
 */
package opencloud.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class OauthArea {
    static final long EXPIRES_IN = 7200;
    static final long SUPER_EXPIRES_IN = 30L * 24 * 3600;

    private record Grant(String appKey, String userId, String redirectUri, String scope) {
    }

    private final StandInServer server;
    /** One-time authorization codes. */
    private final Map<String, Grant> codes = new HashMap<>();

    OauthArea(StandInServer server) {
        this.server = server;
        server.route("GET", "oauth2/authorize", this::signInPage);
        server.route("POST", "oauth2/authorize", this::signIn);
        server.route("*", "oauth2/access_token.json", this::exchangeCode);
        server.route("*", "account/access_token.json", this::userToken);
    }

    private Reply signInPage(Req req) {
        App app = req.namedApp();
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"authorize\">");
        for (String key : new String[]{"app_key", "redirect_uri", "state", "scope"}) {
            if (req.params.containsKey(key)) {
                form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(Reply.escape(req.params.get(key))).append("\">");
            }
        }
        form.append("<label>手机号 <input name=\"phone\"></label><button type=\"submit\">登录并授权</button></form>");
        return Reply.page("登录授权（stand-in）", Map.of("app_key", app.key, "redirect_uri", req.need("redirect_uri")),
                form.toString());
    }

    /** The form sent: finds or creates the user of that phone under the app and redirects with a code. */
    private Reply signIn(Req req) {
        App app = req.namedApp();
        String redirectUri = req.need("redirect_uri");
        String phone = req.needPhone("phone");
        User user = server.users.values().stream().filter(u -> phone.equals(u.phone)).findFirst()
                .orElseGet(() -> server.newUser(app));
        user.phone = phone;
        user.apps.add(app.key);
        String code = server.randomHex(16);
        codes.put(code, new Grant(app.key, user.id, redirectUri, req.opt("scope")));
        String state = req.params.get("state");
        return Reply.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
    }

    private Reply exchangeCode(Req req) {
        App app = req.app();
        Grant grant = codes.remove(req.need("code"));
        if (grant == null || !grant.appKey.equals(app.key) || !grant.redirectUri.equals(req.need("redirect_uri"))) {
            throw new ApiError("10102", "授权码无效");
        }
        long expiresIn = "SUPER".equals(grant.scope) ? SUPER_EXPIRES_IN : EXPIRES_IN;
        return tokenReply(server.issueToken(app, server.users.get(grant.userId), expiresIn));
    }

    private Reply userToken(Req req) {
        User user = req.appUser();
        return tokenReply(server.issueToken(req.namedApp(), user, EXPIRES_IN));
    }

    private static Reply tokenReply(Token token) {
        return Reply.json("user_id", token.userId, "access_token", token.value, "expires_in", token.expiresIn);
    }
}
