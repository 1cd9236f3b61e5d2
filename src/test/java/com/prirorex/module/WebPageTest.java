/*
 * Tests WebPage.create and WebPage.save against a small HTTP site on the loopback address. /page
 * answers with the Cookie header it got, and /notify keeps each posted body in notices. capture
 * creates a capture and takes the file_id from the newest notice. params looks that id up in the
 * fixture server's files to see which request fields create sent.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.WebPageInfo;
import com.prirorex.exception.ErrorResultException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebPageTest extends StandInFixture {
    /** A site on this machine: /page shows the cookie it was sent, /notify keeps what is posted to it. */
    private static HttpServer site;
    /**
     * Handlers run on the HttpServer's own dispatcher thread while the tests read the list, so a
     * thread-safe list is used.
     */
    private static final List<String> notices = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startSite() throws IOException {
        // Port 0 lets the system choose a free port, which at() reads back; backlog 0 means the
        // system default.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/page", ex -> answer(ex, "<p>cookie " + ex.getRequestHeaders().getFirst("Cookie") + "</p>"));
        site.createContext("/notify", ex -> {
            notices.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, "ok");
        });
        site.start();
    }

    @AfterAll
    static void stopSite() {
        site.stop(0);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        // A length of 0 means a chunked body of any length; close ends the exchange and sends it.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(text.getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    private static String at(String path) {
        return "http://localhost:" + site.getAddress().getPort() + path;
    }

    /** Captures the page and returns the file_id posted to notify_url. */
    private static String capture(AccessToken token, WebPageInfo info) {
        assertTrue(WebPage.create(token, info));
        // Relies on create having posted its notice before it returns; otherwise an older notice
        // is read. "file_id=12&extra_param=x" gives "12", and a body that does not start with a
        // numeric file_id is returned whole.
        return notices.get(notices.size() - 1).replaceAll("^file_id=(\\d+).*", "$1");
    }

    private static Map<String, String> params(AccessToken token, WebPageInfo info) {
        return server.files.get(capture(token, info)).params;
    }

    @Test
    void pageIsCapturedAsTheUsersEvidenceAndNotified() {
        AccessToken token = newUser();
        String fileId = capture(token, new WebPageInfo(at("/page"), at("/notify"), WebPageInfo.WEBKIT, "sid=7", "order 1"));
        // The notice is form-encoded, so the space in "order 1" arrives as "+".
        assertEquals("file_id=" + fileId + "&extra_param=order+1", notices.get(notices.size() - 1));
        // The stored evidence is the page as served with the cookie given, so the cookie reached
        // /page.
        assertEquals("<p>cookie sid=7</p>", downloaded(token, fileId));
        // Nothing answers on port 1 here, so create reports false.
        assertFalse(WebPage.create(token, new WebPageInfo("http://localhost:1/", at("/notify"))));
    }

    @Test
    void capturedPageIsKeptAndAnUnknownFileRefused() {
        AccessToken token = newUser();
        String fileId = capture(token, new WebPageInfo(at("/page"), at("/notify")));
        assertTrue(WebPage.save(token, fileId));
        // Only a file id from a capture can be saved.
        assertThrows(ErrorResultException.class, () -> WebPage.save(token, "no-such-file"));
    }

    @Test
    void optionalFieldsAreSentOnlyWhenSet() {
        AccessToken token = newUser();
        String page = at("/page");
        String notify = at("/notify");
        // The two-argument form sends just url and notify_url, with no optional fields.
        assertEquals(Map.of("url", page, "notify_url", notify), params(token, new WebPageInfo(page, notify)));
        WebPageInfo info = new WebPageInfo(page, notify, WebPageInfo.IE, "c=1", "x");
        info.setUserName("张三");
        info.setPreview(1);
        info.setUploadCourt(true);
        info.setNeedConfirm(true);
        // Fields use different encodings: IE as "1", the court upload flag as "true", and
        // needConfirm as "1".
        assertEquals(Map.of("url", page, "notify_url", notify, "browser", "1", "cookie", "c=1", "extra_param", "x",
                "user_name", "张三", "preview", "1", "is_upload_court", "true", "need_confirm", "1"),
                params(token, info));
        info.setNeedConfirm(false);
        // needConfirm false is still sent, as "0", not left out.
        assertEquals("0", params(token, info).get("need_confirm"));
    }
}
