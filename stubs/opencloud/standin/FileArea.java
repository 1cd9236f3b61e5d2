/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: evidence file
 * endpoints, for a user's files (account/..., token) and the app's own files (signed): create,
 * resumable upload, info, query, download, delete, evidence number, page and voice evidence with
 * their content, receipts (plain-text stand-in documents) and the evidence zip.
 */
package opencloud.standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class FileArea {
    /** Creation parameters that come back in the info under the same key. */
    private static final List<String> ECHOED = List.of("id", "label", "comment", "url", "dest_ip", "src_ip",
            "tracert", "hosts", "caller", "called", "user_name", "data", "data_type");
    /** Numeric creation parameters that come back in the info (file_create_time as fileCreateTime). */
    private static final List<String> ECHOED_NUMBERS = List.of("file_create_time", "load_time", "start_time",
            "end_time", "time_length");

    private final StandInServer server;

    FileArea(StandInServer server) {
        this.server = server;
        server.route("POST", "account/file/create.json", req -> created(server.newFile(req.tokenApp(), req.user(), "file", req)));
        server.route("POST", "file/create.json", req -> created(server.newFile(req.app(), null, "file", req)));
        server.route("POST", "account/file/upload.json", this::upload);
        server.route("POST", "file/upload.json", this::upload);
        server.route("GET", "account/file/length.json", req -> Reply.json("upload_length", file(req).content.size()));
        server.route("GET", "file/length.json", req -> Reply.json("upload_length", file(req).content.size()));
        server.route("GET", "account/file/info.json", req -> Reply.json(info(file(req))));
        server.route("GET", "file/info.json", req -> Reply.json(info(file(req))));
        server.route("GET", "account/file/query.json", this::query);
        server.route("GET", "file/query.json", this::query);
        server.route("GET", "account/file/download.json", this::download);
        server.route("GET", "file/download.json", this::download);
        server.route("POST", "account/file/delete.json", this::delete);
        server.route("GET", "account/evidence_num.json", req -> Reply.json("evidence_num", completed(req).evidenceNum));
        server.route("POST", "account/file/webpage/create.json", req -> withContent(req, "webpage"));
        server.route("POST", "account/file/voice/create.json", req -> withContent(req, "voice"));
        server.route("GET", "account/receipt/download.json", this::receipt);
        server.route("GET", "account/file/download_evidence_zip.json", this::evidenceZip);
    }

    private static Reply created(EvidenceFile file) {
        return Reply.json("file_id", file.id);
    }

    /** The files the caller may reach: on an account/ path the token's user's, else the signing app's. */
    private Predicate<EvidenceFile> reachable(Req req) {
        if (req.path.startsWith("account/")) {
            String owner = req.user().id;
            return file -> owner.equals(file.ownerId);
        }
        String appKey = req.app().key;
        return file -> appKey.equals(file.appKey);
    }

    /** The file named by file_id: on an account/ path the token's user must own it, else the signing app. */
    EvidenceFile file(Req req) {
        Predicate<EvidenceFile> reachable = reachable(req);
        EvidenceFile file = server.files.get(req.need("file_id"));
        if (file == null || !reachable.test(file)) {
            throw new ApiError("10214", "文件不存在");
        }
        return file;
    }

    /** The file named by file_id, which must be completely uploaded. */
    private EvidenceFile completed(Req req) {
        EvidenceFile file = file(req);
        if (!file.complete) {
            throw new ApiError("10215", "文件未上传完成");
        }
        return file;
    }

    private Reply upload(Req req) {
        EvidenceFile file = file(req);
        return Reply.json("upload_length", server.append(file, req.needLong("index"), req.needContent()));
    }

    /** The file as FileInfo maps it, with the parameters it was created with. */
    private static Map<String, Object> info(EvidenceFile file) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("file_id", file.id);
        info.put("name", file.name);
        info.put("length", file.length);
        info.put("hash", file.hash);
        info.put("hash_type", file.hashType);
        info.put("file_type", file.kind);
        info.put("save_time", file.createTime);
        info.put("file_code", file.fileCode);
        for (String key : ECHOED) {
            info.put(key, file.params.get(key));
        }
        for (String key : ECHOED_NUMBERS) {
            String value = file.params.get(key);
            info.put(key.equals("file_create_time") ? "fileCreateTime" : key, value == null ? null : Long.valueOf(value));
        }
        String upload = file.params.get("is_upload_court");
        info.put("uploadHash", upload == null ? null : Boolean.valueOf(upload));
        String confirm = file.params.get("need_confirm");
        info.put("needConfirm", confirm == null ? null : "1".equals(confirm));
        info.values().removeIf(value -> value == null);
        return info;
    }

    /** The reachable files, paged newest first. */
    private Reply query(Req req) {
        List<Map<String, Object>> files = req.page(server.files.values().stream().filter(reachable(req)),
                (EvidenceFile file) -> Long.parseLong(file.id)).map(FileArea::info).toList();
        return Reply.json("files", files);
    }

    private Reply delete(Req req) {
        server.files.remove(file(req).id);
        return Reply.json("result", true);
    }

    private Reply download(Req req) {
        EvidenceFile file = completed(req);
        return Reply.file(file.name, file.content.toByteArray());
    }

    /** Page or voice evidence: the file created and its content stored in one request. */
    private Reply withContent(Req req, String kind) {
        User user = req.user();
        byte[] content = req.needContent();
        EvidenceFile file = server.newFile(req.tokenApp(), user, kind, req);
        try {
            server.append(file, 0, content);
        } catch (ApiError e) {
            if (!"10213".equals(e.code)) {
                throw e;
            }
        }
        return Reply.json("file_id", file.id, "upload_length", file.content.size(), "file_status", file.complete ? 1 : 0);
    }

    /** The receipt of the token user's completed file (file_id) or of the user's hash record (hash). */
    private Reply receipt(Req req) {
        if (req.opt("file_id") != null) {
            EvidenceFile file = completed(req);
            return Reply.file("receipt-" + file.id + ".txt", receipt(file));
        }
        String owner = req.user().id;
        String hash = req.need("hash");
        HashRecord record = server.hashes.values().stream()
                .filter(r -> owner.equals(r.ownerId) && r.hash.equalsIgnoreCase(hash)).findFirst()
                .orElseThrow(() -> new ApiError("10216", "hash记录不存在"));
        byte[] text = document("hash record", record.id, "name", record.name, "length", record.length, "hash",
                record.hash, "hash type", record.type, "file create time", Instant.ofEpochMilli(record.fileCreateTime),
                "saved", Instant.ofEpochMilli(record.createTime));
        return Reply.file("receipt-" + record.hash + ".txt", text);
    }

    private static byte[] receipt(EvidenceFile file) {
        return document("file id", file.id, "name", file.name, "length", file.length, "hash", file.hash,
                "hash type", file.hashType, "file code", file.fileCode, "evidence number", file.evidenceNum,
                "created", Instant.ofEpochMilli(file.createTime), "completed", Instant.ofEpochMilli(file.completeTime));
    }

    /** The plain-text stand-in receipt: a title, then one "fact: value" line each. */
    private static byte[] document(Object... factsAndValues) {
        Map<String, Object> facts = new LinkedHashMap<>();
        for (int i = 0; i < factsAndValues.length; i += 2) {
            facts.put((String) factsAndValues[i], factsAndValues[i + 1]);
        }
        return Reply.document("存证回执 (stand-in document)", facts);
    }

    /** A zip of the completed file and its receipt, its name URL-encoded. */
    private Reply evidenceZip(Req req) throws IOException {
        EvidenceFile file = completed(req);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(file.name, file.content.toByteArray());
        entries.put("receipt-" + file.id + ".txt", receipt(file));
        return Reply.file(URLEncoder.encode(file.name + ".zip", StandardCharsets.UTF_8), Reply.zip(entries));
    }
}
