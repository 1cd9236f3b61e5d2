/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: SMS codes, voice
 * calls, web page capture and identification uploads. SMS codes go to the outbox (printed, not
 * sent); a voice call stands in for the phone network by recording the call; a captured page is
 * fetched from the given url and kept as an evidence file.
 */
package opencloud.standin;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class MessageArea {
    private record SmsCode(String userId, String phone, String key, String code) {
    }

    private record Call(long id, String userId, String caller, String called, long startTime, long endTime) {
    }

    private final StandInServer server;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /** Codes sent and not yet confirmed, by sms_seq. */
    private final Map<String, SmsCode> codes = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    /** Captured pages the user chose to keep. */
    private final Set<String> keptPages = new HashSet<>();
    /** Identification uploads, by app key and hash. */
    private final Map<String, EvidenceFile> uploads = new HashMap<>();

    MessageArea(StandInServer server) {
        this.server = server;
        server.route("POST", "account/sms/sent.json", this::sendCode);
        server.route("POST", "account/sms/prirorex_sent.json", this::sendCode);
        server.route("POST", "account/sms/confirm.json", this::confirm);
        server.route("POST", "account/sms/prirorex_confirm.json", this::confirm);
        server.route("POST", "account/voice/call.json", this::call);
        server.route("GET", "account/voice/history.json", this::history);
        server.route("POST", "account/webpage.json", this::capture);
        server.route("POST", "account/webpage_save.json", this::keep);
        server.route("POST", "identification/file/upload.json", this::upload);
        server.route("GET", "identification/file/length.json", req -> {
            EvidenceFile file = uploads.get(uploadKey(req.app(), req.need("hash")));
            return Reply.json("upload_length", file == null ? 0 : file.content.size());
        });
    }

    private Reply sendCode(Req req) {
        User user = req.user();
        String phone = req.needPhone("phone");
        String key = req.need("key");
        String seq = server.nextId();
        String code = server.randomDigits(6);
        codes.put(seq, new SmsCode(user.id, phone, key, code));
        server.send("sms", phone, Map.of("code", code, "sms_seq", seq, "key", key));
        return Reply.json("sms_seq", Integer.parseInt(seq));
    }

    /** Uses up the code of that seq, sent to that phone for this user; the confirmation becomes an evidence file. */
    private Reply confirm(Req req) {
        User user = req.user();
        String seq = req.need("sms_seq");
        SmsCode sent = codes.get(seq);
        if (sent == null || !sent.userId.equals(user.id)) {
            throw new ApiError("10800", "短信序号不存在或已使用");
        }
        if (!sent.phone.equals(req.need("phone")) || !sent.code.equals(req.need("sms_code"))) {
            throw new ApiError("10801", "短信验证码错误");
        }
        codes.remove(seq);
        Map<String, String> facts = new LinkedHashMap<>();
        facts.put("phone", sent.phone);
        facts.put("key", sent.key);
        facts.put("sms_seq", seq);
        facts.put("user_id", user.id);
        facts.put("confirm_time", Instant.now().toString());
        EvidenceFile file = server.storeFile(req.tokenApp(), user, "sms", "sms-confirm-" + seq + ".txt", facts,
                Reply.document("短信验证确认（stand-in document）", facts));
        return Reply.json("file_id", file.id);
    }

    /** Stand-in for the phone network: the call is put through and hung up at once, and recorded. */
    private Reply call(Req req) {
        User user = req.user();
        String caller = req.needPhone("caller");
        String called = req.needPhone("called");
        long start = System.currentTimeMillis();
        System.out.println("[stand-in phone network, no call made] " + caller + " -> " + called);
        calls.add(new Call(Long.parseLong(server.nextId()), user.id, caller, called, start, System.currentTimeMillis()));
        return Reply.json("voice_call", true);
    }

    /** The user's calls, newest first: ids greater than since_id and at most max_id, count of them. */
    private Reply history(Req req) {
        User user = req.user();
        List<Map<String, Object>> voices = req.page(calls.stream().filter(c -> c.userId.equals(user.id)), Call::id)
                .map(c -> Map.<String, Object>of("caller", c.caller, "called", c.called,
                        "start_time", c.startTime, "end_time", c.endTime))
                .toList();
        return Reply.json("voices", voices);
    }

    /**
     * Fetches the page (with the cookie given), keeps it as the user's evidence file with the
     * request's parameters, and posts file_id and extra_param to notify_url. The page must not be
     * on this server: handlers run under its lock.
     */
    private Reply capture(Req req) throws Exception {
        User user = req.user();
        String url = req.need("url");
        String notifyUrl = req.need("notify_url");
        byte[] page;
        try {
            HttpRequest.Builder get = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10));
            if (req.opt("cookie") != null) {
                get.header("Cookie", req.opt("cookie"));
            }
            HttpResponse<byte[]> response = http.send(get.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode());
            }
            page = response.body();
        } catch (IOException | IllegalArgumentException e) {
            System.out.println("[stand-in] page not captured: " + url + ": " + e);
            return Reply.json("webpage", false);
        }
        EvidenceFile file = server.storeFile(req.tokenApp(), user, "webpage", URI.create(url).getHost() + ".html",
                new TreeMap<>(req.params), page);
        String form = "file_id=" + file.id + (req.opt("extra_param") == null ? ""
                : "&extra_param=" + URLEncoder.encode(req.opt("extra_param"), StandardCharsets.UTF_8));
        try {
            int status = http.send(HttpRequest.newBuilder(URI.create(notifyUrl)).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
        } catch (IOException e) {
            throw new ApiError("10802", "网页存证通知失败: " + e.getMessage());
        }
        return Reply.json("webpage", true);
    }

    private Reply keep(Req req) {
        User user = req.user();
        EvidenceFile file = server.files.get(req.need("file_id"));
        if (file == null || !"webpage".equals(file.kind) || !user.id.equals(file.ownerId)) {
            throw new ApiError("10803", "网页存证文件不存在");
        }
        keptPages.add(file.id);
        return Reply.json("result", true);
    }

    private static String uploadKey(App app, String hash) {
        return app.key + " " + hash.toLowerCase();
    }

    private Reply upload(Req req) {
        App app = req.app();
        EvidenceFile file = uploads.computeIfAbsent(uploadKey(app, req.need("hash")),
                key -> server.newFile(app, null, "identification", req));
        return Reply.json("upload_length", server.append(file, req.needLong("index"), req.needContent()));
    }
}
