package com.prirorex;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirorex.domain.AccessToken;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.module.Account;
import com.prirorex.module.File;
import com.prirorex.module.Oauth;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import opencloud.standin.StandInServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/** One stand-in server for all tests, on a free port of this machine, with PrirorexConfig pointed at it. */
public abstract class StandInFixture {
    public static final String APP_KEY = "test-app";
    public static final String APP_SECRET = "test-secret";
    private static final AtomicLong PHONES = new AtomicLong(13900000000L);
    protected static StandInServer server;

    @BeforeAll
    static void startStandIn() throws IOException {
        if (server == null) {
            server = new StandInServer(0, APP_KEY, APP_SECRET);
            server.start();
        }
        PrirorexConfig.updateProperties(PrirorexConfig.URL, "http://localhost:" + server.port());
        PrirorexConfig.updateProperties(PrirorexConfig.APP_KEY, APP_KEY);
        PrirorexConfig.updateProperties(PrirorexConfig.APP_SECRET, APP_SECRET);
        PrirorexConfig.updateProperties(PrirorexConfig.SIGN_TYPE, "MD5");
    }

    protected static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** The token of a new user of the app. */
    protected static AccessToken newUser() {
        return Oauth.getAccessToken(Account.createAccountByPhone(newPhone()));
    }

    /** The error the call is refused with. */
    protected static ErrorResult refused(Executable call) {
        return assertThrows(ErrorResultException.class, call).getErrorResult();
    }

    /** The page at the address, as a browser would open it (redirects not followed). */
    protected static HttpResponse<String> open(String address) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(address)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The text a download hands to its callback. */
    protected static String text(Consumer<InputStreamCallBack> download) {
        StringBuilder text = new StringBuilder();
        download.accept(stream -> text.append(new String(stream.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        return text.toString();
    }

    /** The content of the user's evidence file, as File.downloadFile gives it. */
    protected static String downloaded(AccessToken token, String fileId) {
        return text(callBack -> File.downloadFile(token, fileId, callBack));
    }

    /** A token that expired long ago, which the SDK must refuse before any request. */
    protected static AccessToken expiredToken() {
        AccessToken token = new AccessToken();
        token.setAccessToken("expired");
        token.setExpiresIn(7200);
        token.setCreateTime(0);
        return token;
    }
}
