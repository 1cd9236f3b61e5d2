/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: accounts by phone,
 * email or the app's own id (out_id).
 */
package opencloud.standin;

/**
 * Registers four account routes at construction. Each handler resolves the signing app, then looks
 * users up in the server's shared user map by phone, else email, else out_id, and answers JSON or
 * throws ApiError.
 */
final class AccountArea {
    private final StandInServer server;

    AccountArea(StandInServer server) {
        this.server = server;
        server.route("GET", "account/exist.json", this::exist);
        server.route("POST", "account/create.json", this::create);
        server.route("GET", "account/get_key.json", this::getKey);
        server.route("POST", "account/register.json", this::register);
    }

    /** The user of the phone, email or out_id given (exactly one is looked at), or null. */
    private User find(Req req) {
        String phone = req.opt("phone");
        String email = req.opt("email");
        String outId = req.opt("out_id");
        if (phone == null && email == null && outId == null) {
            throw ApiError.missing();
        }
        return server.users.values().stream().filter(u -> phone != null ? phone.equals(u.phone)
                : email != null ? email.equals(u.email) : outId.equals(u.outId)).findFirst().orElse(null);
    }

    private Reply exist(Req req) {
        App app = req.app();
        User user = find(req);
        return Reply.json("account_exist", user != null, "account_permission", user != null && user.apps.contains(app.key));
    }

    private Reply create(Req req) {
        App app = req.app();
        if (find(req) != null) {
            throw new ApiError("10100", "账号已存在");
        }
        String phone = req.opt("phone") == null ? null : req.needPhone("phone");
        User user = server.newUser(app);
        user.phone = phone;
        user.email = req.opt("email");
        user.outId = req.opt("out_id");
        return Reply.json("user_id", user.id);
    }

    private Reply getKey(Req req) {
        App app = req.app();
        User user = find(req);
        if (user == null || !user.apps.contains(app.key)) {
            throw new ApiError("10104", "用户不存在");
        }
        return Reply.json("user_id", user.id);
    }

    private Reply register(Req req) {
        App app = req.app();
        String outId = req.need("out_id");
        String name = req.need("user_name");
        if (find(req) != null) {
            throw new ApiError("10100", "账号已存在");
        }
        User user = server.newUser(app);
        user.outId = outId;
        user.name = name;
        return Reply.json("user_id", user.id);
    }
}
