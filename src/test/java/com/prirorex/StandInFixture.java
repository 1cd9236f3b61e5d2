package com.prirorex;

import com.prirorex.domain.AccessToken;
import com.prirorex.module.Account;
import com.prirorex.module.File;
import com.prirorex.module.Oauth;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import opencloud.standin.StandInServer;
import org.junit.jupiter.api.BeforeAll;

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

    /** The content of the user's evidence file, as File.downloadFile gives it. */
    protected static String downloaded(AccessToken token, String fileId) {
        StringBuilder text = new StringBuilder();
        File.downloadFile(token, fileId,
                stream -> text.append(new String(stream.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        return text.toString();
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
