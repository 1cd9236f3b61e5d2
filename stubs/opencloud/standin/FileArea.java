/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: evidence file
 * endpoints, for a user's files (account/..., token) and the app's own files (signed).
 */
package opencloud.standin;

final class FileArea {
    private final StandInServer server;

    FileArea(StandInServer server) {
        this.server = server;
        server.route("POST", "account/file/create.json", req -> created(server.newFile(tokenApp(req), req.user(), "file", req)));
        server.route("POST", "file/create.json", req -> created(server.newFile(req.app(), null, "file", req)));
        server.route("POST", "account/file/upload.json", this::upload);
        server.route("POST", "file/upload.json", this::upload);
        server.route("GET", "account/file/length.json", req -> Reply.json("upload_length", file(req).content.size()));
        server.route("GET", "file/length.json", req -> Reply.json("upload_length", file(req).content.size()));
    }

    private App tokenApp(Req req) {
        return server.apps.get(req.token().appKey);
    }

    private static Reply created(EvidenceFile file) {
        return Reply.json("file_id", file.id);
    }

    /** The file named by file_id: on an account/ path the token's user must own it, else the signing app. */
    EvidenceFile file(Req req) {
        boolean account = req.path.startsWith("account/");
        String owner = account ? req.user().id : null;
        String appKey = account ? null : req.app().key;
        EvidenceFile file = server.files.get(req.need("file_id"));
        if (file == null || (account ? !owner.equals(file.ownerId) : !appKey.equals(file.appKey))) {
            throw new ApiError("10214", "文件不存在");
        }
        return file;
    }

    private Reply upload(Req req) {
        EvidenceFile file = file(req);
        return Reply.json("upload_length", server.append(file, req.needLong("index"), req.needContent()));
    }
}
