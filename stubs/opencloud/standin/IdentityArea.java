/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: account checks: password, phone, identity and enterprise checks, face, payments, user management, offline info.
 * The identity checks follow Checks; the bank payments of the enterprise checks are not made but
 * printed and kept in the outbox, and the amount (and code) sent back must match them.
 */
package opencloud.standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

final class IdentityArea {
    /** A payment made to an account, waiting for its amount (and code, when one was sent) back. */
    private record Payment(String accountNo, BigDecimal amount, String code) {
    }

    /** A face verification page handed out: whose, for which identity, and where it leads after. */
    private record FacePage(String userId, String realName, String card, String url) {
    }

    private final StandInServer server;
    /** Pending payments by kind and user id. */
    private final Map<String, Payment> payments = new HashMap<>();
    /** Face verification pages by ticket; each opens once. */
    private final Map<String, FacePage> facePages = new HashMap<>();

    IdentityArea(StandInServer server) {
        this.server = server;
        server.route("POST", "account/change_password.json", this::changePassword);
        server.route("POST", "account/bind_phone.json", this::bindPhone);
        server.route("POST", "account/verify.json", req -> personal(req, false));
        server.route("GET", "account/verify.json", req -> Reply.json("verify", req.user().verified));
        server.route("POST", "account/card_verify.json", req -> personal(req, false));
        server.route("POST", "account/check_face.json", req -> personal(req, true));
        server.route("POST", "account/face_verify.json", this::faceVerify);
        server.route("GET", "account/face_verify.html", this::facePage);
        server.route("POST", "account/enterprise_verify_code.json",
                req -> pay(req, "verify_info", "enterprise", "account_name", 2, true));
        server.route("POST", "account/enterprise_verify.json", req -> settle(req, "enterprise", "money", "account_no"));
        server.route("POST", "account/auth/enterprise/chinapay.json",
                req -> pay(req, "verify", "chinapay", "user_name", 0, false));
        server.route("POST", "account/auth/enterprise/chinapayamount.json", req -> settle(req, "chinapay", "amount", null));
        server.route("POST", "account/auth/enterprise/molinkinfo.json",
                req -> pay(req, "verify", "molink", "user_name", 0, true));
        server.route("POST", "account/auth/enterprise/molinkamount.json", req -> settle(req, "molink", "amount", null));
        server.route("POST", "account/user_manager.json", this::userManager);
        server.route("POST", "account/auth/underline.json", this::underline);
    }

    private static Reply verdict(String key, boolean passed, int statecode, String message) {
        return Reply.json(key, passed, "verify_msg", message, "verify_statecode", statecode);
    }

    /** The first identity rule that a given value breaks, as a failed verdict; null when all hold. */
    private static Reply fault(String key, String card, String bank, String phone, String faceImg) {
        if (card != null && !Checks.idCard(card)) {
            return verdict(key, false, 10310, "身份证号码校验失败");
        }
        if (bank != null && !Checks.bankCard(bank)) {
            return verdict(key, false, 10311, "银行卡号校验失败");
        }
        if (phone != null && !Checks.phone(phone)) {
            return verdict(key, false, 10312, "手机号格式错误");
        }
        if (faceImg != null && !Checks.image(faceImg)) {
            return verdict(key, false, 10313, "人脸照片无法识别");
        }
        return null;
    }

    private static void markVerified(User user, String realName, String card) {
        user.verified = true;
        user.realName = realName;
        user.card = card;
    }

    private Reply changePassword(Req req) {
        User user = req.appUser();
        String salt = server.randomHex(16);
        user.passwordHash = salt + ":" + Digests.hex("SHA-256",
                (salt + req.need("password")).getBytes(StandardCharsets.UTF_8));
        return Reply.json("name", Stream.of(user.name, user.realName, user.phone, user.email, user.outId)
                .filter(Objects::nonNull).findFirst().orElse(user.id));
    }

    private Reply bindPhone(Req req) {
        User user = req.user();
        String phone = req.needPhone("phone");
        if (server.users.values().stream().anyMatch(other -> other != user && phone.equals(other.phone))) {
            throw new ApiError("10300", "手机号已被其他用户绑定");
        }
        user.phone = phone;
        return Reply.json("user_id", user.id);
    }

    /** Name and ID card, with the bank card and phone when given (and the face image when asked). */
    private Reply personal(Req req, boolean face) {
        User user = req.signedUser();
        String realName = req.need("real_name");
        String card = req.need("card");
        Reply fault = fault("verify", card, req.opt("bank"), req.opt("phone"), face ? req.need("face_img") : null);
        if (fault != null) {
            return fault;
        }
        markVerified(user, realName, card);
        return verdict("verify", true, 0, "认证通过");
    }

    private Reply faceVerify(Req req) {
        User user = req.signedUser();
        String realName = req.need("real_name");
        String card = req.need("card");
        String url = req.need("url");
        Reply fault = fault("verify", card, null, null, null);
        if (fault != null) {
            return fault;
        }
        String ticket = server.randomHex(16);
        facePages.put(ticket, new FacePage(user.id, realName, card, url));
        return Reply.json("verify_url", "http://localhost:" + server.port() + StandInServer.BASE
                + "account/face_verify.html?ticket=" + ticket);
    }

    /** Opening the face page stands for a face that matched: the user is verified and sent on. */
    private Reply facePage(Req req) {
        FacePage page = facePages.remove(req.need("ticket"));
        if (page == null) {
            throw new ApiError("10301", "人脸识别链接无效或已使用");
        }
        markVerified(server.users.get(page.userId()), page.realName(), page.card());
        return Reply.redirect(page.url());
    }

    /**
     * Pays a random amount (in cents when scale is 2, else whole yuan up to 9), with a 6-digit code
     * when asked, to account_no: printed and kept in the outbox; the user's earlier one of this kind
     * is replaced.
     */
    private Reply pay(Req req, String key, String kind, String nameParam, int scale, boolean withCode) {
        User user = req.signedUser();
        req.need(nameParam);
        String accountNo = req.need("account_no");
        Reply fault = fault(key, req.opt("card"), accountNo, null, null);
        if (fault != null) {
            return fault;
        }
        BigDecimal amount = BigDecimal.valueOf(1 + server.random.nextInt(scale == 0 ? 9 : 99), scale);
        String code = withCode ? server.randomDigits(6) : null;
        payments.put(kind + " " + user.id, new Payment(accountNo, amount, code));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("amount", amount.toPlainString());
        if (code != null) {
            fields.put("verify_code", code);
        }
        server.send("payment", accountNo, fields);
        return verdict(key, true, 0, "已打款，请回填到账金额");
    }

    /** The amount (and code) sent back must match the pending payment; then the user is enterprise verified. */
    private Reply settle(Req req, String kind, String amountParam, String accountParam) {
        User user = req.signedUser();
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.need(amountParam));
        } catch (NumberFormatException e) {
            throw new ApiError("10008", "参数格式错误: " + amountParam);
        }
        Payment payment = payments.get(kind + " " + user.id);
        if (payment == null || accountParam != null && !payment.accountNo().equals(req.need(accountParam))) {
            return verdict("verify", false, 10314, "没有向该账户的打款");
        }
        if (amount.compareTo(payment.amount()) != 0) {
            return verdict("verify", false, 10315, "打款金额不符");
        }
        if (payment.code() != null && !payment.code().equals(req.opt("verify_code"))) {
            return verdict("verify", false, 10316, "验证码不符");
        }
        payments.remove(kind + " " + user.id);
        user.enterpriseVerified = true;
        return verdict("verify", true, 0, "认证通过");
    }

    private Reply userManager(Req req) {
        User user = req.appUser();
        String type = req.need("type");
        if (!type.matches("[01]")) {
            throw new ApiError("10008", "参数格式错误: type");
        }
        user.active = "1".equals(type);
        return Reply.json("user_id", user.id);
    }

    /** Identity info checked offline, kept on the user: the person, and the organisation when given. */
    private Reply underline(Req req) {
        User user = req.signedUser();
        req.need("user_name");
        Reply fault = fault("verify", req.need("card"), null, null, null);
        if (fault != null) {
            return fault;
        }
        for (String key : List.of("user_name", "card", "org_name", "org_code")) {
            if (req.opt(key) != null) {
                user.info.put("underline." + key, req.opt(key));
            }
        }
        return verdict("verify", true, 0, "已保存");
    }
}
