/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: stamps (drawn with
 * java.awt, or the signature image given), certificates (plain-text documents standing in for the
 * CA), contract accounts, stamp placements on files and contracts, and contracts with their content
 * and sign details.
 */
package opencloud.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

final class StampArea {
    /** Stamp colours by the color parameter: 0 red, 1 blue, 2 black. */
    private static final Color[] COLORS = {new Color(0xD0, 0x10, 0x10), new Color(0x10, 0x40, 0xC0), Color.BLACK};
    private static final String[] PLACEMENT_KEYS = {"user_id", "x", "y", "page", "width", "height"};

    private final StandInServer server;
    /** Each user's stamp image: drawn (PNG) or the signature image given. */
    private final Map<String, byte[]> stamps = new HashMap<>();
    /** Users holding a certificate. */
    private final Set<String> certified = new HashSet<>();
    /** Placements made on the app's evidence files, by file id. */
    private final Map<String, List<Map<String, Object>>> filePlacements = new HashMap<>();
    private final Map<String, Contract> contracts = new HashMap<>();

    /** A contract: its content (not one of the server's evidence files), status, placements and signers. */
    private static final class Contract {
        final EvidenceFile file;
        final List<Map<String, Object>> placements = new ArrayList<>();
        final Map<String, Map<String, Object>> signs = new LinkedHashMap<>();
        int status;
        boolean archived;

        Contract(EvidenceFile file) {
            this.file = file;
        }
    }

    StampArea(StandInServer server) {
        this.server = server;
        server.route("POST", "account/stamp.json", this::createStamp);
        server.route("GET", "account/stamp.json", req -> Reply.json("stamp", stamps.containsKey(req.user().id)));
        server.route("GET", "account/stamp/download.json", this::downloadStamp);
        server.route("POST", "account/cert/itrus.json", req -> Reply.json("cert_install", issueCert(req.user())));
        server.route("POST", "account/cert/prirorex.json", req -> Reply.json("cert_install", issueCert(req.user())));
        server.route("GET", "account/cert/itrus.json", req -> Reply.json("cert", certified.contains(req.user().id)));
        server.route("GET", "account/cert/status.json",
                req -> Reply.json("cert_status", certified.contains(req.user().id) ? "issued" : "none"));
        server.route("GET", "cert/itrus.json", this::certificate);
        server.route("POST", "contract/account.json", this::contractAccount);
        server.route("POST", "file/stamp.json", this::stampFile);
        server.route("POST", "contract/stamp.json", req -> stampContract(req, 1));
        server.route("POST", "contract/private/stamp.json", req -> stampContract(req, 2));
        server.route("POST", "contract/create.json", req -> Reply.json("contract_id", newContract(req.app(), null, req).file.id));
        server.route("POST", "contract/upload.json", req -> Reply.json("upload_length",
                server.append(contract(req).file, req.needLong("index"), req.needContent())));
        server.route("GET", "contract/length.json", req -> Reply.json("upload_length", contract(req).file.content.size()));
        server.route("GET", "contract/download.json", req -> download(contract(req)));
        server.route("POST", "account/contract/upload.json", this::uploadUserContract);
        server.route("POST", "account/contract/pigeonhole.json", this::pigeonhole);
        server.route("GET", "account/contract/details.json", req -> {
            Contract contract = contract(req);
            return Reply.json("contract_status", contract.status, "sign_details", new ArrayList<>(contract.signs.values()));
        });
        server.route("GET", "account/contract/download.json", this::downloadUserContract);
    }

    private static String displayName(User user) {
        return Stream.of(user.realName, user.name, user.phone, user.id).filter(Objects::nonNull).findFirst().orElseThrow();
    }

    private Reply createStamp(Req req) throws IOException {
        User user = req.user();
        String card = req.opt("card");
        if (card != null && !"1".equals(req.opt("ignore_card")) && !Checks.idCard(card)) {
            throw new ApiError("10602", "证件号码错误");
        }
        stamps.put(user.id, stamp(req, Objects.requireNonNullElse(req.opt("real_name"), displayName(user))));
        return Reply.json("stamp", true);
    }

    /** The signature image given (stamp, base64), else a drawn PNG: a ring and the name in the colour. */
    private static byte[] stamp(Req req, String name) throws IOException {
        String given = req.opt("stamp");
        if (given != null) {
            if (!Checks.image(given)) {
                throw new ApiError("10601", "签章图片无效");
            }
            return Base64.getMimeDecoder().decode(given);
        }
        long color = req.opt("color") == null ? 0 : req.needLong("color");
        if (color < 0 || color >= COLORS.length) {
            throw new ApiError("10600", "云章颜色无效");
        }
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(COLORS[(int) color]);
        g.setStroke(new BasicStroke(10));
        g.drawOval(10, 10, 220, 220);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 36));
        FontMetrics metrics = g.getFontMetrics();
        g.setFont(g.getFont().deriveFont(Math.min(36f, 36f * 170 / Math.max(1, metrics.stringWidth(name)))));
        metrics = g.getFontMetrics();
        g.drawString(name, 120 - metrics.stringWidth(name) / 2, 120 + (metrics.getAscent() - metrics.getDescent()) / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private Reply downloadStamp(Req req) {
        User user = req.user();
        byte[] stamp = stamps.get(user.id);
        if (stamp == null) {
            throw new ApiError("10603", "用户没有云章");
        }
        return Reply.file("stamp_" + user.id + ".png", stamp);
    }

    /** Issues the user's certificate; only a verified user gets one. */
    private boolean issueCert(User user) {
        if (!user.verified) {
            throw new ApiError("10604", "用户未实名认证");
        }
        // In this stub, issuing or installing a certificate only adds the user id to certified,
        // and no certificate is created. This one set is all that the cert status routes and each
        // sign_check_mark read.
        certified.add(user.id);
        return true;
    }

    /** The CA's certificate for the subject, as a plain-text stand-in document. */
    private Reply certificate(Req req) {
        App app = req.app();
        String realName = req.need("real_name");
        String card = req.need("card");
        String secret = req.need("secret");
        if (!Checks.idCard(card)) {
            throw new ApiError("10602", "证件号码错误");
        }
        String serial = server.randomHex(8).toUpperCase();
        Instant issued = Instant.now();
        // This certificate is a plain-text document that the stub writes itself, not one issued by
        // a certificate authority as it would be for the real service; the document's first line
        // says so.
        String document = """
                Stand-in certificate (the certificate authority can't be had here)
                serial: %s
                subject: %s
                id card: %s
                requested by app: %s
                not before: %s
                not after: %s
                key protected by the secret, SHA-256 of the secret: %s
                """.formatted(serial, realName, card, app.key, issued, issued.plus(Duration.ofDays(365)),
                Digests.hex(3, secret.getBytes(StandardCharsets.UTF_8)));
        return Reply.file("cert_" + serial + ".txt", document.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The user for out_id (found or created); identity checked unless ignore_card or auth_type -1
     * (2 simple: name and ID card; 0 full: also bank card and phone; 1 enterprise: not checked);
     * the stamp given or drawn; the certificate issued when the user is verified.
     */
    private Reply contractAccount(Req req) throws IOException {
        App app = req.app();
        String outId = req.need("out_id");
        long authType = req.needLong("auth_type");
        if (authType < -1 || authType > 2) {
            throw new ApiError("10008", "参数格式错误: auth_type");
        }
        User user = server.users.values().stream().filter(u -> outId.equals(u.outId) && u.apps.contains(app.key))
                .findFirst().orElseGet(() -> {
                    User created = server.newUser(app);
                    created.outId = outId;
                    return created;
                });
        String name = req.opt("real_name");
        String card = req.opt("card");
        if (user.name == null) {
            user.name = name;
        }
        int state = -1;
        String message;
        if (authType == 1) {
            message = "企业账户，未校验证件";
        } else if (authType == -1 || "1".equals(req.opt("ignore_card"))) {
            message = "未校验证件";
        } else if (name == null || !Checks.idCard(card)) {
            state = 1;
            message = "姓名或身份证号校验未通过";
        } else if (authType == 0 && !(Checks.bankCard(req.opt("bank")) && Checks.phone(req.opt("phone")))) {
            state = 2;
            message = "银行卡或预留手机号校验未通过";
        } else {
            state = 0;
            message = authType == 0 ? "姓名、身份证号、银行卡、手机号校验通过" : "姓名、身份证号校验通过";
            user.verified = true;
            user.realName = name;
            user.card = card;
        }
        stamps.put(user.id, stamp(req, Objects.requireNonNullElse(name, displayName(user))));
        return Reply.json("user_id", user.id, "verify", state == 0, "verify_msg", message, "verify_statecode", state,
                "stamp", true, "cert_install", user.verified && issueCert(user));
    }

    /** The placements of param ("userId,x,y,page,width,height|..."): each user of the app, owning a stamp. */
    private List<Map<String, Object>> placements(Req req, String appKey) {
        List<Map<String, Object>> placements = new ArrayList<>();
        for (String entry : req.need("param").split("\\|")) {
            if (!entry.matches("[^,]+(,\\d{1,9}){5}")) {
                throw new ApiError("10605", "盖章参数格式错误: " + entry);
            }
            String[] fields = entry.split(",");
            User user = server.users.get(fields[0]);
            if (user == null || !user.apps.contains(appKey)) {
                throw new ApiError("10104", "用户不存在");
            }
            if (!stamps.containsKey(user.id)) {
                throw new ApiError("10603", "用户没有云章");
            }
            Map<String, Object> placement = new LinkedHashMap<>();
            placement.put("user_id", user.id);
            for (int i = 1; i < fields.length; i++) {
                placement.put(PLACEMENT_KEYS[i], Integer.parseInt(fields[i]));
            }
            placements.add(placement);
        }
        return placements;
    }

    private Reply stampFile(Req req) {
        App app = req.app();
        EvidenceFile file = server.files.get(req.need("file_id"));
        if (file == null || !app.key.equals(file.appKey)) {
            throw new ApiError("10214", "文件不存在");
        }
        List<Map<String, Object>> placed = filePlacements.computeIfAbsent(file.id, id -> new ArrayList<>());
        placed.addAll(placements(req, app.key));
        return Reply.json("stamps", placed);
    }

    /** Placements on a contract, which takes the status and a sign detail per user (type 1 public, 2 private). */
    private Reply stampContract(Req req, int type) {
        Contract contract = contract(req);
        int status = (int) req.needLong("status");
        if (contract.archived) {
            throw new ApiError("10608", "合同已归档");
        }
        List<Map<String, Object>> placed = placements(req, contract.file.appKey);
        contract.status = status;
        contract.placements.addAll(placed);
        for (Map<String, Object> placement : placed) {
            User user = server.users.get((String) placement.get("user_id"));
            Map<String, Object> sign = new LinkedHashMap<>();
            sign.put("type", type);
            sign.put("user_id", user.id);
            sign.put("user_name", displayName(user));
            sign.put("start_time", contract.file.createTime);
            sign.put("sign_time", System.currentTimeMillis());
            sign.put("status", 1);
            sign.put("sign_check_mark", certified.contains(user.id) ? 1 : 0);
            contract.signs.put(user.id, sign);
        }
        if ("true".equals(req.opt("is_upload_court"))) {
            // Here the court upload is only printed and kept in the server's outbox with the file
            // hash and status. The real service would send it.
            server.send("court_upload", contract.file.id, Map.of("hash", contract.file.hash, "status", String.valueOf(status)));
        }
        return Reply.json("stamps", contract.placements);
    }

    /** A contract of the app from the request's name, length, hash and hash_type. */
    private Contract newContract(App app, User owner, Req req) {
        EvidenceFile file = server.fileOf(app, owner, "contract", req);
        Contract contract = new Contract(file);
        contracts.put(file.id, contract);
        return contract;
    }

    /** The contract named by contract_id, of the signing app. */
    private Contract contract(Req req) {
        App app = req.app();
        Contract contract = contracts.get(req.need("contract_id"));
        if (contract == null || !contract.file.appKey.equals(app.key)) {
            throw new ApiError("10606", "合同不存在");
        }
        return contract;
    }

    private static EvidenceFile complete(Contract contract) {
        if (!contract.file.complete) {
            throw new ApiError("10607", "合同未上传完成");
        }
        return contract.file;
    }

    private static Reply download(Contract contract) {
        EvidenceFile file = complete(contract);
        return Reply.file(file.name, file.content.toByteArray());
    }

    /** A user's contract with its whole content in one request. */
    private Reply uploadUserContract(Req req) {
        User user = req.signedUser();
        byte[] content = req.needContent();
        Contract contract = newContract(req.namedApp(), user, req);
        try {
            server.append(contract.file, 0, content);
            complete(contract);
        } catch (ApiError e) {
            contracts.remove(contract.file.id);
            throw e;
        }
        return Reply.json("contract_id", contract.file.id);
    }

    private Reply pigeonhole(Req req) {
        Contract contract = contract(req);
        complete(contract);
        contract.archived = true;
        return Reply.json("result", true);
    }

    /** The contract, for its owner or one of its signers. */
    private Reply downloadUserContract(Req req) {
        User user = req.signedUser();
        Contract contract = contract(req);
        if (!user.id.equals(contract.file.ownerId) && !contract.signs.containsKey(user.id)) {
            throw new ApiError("10606", "合同不存在");
        }
        return download(contract);
    }
}
