/*
 * Stand-in for the evidence-preservation cloud service ("open cloud" API under /opencloud/api/),
 * which can't be had here. It checks the SDK's requests on its own (app key and signature, OAuth
 * tokens, parameters) and keeps all state in memory: apps, users, tokens, files, hash records and
 * an outbox of the messages and payments it would send. Each area adds its endpoints in a file of
 * its own. Start: StandInServer <port> <app key> <app secret>
 */
package opencloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {
    static final String BASE = "/opencloud/api/";
    /** The page addresses the SDK builds (OpenCloudUtil.populateViewUrl). */
    private static final String[] PAGES = {"account/certification.html", "account/hcertify",
            "account/apply_arbitration", "account/hpdf", "account/hcontract", "account/hreceipt",
            "account/contract/index.html", "usernotary/applynotary.html", "usernotary/applytrademark.html"};

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    public final Map<String, App> apps = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Token> tokens = new ConcurrentHashMap<>();
    public final Map<String, EvidenceFile> files = new ConcurrentHashMap<>();
    public final Map<String, HashRecord> hashes = new ConcurrentHashMap<>();
    /** Messages and payments the real service would send: kind, to, and the other fields. */
    public final List<Map<String, String>> outbox = Collections.synchronizedList(new ArrayList<>());
    final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StandInServer(int port, String appKey, String appSecret) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        apps.put(appKey, new App(appKey, appSecret));
        for (String page : PAGES) {
            route("GET", page, this::page);
        }
        new OauthArea(this);
        new AccountArea(this);
        new IdentityArea(this);
        new FileArea(this);
        new RecordArea(this);
        new StampArea(this);
        new ChainArea(this);
        new MessageArea(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: StandInServer <port> <app key> <app secret>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
        server.start();
        System.out.println("stand-in cloud service on http://localhost:" + server.port() + BASE);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Routes a path under /opencloud/api/; method is GET, POST or * for both. */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = path.startsWith(BASE) ? routes.getOrDefault(exchange.getRequestMethod() + " "
                    + path.substring(BASE.length()), routes.get("* " + path.substring(BASE.length()))) : null;
            if (handler == null) {
                throw new ApiError(404, "10404", "接口不存在");
            }
            Req req = new Req(this, exchange, path.substring(BASE.length()));
            synchronized (this) {
                reply = handler.handle(req);
            }
        } catch (ApiError e) {
            reply = Reply.error(e);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(new ApiError(500, "10500", String.valueOf(e)));
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A page address: app, sign and token checked, answered by a page naming it and its parameters. */
    private Reply page(Req req) {
        App app = req.app();
        User user = req.user();
        if (!user.apps.contains(app.key)) {
            throw new ApiError(403, "10005", "用户不属于该应用");
        }
        Map<String, String> facts = new LinkedHashMap<>();
        facts.put("page", req.path);
        facts.put("user_id", user.id);
        req.params.forEach((key, value) -> {
            if (!List.of("app_key", "sign", "sign_type", "access_token", "t").contains(key)) {
                facts.put(key, value);
            }
        });
        return Reply.page("stand-in page " + req.path, facts, null);
    }

    public String nextId() {
        return String.valueOf(sequence.incrementAndGet());
    }

    public String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    public String randomDigits(int digits) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            value.append(random.nextInt(10));
        }
        return value.toString();
    }

    public User newUser(App app) {
        User user = new User(nextId());
        user.apps.add(app.key);
        users.put(user.id, user);
        return user;
    }

    public Token issueToken(App app, User user, long expiresIn) {
        Token token = new Token(randomHex(16), user.id, app.key, expiresIn);
        tokens.put(token.value, token);
        return token;
    }

    /** Prints what the real service would send and keeps it for a test to read. */
    public void send(String kind, String to, Map<String, String> fields) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("kind", kind);
        message.put("to", to);
        message.putAll(fields);
        outbox.add(message);
        System.out.println("[stand-in outbox, not sent] " + message);
    }

    /** The newest outbox entry of that kind to that address, or null. */
    public Map<String, String> lastSent(String kind, String to) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                Map<String, String> message = outbox.get(i);
                if (kind.equals(message.get("kind")) && to.equals(message.get("to"))) {
                    return message;
                }
            }
        }
        return null;
    }

    /** A new evidence file from the request's name, length, hash and hash_type, kept in files. */
    public EvidenceFile newFile(App app, User owner, String kind, Req req) {
        EvidenceFile file = fileOf(app, owner, kind, req);
        files.put(file.id, file);
        return file;
    }

    /** An evidence file from the request's name, length, hash and hash_type, not kept in files. */
    public EvidenceFile fileOf(App app, User owner, String kind, Req req) {
        String hash = req.need("hash");
        return new EvidenceFile(nextId(), app.key, owner == null ? null : owner.id, kind, new TreeMap<>(req.params),
                req.need("name"), req.needLong("length"), hash, Digests.type(req.opt("hash_type"), hash));
    }

    /** A complete evidence file of content the service holds itself (SHA-256). */
    public EvidenceFile storeFile(App app, User owner, String kind, String name, Map<String, String> params,
                                  byte[] content) {
        EvidenceFile file = new EvidenceFile(nextId(), app.key, owner == null ? null : owner.id, kind, params,
                name, content.length, Digests.hex(3, content), 3);
        files.put(file.id, file);
        append(file, 0, content);
        return file;
    }

    /**
     * Appends content at index, which must be the stored length. When the declared length is
     * reached the digest must match; the file is then complete, with a file code and an evidence
     * number. A mismatch empties the file for a new upload. Returns the stored length.
     */
    public long append(EvidenceFile file, long index, byte[] data) {
        if (file.complete) {
            throw new ApiError("10210", "文件已上传完成");
        }
        if (index != file.content.size()) {
            throw new ApiError("10211", "上传位置错误，已上传长度为" + file.content.size());
        }
        if (index + data.length > file.length) {
            throw new ApiError("10212", "上传内容超出文件长度");
        }
        file.content.writeBytes(data);
        if (file.content.size() == file.length) {
            if (!Digests.hex(file.hashType, file.content.toByteArray()).equalsIgnoreCase(file.hash)) {
                file.content.reset();
                throw new ApiError("10213", "文件摘要不一致");
            }
            file.complete = true;
            file.completeTime = System.currentTimeMillis();
            file.fileCode = randomHex(8).toUpperCase();
            file.evidenceNum = "EV" + file.completeTime + file.id;
        }
        return file.content.size();
    }
}
