/*
 * Runs the identity and enterprise checks of Account against the server: password change, phone
 * binding, personal, card, face and bank checks, transfer and amount confirmations, disabling and
 * activating users, offline info, and local refusals for blank input or expired tokens. Amount and
 * code confirmations need the values the server records when it sends a payment. payment() reads
 * those values back, so each confirmation must follow the call that triggered the payment. Some
 * tests also inspect the server's stored users directly.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.UserAuthResult;
import com.prirorex.domain.UserInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class AccountVerifyTest extends StandInFixture {
    /**
     * The checks accept CARD and BANK; the bad-input test changes only the final digit of each to
     * get refusals.
     */
    private static final String CARD = "110105199003071239";
    private static final String BANK = "6217000000000000004";

    /**
     * Builds the input for any check, with a fresh phone on every call and the bank number reused
     * as the account number; callers pass null for the fields a check does not need.
     */
    private static UserInfo person(String card, String bank) {
        UserInfo info = new UserInfo();
        info.setRealName("张三");
        info.setCard(card);
        info.setBank(bank);
        info.setPhone(newPhone());
        info.setAccountName("某某科技有限公司");
        info.setAccountNo(bank);
        info.setUserName("某某科技有限公司");
        return info;
    }

    /**
     * Returns the fields of the last payment the server sent to BANK, read for amount and
     * verify_code. Only the most recent payment is kept, so this is read right after the call that
     * caused it.
     */
    private static Map<String, String> payment() {
        return server.lastSent("payment", BANK);
    }

    @Test
    void changePasswordGivesTheNameAndKeepsOnlyAHash() {
        String userId = Account.registerAccount("pw-" + newPhone(), "李四");
        assertEquals("李四", Account.changePassword(userId, "s3cret-pass"));
        // Read straight from the server's user record to show that the plain password is not kept.
        String kept = server.users.get(userId).passwordHash;
        assertNotNull(kept);
        assertFalse(kept.contains("s3cret-pass"));
    }

    @Test
    void bindPhoneGivesTheUserAndRefusesAPhoneHeldByAnother() {
        AccessToken token = newUser();
        String phone = newPhone();
        assertEquals(token.getUserId(), Account.bindPhone(token, phone));
        assertEquals(token.getUserId(), Account.getUserIdByPhone(phone));
        // A phone already bound to one user is refused for another user with 10300.
        assertEquals("10300", assertThrows(ErrorResultException.class,
                () -> Account.bindPhone(newUser(), phone)).getErrorResult().getError());
    }

    @Test
    void personalChecksMarkTheUserVerified() {
        AccessToken token = newUser();
        assertFalse(Account.isVerifyPass(token));
        // The identity check uses only the card; the bank check below runs on a second user.
        assertTrue(Account.userVerify(token, person(CARD, null)));
        assertTrue(Account.isVerifyPass(token));
        AccessToken other = newUser();
        assertTrue(Account.userBankVerify(other, person(CARD, BANK)).isResult());
        assertTrue(Account.isVerifyPass(other));
    }

    @Test
    void cardChecks() {
        assertTrue(Account.userCardVerify(newUser(), person(CARD, null)));
        assertTrue(Account.userCardAuth(newUser(), person(CARD, null)).isResult());
    }

    @Test
    void faceVerifyPageMarksTheUserVerifiedAndRedirects() throws Exception {
        AccessToken token = newUser();
        // Getting the url does not verify the user by itself; only opening the page does.
        String url = Account.userFaceVerify(token, person(CARD, null), "http://localhost/face-done");
        assertFalse(Account.isVerifyPass(token));
        HttpResponse<String> page = open(url);
        // java.net.http clients do not follow redirects by default, so the 302 and its Location
        // header are seen directly.
        assertEquals(302, page.statusCode());
        assertEquals("http://localhost/face-done", page.headers().firstValue("Location").orElse(null));
        assertTrue(Account.isVerifyPass(token));
    }

    @Test
    void enterpriseTransferIsConfirmedWithTheMoneyAndCodePaid() {
        AccessToken token = newUser();
        UserInfo info = person(null, BANK);
        assertTrue(Account.enterpriseVerifyCode(token, info));
        assertTrue(Account.enterpriseBankVerifyCode(token, info).isResult());
        // The confirmation uses the exact amount and code the server sent with the transfer.
        info.setMoney(payment().get("amount"));
        info.setVerifyCode(payment().get("verify_code"));
        assertTrue(Account.enterpriseVerify(token, info));
    }

    @Test
    void certificationPagesAreAnswered() throws Exception {
        AccessToken token = newUser();
        String plain = open(Account.getCertificationUrl(token)).body();
        // Without a notify url the page has no notify_url at all; with one, the url is echoed
        // back, and the third argument also appears in the page.
        assertTrue(plain.contains("account/certification.html") && !plain.contains("notify_url"), plain);
        String notify = open(Account.getCertificationUrl(token, "http://localhost/notify")).body();
        assertTrue(notify.contains("http://localhost/notify"), notify);
        HttpResponse<String> extra = open(Account.getCertificationUrl(token, "http://localhost/notify", "order42"));
        assertEquals(200, extra.statusCode());
        assertTrue(extra.body().contains("order42"), extra.body());
    }

    @Test
    void chinapayAmountPaidConfirmsTheEnterprise() {
        AccessToken token = newUser();
        assertTrue(Account.enterpriseAuthInfo(token, person(null, BANK)).isResult());
        // The amount arrives as a string and is passed on as an Integer.
        assertTrue(Account.enterpriseAuthAmount(token, Integer.valueOf(payment().get("amount"))).isResult());
    }

    @Test
    void checkFaceComparesAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 all-black PNG encoded as Base64 is accepted as a face; the second value is
        // expected to give false with a message.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String face = Base64.getEncoder().encodeToString(png.toByteArray());
        assertTrue(Account.checkFace(newUser(), "张三", CARD, face).isResult());
        UserAuthResult notAnImage = Account.checkFace(newUser(), "张三", CARD, "bm90IGFuIGltYWdl");
        assertFalse(notAnImage.isResult());
        assertNotNull(notAnImage.getMsg());
    }

    @Test
    void molinkAmountAndCodePaidConfirmTheEnterprise() {
        AccessToken token = newUser();
        assertTrue(Account.molinkAuthInfo(token, person(CARD, BANK)).isResult());
        Map<String, String> paid = payment();
        assertTrue(Account.molinkAuthAmount(token, Integer.valueOf(paid.get("amount")), paid.get("verify_code")).isResult());
    }

    @Test
    void disabledUsersTokenIsRefusedUntilActivated() {
        AccessToken token = newUser();
        assertTrue(Account.disabledUser(token.getUserId()));
        // While the user is disabled, the token is refused with 10004. After activation the same
        // token works again, and the user is still unverified.
        assertEquals("10004", assertThrows(ErrorResultException.class,
                () -> Account.isVerifyPass(token)).getErrorResult().getError());
        assertTrue(Account.activeUser(token.getUserId()));
        assertFalse(Account.isVerifyPass(token));
        assertThrows(ErrorResultException.class, () -> Account.activeUser("no-such-user"));
    }

    @Test
    void offlineInfoIsSavedOnTheUser() {
        AccessToken token = newUser();
        assertTrue(Account.savePersonInfo(token, "张三", CARD));
        assertTrue(Account.saveEnterpriseInfo(token, "张三", CARD, "某某科技有限公司", "91110000MA00000000"));
        // Enterprise info is stored in the user's info map under underline.org_name.
        assertEquals("某某科技有限公司", server.users.get(token.getUserId()).info.get("underline.org_name"));
    }

    @Test
    void badIdNumberOrBankCardGivesFalseWithAMessage() {
        AccessToken token = newUser();
        // Each input differs from the accepted one only in its final digit.
        UserAuthResult badCard = Account.userBankVerify(token, person("110105199003071230", BANK));
        UserAuthResult badBank = Account.userBankVerify(token, person(CARD, "6217000000000000005"));
        assertFalse(badCard.isResult() || badBank.isResult());
        assertNotNull(badCard.getMsg());
        assertNotNull(badBank.getMsg());
        // Failed checks must leave the user unverified.
        assertFalse(Account.isVerifyPass(token));
    }

    @Test
    void wrongAmountOrCodeGivesFalse() {
        AccessToken token = newUser();
        UserInfo info = person(null, BANK);
        Account.enterpriseVerifyCode(token, info);
        String money = payment().get("amount");
        // Appending a digit gives a different amount (12 becomes 121) while the code stays
        // correct.
        info.setMoney(money + "1");
        info.setVerifyCode(payment().get("verify_code"));
        assertFalse(Account.enterpriseVerify(token, info));
        info.setMoney(money);
        // The correct amount with a wrong code is also refused.
        info.setVerifyCode("x");
        assertFalse(Account.enterpriseVerify(token, info));
        Account.enterpriseAuthInfo(token, info);
        int amount = Integer.parseInt(payment().get("amount"));
        // One more than the amount paid is refused.
        assertFalse(Account.enterpriseAuthAmount(token, amount + 1).isResult());
    }

    @Test
    void blankOfflineInfoThrowsBeforeAnyRequest() {
        AccessToken unknown = new AccessToken();
        unknown.setAccessToken("never-issued");
        // The lifetime keeps the token unexpired, so the blank-parameter check throws rather than
        // the expiry check.
        unknown.setExpiresIn(7200);
        // The stand-in would refuse this token with 10003; a local refusal has no code.
        assertNull(assertThrows(ErrorResultException.class,
                () -> Account.savePersonInfo(unknown, " ", CARD)).getErrorResult().getError());
        assertEquals("参数缺失", assertThrows(ErrorResultException.class,
                () -> Account.saveEnterpriseInfo(unknown, "张三", CARD, "某某", "")).getErrorResult().getErrorCode());
    }

    @Test
    void expiredTokenIsRefusedBeforeAnyRequest() {
        AccessToken expired = expiredToken();
        assertThrows(AccessTokenExpiredException.class, () -> Account.userVerify(expired, person(CARD, null)));
        assertThrows(AccessTokenExpiredException.class, () -> Account.isVerifyPass(expired));
        assertThrows(AccessTokenExpiredException.class, () -> Account.getCertificationUrl(expired));
        assertThrows(AccessTokenExpiredException.class, () -> Account.molinkAuthAmount(expired, 1, "1"));
        // Blank info with an expired token still gives the expiry exception, so expiry is checked
        // before the parameters.
        assertThrows(AccessTokenExpiredException.class, () -> Account.savePersonInfo(expired, "", ""));
    }
}
