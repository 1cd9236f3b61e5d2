/*
 * Tests the OAuth authorization-code flow of Oauth end to end over real HTTP. signIn fetches the
 * authorize page, posts its hidden fields back with a phone as a browser would, and returns the
 * redirect. code pulls the code out of that redirect, and each test exchanges the code for an
 * AccessToken. The tests check that a code gives only one token, that it is bound to its redirect
 * URI, and that the super scope gives a longer expiry. They also check that a token can be had
 * straight from a user id, with error 10104 for an unknown one.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.exception.ErrorResultException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class OauthTest extends StandInFixture {
    /**
     * Redirect URI given both to the authorize URI and to the token exchange; the exchange must
     * name the same one, as the second test shows.
     */
    private static final String CALLBACK = "http://localhost/callback";

    /** Opens the authorize page, fills in the phone as a user would, and returns the redirect. */
    private static String signIn(String authorizeUri, String phone) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String page = http.send(HttpRequest.newBuilder(URI.create(authorizeUri)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        StringJoiner form = new StringJoiner("&");
        // Copies every hidden input back into the form, so this regex only finds inputs whose
        // attributes come in the order type, name, value. "&amp;" is turned back into "&" before
        // URL-encoding so the value posted is the one the page meant, e.g. "a&amp;b" becomes "a&b"
        // and then "a%26b".
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.add(hidden.group(1) + "=" + URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        // The phone is the one field a user fills in; it is added after all the hidden fields.
        form.add("phone=" + phone);
        // Posts to the authorize URI with everything from the first '?' cut off, so the fields
        // travel only in the form body; a URI with no '?' makes indexOf give -1 and substring
        // throw.
        HttpResponse<String> sent = http.send(HttpRequest.newBuilder(URI.create(authorizeUri.substring(0, authorizeUri.indexOf('?'))))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // Sign-in must answer with a 302 whose Location header is the callback redirect; any other
        // status fails here.
        assertEquals(302, sent.statusCode());
        return sent.headers().firstValue("Location").orElseThrow();
    }

    private static String code(String location) {
        Matcher code = Pattern.compile("code=(\\w+)").matcher(location);
        assertTrue(code.find(), location);
        return code.group(1);
    }

    @Test
    void signInOnTheAuthorizePageGivesACodeForOneToken() throws Exception {
        String phone = newPhone();
        String location = signIn(Oauth.getAuthorizeUri(CALLBACK, "s1"), phone);
        // The state "s1" passed to the authorize URI must come back last, after the code.
        assertTrue(location.startsWith(CALLBACK + "?code=") && location.endsWith("&state=s1"), location);

        AccessToken token = Oauth.getAccessToken(code(location), CALLBACK);
        assertEquals(Account.getUserIdByPhone(phone), token.getUserId());
        // 7200 is the expiry for the plain authorize URI, the figure the super-scope test must
        // exceed.
        assertEquals(7200, token.getExpiresIn());
        assertFalse(token.isExpired());
        // Exchanging the same code a second time must fail.
        assertThrows(ErrorResultException.class, () -> Oauth.getAccessToken(code(location), CALLBACK));
    }

    @Test
    void superScopeGivesALongerTokenAndTheCodeIsBoundToItsRedirect() throws Exception {
        // No state is passed here; only the code in the redirect is used.
        String superCode = code(signIn(Oauth.getSuperAuthorizeUri(CALLBACK, null), newPhone()));
        assertTrue(Oauth.getAccessToken(superCode, CALLBACK).getExpiresIn() > 7200);

        String code = code(signIn(Oauth.getAuthorizeUri(CALLBACK, null), newPhone()));
        // A code issued for CALLBACK is refused when exchanged under any other redirect URI.
        assertThrows(ErrorResultException.class, () -> Oauth.getAccessToken(code, "http://localhost/other"));
    }

    @Test
    void tokenForAUserOfTheApp() {
        String userId = Account.createAccountByPhone(newPhone());
        // Token straight from an app user's id, with no page sign-in.
        AccessToken token = Oauth.getAccessToken(userId);
        assertEquals(userId, token.getUserId());
        assertFalse(token.getAccessToken().isEmpty());
        ErrorResultException unknown = assertThrows(ErrorResultException.class, () -> Oauth.getAccessToken("no-such-user"));
        assertEquals("10104", unknown.getErrorResult().getError());
    }
}
