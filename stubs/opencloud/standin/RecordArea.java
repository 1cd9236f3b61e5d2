/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: hash records,
 * notary files, check reports, notary certificates and trademark notarisation. The documents it
 * answers are plain-text stand-ins stating facts computed from the stored records.
 */
package opencloud.standin;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class RecordArea {
    /** A trademark notarisation application: the parameters as received and the uploaded materials. */
    private record Application(String applyNo, String userId, String evidence, Map<String, String> params,
                               long createTime, List<Material> materials) {
    }

    private record Material(String type, String hash, byte[] content) {
    }

    private static final String[] ALGORITHMS = {"", "SHA-1", "MD5", "SHA-256"};
    private static final Set<String> SIGNING = Set.of("app_key", "sign", "sign_type");
    private static final String[] TRADEMARK_FIELDS = {"user_name", "user_card", "accept_name", "accept_code",
            "trademark_name", "trademark_type", "trademark_code", "video_url", "trademark_status"};
    private static final String SUBJECT = "公证对象";
    private final StandInServer server;
    /** Extract codes of notary certificates, by subject ("file:<id>" or "hash:<id>"). */
    private final Map<String, String> extractCodes = new HashMap<>();
    private final Map<String, Application> applications = new HashMap<>();

    RecordArea(StandInServer server) {
        this.server = server;
        server.route("POST", "notary/file/create.json", req -> notaryResult(server.newFile(req.app(), null, "notary", req)));
        server.route("POST", "notary/file/upload.json", this::notaryUpload);
        server.route("GET", "notary/file/length.json", req -> notaryResult(notaryFile(req)));
        server.route("POST", "notary/confirmation/create.json", req -> {
            EvidenceFile file = notaryFile(req);
            return Reply.json("file_id", file.id, "confirmation_status", file.complete ? 1 : 0);
        });
        server.route("POST", "account/filehash/create.json", req -> createHash(req, req.tokenApp(), req.user().id));
        server.route("POST", "filehash/create.json", req -> createHash(req, req.app(), null));
        server.route("GET", "account/filehash/exist.json", req -> Reply.json("hash_exist", !hashes(req).isEmpty()));
        server.route("GET", "filehash/exist.json", req -> Reply.json("hash_exist", !hashes(req).isEmpty()));
        server.route("POST", "filehash/query.json", this::queryHash);
        server.route("POST", "account/filehash/delete.json", this::deleteHash);
        server.route("POST", "file/checkfile.json", this::checkReport);
        server.route("GET", "account/confirm/download.json", this::confirmDocument);
        server.route("GET", "account/confirm/code.json", this::extractCode);
        server.route("POST", "usernotary/trademark/create.json", this::applyTrademark);
        server.route("POST", "usernotary/trademark/file/upload.json", this::trademarkUpload);
        server.route("GET", "usernotary/trademark/notarization/download.json", this::notarization);
    }

    /** The signing app's notary file named by file_id. */
    private EvidenceFile notaryFile(Req req) {
        App app = req.app();
        EvidenceFile file = server.files.get(req.need("file_id"));
        if (file == null || !"notary".equals(file.kind) || !app.key.equals(file.appKey)) {
            throw new ApiError("10400", "公证文件不存在");
        }
        return file;
    }

    private static Reply notaryResult(EvidenceFile file) {
        return Reply.json("file_id", file.id, "upload_length", file.content.size(), "file_status", file.complete ? 1 : 0);
    }

    /** The shared resumable rule; index -2 starts the content of an unfinished file again. */
    private Reply notaryUpload(Req req) {
        EvidenceFile file = notaryFile(req);
        long index = req.needLong("index");
        if (index == -2 && !file.complete) {
            file.content.reset();
            index = 0;
        }
        server.append(file, index, req.needContent());
        return notaryResult(file);
    }

    private Reply createHash(Req req, App app, String ownerId) {
        String hash = req.need("hash");
        long fileCreateTime = req.opt("file_create_time") == null ? 0 : req.needLong("file_create_time");
        HashRecord record = new HashRecord(server.nextId(), app.key, ownerId, req.need("name"), req.needLong("length"),
                hash, Digests.type(req.opt("type"), hash), fileCreateTime);
        server.hashes.put(record.id, record);
        return Reply.json("file_hash_id", record.id);
    }

    /** The hash records with the request's hash: the token user's on an account/ path, else the signing app's. */
    private List<HashRecord> hashes(Req req) {
        boolean account = req.path.startsWith("account/");
        String key = account ? req.user().id : req.app().key;
        String hash = req.need("hash");
        return server.hashes.values().stream()
                .filter(r -> r.hash.equalsIgnoreCase(hash) && key.equals(account ? r.ownerId : r.appKey))
                .sorted(Comparator.comparingLong(r -> Long.parseLong(r.id))).toList();
    }

    private Reply queryHash(Req req) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (HashRecord r : hashes(req)) {
            boolean stored = server.files.values().stream()
                    .anyMatch(f -> f.complete && f.appKey.equals(r.appKey) && f.hash.equalsIgnoreCase(r.hash));
            infos.add(Map.of("name", r.name, "length", r.length, "hash", r.hash, "file_create_time", r.fileCreateTime,
                    "type", r.type, "exist", stored, "alg", ALGORITHMS[(int) r.type], "create_time", r.createTime));
        }
        return Reply.json("fileHashInfos", infos);
    }

    private Reply deleteHash(Req req) {
        List<HashRecord> records = hashes(req);
        if (records.isEmpty()) {
            throw new ApiError("10401", "hash记录不存在");
        }
        records.forEach(r -> server.hashes.remove(r.id));
        return Reply.json("result", true);
    }

    /** Report on whether the posted content equals the app's evidence file holding file_code. */
    private Reply checkReport(Req req) {
        App app = req.app();
        String code = req.need("file_code");
        EvidenceFile file = server.files.values().stream()
                .filter(f -> code.equals(f.fileCode) && app.key.equals(f.appKey)).findFirst()
                .orElseThrow(() -> new ApiError("10402", "文件编号不存在"));
        byte[] content = req.needContent();
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("文件编号", code);
        describe(facts, file);
        facts.put("查验文件长度", content.length);
        facts.put("查验文件哈希", ALGORITHMS[file.hashType] + " " + Digests.hex(file.hashType, content));
        facts.put("查验结果", Arrays.equals(content, file.content.toByteArray()) ? "一致" : "不一致");
        facts.put("报告时间", Instant.now());
        return Reply.file("check_report_" + code + ".txt", document("文件查验报告", facts));
    }

    private static void describe(Map<String, Object> facts, EvidenceFile file) {
        facts.put("文件ID", file.id);
        facts.put("文件名", file.name);
        facts.put("文件长度", file.length);
        facts.put("哈希", ALGORITHMS[file.hashType] + " " + file.hash);
        facts.put("存证编号", file.evidenceNum);
        facts.put("存证时间", Instant.ofEpochMilli(file.completeTime));
    }

    /** The facts of the user's completed file (file_id) or hash record (file_hash_id) a notary certificate is about. */
    private Map<String, Object> subject(Req req) {
        User user = req.signedUser();
        Map<String, Object> facts = new LinkedHashMap<>();
        String fileId = req.opt("file_id");
        if (fileId != null) {
            facts.put(SUBJECT, "file:" + fileId);
            describe(facts, completedFile(fileId, user));
        } else {
            HashRecord record = server.hashes.get(req.need("file_hash_id"));
            if (record == null || !user.id.equals(record.ownerId)) {
                throw new ApiError("10401", "hash记录不存在");
            }
            facts.put(SUBJECT, "hash:" + record.id);
            facts.put("文件名", record.name);
            facts.put("文件长度", record.length);
            facts.put("哈希", ALGORITHMS[(int) record.type] + " " + record.hash);
            facts.put("文件创建时间", Instant.ofEpochMilli(record.fileCreateTime));
            facts.put("存证时间", Instant.ofEpochMilli(record.createTime));
        }
        facts.put("用户", user.realName == null ? user.id : user.id + " " + user.realName);
        return facts;
    }

    private EvidenceFile completedFile(String fileId, User user) {
        EvidenceFile file = server.files.get(fileId);
        if (file == null || !user.id.equals(file.ownerId) || !file.complete) {
            throw new ApiError("10403", "存证文件不存在或未上传完成");
        }
        return file;
    }

    private String extractCode(String subject) {
        return extractCodes.computeIfAbsent(subject, s -> server.randomHex(4).toUpperCase());
    }

    private Reply confirmDocument(Req req) {
        Map<String, Object> facts = subject(req);
        String subject = (String) facts.get(SUBJECT);
        facts.put("提取码", extractCode(subject));
        facts.put("出具时间", Instant.now());
        return Reply.file("confirm_" + subject.replace(':', '_') + ".txt", document("存证公证书", facts));
    }

    /** The subject's extract code; refresh=1 replaces it. */
    private Reply extractCode(Req req) {
        String subject = (String) subject(req).get(SUBJECT);
        if ("1".equals(req.opt("refresh"))) {
            extractCodes.remove(subject);
        }
        return Reply.json("extract_code", extractCode(subject));
    }

    /** A new application, or a change of the user's application named by apply_no (its materials stay). */
    private Reply applyTrademark(Req req) {
        User user = req.signedUser();
        for (String name : TRADEMARK_FIELDS) {
            req.need(name);
        }
        if ("0".equals(req.opt("user_type"))) {
            req.need("org_name");
            req.need("org_code");
        }
        EvidenceFile file = completedFile(req.need("file_id"), user);
        String applyNo = req.opt("apply_no");
        List<Material> materials = applyNo == null ? new ArrayList<>() : application(applyNo, user).materials;
        Map<String, String> params = new TreeMap<>(req.params);
        params.keySet().removeAll(SIGNING);
        Application application = new Application(applyNo == null ? "TM" + server.nextId() : applyNo, user.id,
                file.id + " " + file.name + ", " + ALGORITHMS[file.hashType] + " " + file.hash + ", " + file.evidenceNum,
                params, System.currentTimeMillis(), materials);
        applications.put(application.applyNo, application);
        return Reply.json("apply_no", application.applyNo);
    }

    private Application application(String applyNo, User user) {
        Application application = applications.get(applyNo);
        if (application == null || !application.userId.equals(user.id)) {
            throw new ApiError("10405", "商标公证申请不存在");
        }
        return application;
    }

    /** A material: the content must have the declared length and hash (algorithm by the hex length). */
    private Reply trademarkUpload(Req req) {
        User user = req.signedUser();
        Application application = application(req.need("apply_no"), user);
        byte[] content = req.needContent();
        String hash = req.need("hash");
        if (content.length != req.needLong("length")) {
            throw new ApiError("10406", "文件长度不一致");
        }
        if (!Digests.hex(Digests.type(null, hash), content).equalsIgnoreCase(hash)) {
            throw new ApiError("10407", "文件摘要不一致");
        }
        application.materials.add(new Material(req.need("type"), hash.toLowerCase(), content));
        return Reply.json("result", true);
    }

    /** A zip of the application document and each uploaded material. */
    private Reply notarization(Req req) throws IOException {
        User user = req.signedUser();
        Application application = application(req.need("apply_no"), user);
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("申请编号", application.applyNo);
        facts.put("申请用户", user.id);
        facts.put("申请时间", Instant.ofEpochMilli(application.createTime));
        facts.put("存证文件", application.evidence);
        facts.putAll(application.params);
        List<Material> materials = application.materials;
        for (int i = 0; i < materials.size(); i++) {
            facts.put("材料" + (i + 1), "类型 " + materials.get(i).type + ", 长度 " + materials.get(i).content.length
                    + ", " + materials.get(i).hash);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("application.txt", document("商标公证申请", facts));
        for (int i = 0; i < materials.size(); i++) {
            entries.put("materials/" + (i + 1) + "_type" + materials.get(i).type, materials.get(i).content);
        }
        return Reply.file("notarization_" + application.applyNo + ".zip", Reply.zip(entries));
    }

    private static byte[] document(String title, Map<String, Object> facts) {
        return Reply.document(title + "（仿真服务出具的替代文档）", facts);
    }
}
