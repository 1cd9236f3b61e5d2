/*
 * Tests Stamp and the account-creating calls of Account. The stamp tests check a stamp drawn in
 * colour and a stamp made from a given image; the certificate tests check status and issue for
 * verified and unverified users and the platform certificate file. The account tests check the
 * flags and results of personal and enterprise account creation. download captures what a call
 * hands to its InputStreamCallBack, error returns an ErrorResultException's code, person builds a
 * UserInfo, and signer makes a verified personal account whose user id tests turn into a token.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.AccountInfo;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.domain.UserInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StampTest extends StandInFixture {
    /**
     * Used throughout as a card number that is accepted; a different number under the same name is
     * refused with 10602 in the platform-certificate test.
     */
    static final String CARD = "11010519491231002X";
    /** A 1x1 PNG, the caller's own signature image. */
    static final String SIGNATURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Name, content range and full content of one file handed to a callback.
     */
    record Download(String name, String range, byte[] content) {
    }

    static Download download(Consumer<InputStreamCallBack> call) {
        // A one-element array lets the lambda store its result, since a local captured by a lambda
        // must be effectively final. If the call never invokes the callback, null is returned; if
        // it invokes it twice, the last file wins.
        Download[] got = new Download[1];
        call.accept(s -> got[0] = new Download(s.getName(), s.getContentRange(), s.getInputStream().readAllBytes()));
        return got[0];
    }

    static String error(Executable call) {
        // Fails the test unless the call throws ErrorResultException, and gives the error code
        // from its ErrorResult, e.g. "10604".
        return assertThrows(ErrorResultException.class, call).getErrorResult().getError();
    }

    static UserInfo person(String name, String card) {
        UserInfo info = new UserInfo();
        info.setRealName(name);
        info.setCard(card);
        return info;
    }

    /** A new verified user with a stamp and a certificate (simple contract-account flow). */
    static AccountInfo signer() {
        // Each call gets its own out id from a new phone, so repeated calls make separate
        // accounts.
        return Account.createPersonalAccount("out-" + newPhone(), null, person("张三", CARD), true);
    }

    /** The colour at the top of the downloaded stamp's ring. */
    private static Color ring(AccessToken token) throws IOException {
        Download png = download(cb -> Stamp.downloadStamp(token, cb));
        // The range must cover the whole file; a 500-byte PNG must report "bytes 0-499/500".
        assertEquals("bytes 0-" + (png.content.length - 1) + "/" + png.content.length, png.range);
        assertTrue(png.name.endsWith(".png"), png.name);
        // Reads the pixel at x 120, y 10; an image narrower than 121 or shorter than 11 pixels
        // makes getRGB throw.
        return new Color(ImageIO.read(new ByteArrayInputStream(png.content)).getRGB(120, 10));
    }

    @Test
    void stampIsDrawnInItsColourOrIsTheSignatureGiven() throws IOException {
        AccessToken token = newUser();
        assertFalse(Stamp.exist(token));
        // A new user has no stamp until create is called; create with 1 draws one whose ring reads
        // as red.
        assertTrue(Stamp.create(token, new UserInfo(), 1));
        assertTrue(Stamp.exist(token));
        Color red = ring(token);
        // Loose bounds on the channels, so any strong red passes.
        assertTrue(red.getRed() > 150 && red.getBlue() < 100, red.toString());
        // The four-argument form redraws the stamp over the old one, and the ring now reads as
        // blue.
        assertTrue(Stamp.create(token, new UserInfo(), 1, 1));
        Color blue = ring(token);
        assertTrue(blue.getBlue() > 150 && blue.getRed() < 100, blue.toString());
        assertTrue(Stamp.create(token, new UserInfo(), SIGNATURE));
        // A stamp made from a base64 image is stored unchanged: the download equals the decoded
        // bytes.
        assertArrayEquals(Base64.getDecoder().decode(SIGNATURE), download(cb -> Stamp.downloadStamp(token, cb)).content);
    }

    @Test
    void certificatesGoToVerifiedUsersOnly() {
        AccessToken unverified = newUser();
        assertEquals("none", Stamp.getCertStatus(unverified));
        // Both certificate calls fail with 10604 for a user who was never verified, and no
        // certificate exists afterwards.
        assertEquals("10604", error(() -> Stamp.incrementItursCert(unverified)));
        assertEquals("10604", error(() -> Stamp.applyPrirorexCert(unverified)));
        assertFalse(Stamp.existCert(unverified));
        AccessToken verified = Oauth.getAccessToken(signer().getUserId());
        // The same two calls succeed for a user made by signer, after which the status reads
        // "issued".
        assertTrue(Stamp.incrementItursCert(verified) && Stamp.applyPrirorexCert(verified));
        assertTrue(Stamp.existCert(verified));
        assertEquals("issued", Stamp.getCertStatus(verified));
    }

    @Test
    void platformCertificateNamesItsSubject() {
        Download cert = download(cb -> Stamp.incrementItursCert("张三", CARD, "secret", cb));
        String text = new String(cert.content, StandardCharsets.UTF_8);
        assertTrue(text.contains("subject: 张三") && text.contains("id card: " + CARD), text);
        // Same name with another card number is refused with 10602, before the callback gets
        // anything.
        assertEquals("10602", error(() -> Stamp.incrementItursCert("张三", "110105194912310021", "secret", cb -> { })));
    }

    @Test
    void contractAccountIsVerifiedStampedAndCertified() {
        String id = "out-" + newPhone();
        AccountInfo simple = Account.createPersonalAccount(id, null, person("张三", CARD), true);
        // Passing true makes one call verify, stamp and certify the account, and the token for it
        // sees both stamp and certificate.
        assertTrue(simple.isVerifyResult() && simple.isStampResult() && simple.isCertResult());
        AccessToken token = Oauth.getAccessToken(simple.getUserId());
        assertTrue(Stamp.exist(token) && Stamp.existCert(token));
        UserInfo full = person("张三", CARD);
        full.setBank("4111111111111111");
        full.setPhone(newPhone());
        // Creating again with the same out id, fuller details and false returns the same user id,
        // verified and certified.
        AccountInfo again = Account.createPersonalAccount(id, null, full, false);
        assertTrue(again.isVerifyResult() && again.isCertResult());
        assertEquals(simple.getUserId(), again.getUserId());
        AccountInfo company = Account.createEnterpriseAccount("ent-" + newPhone(), SIGNATURE, person("示例公司", null));
        // An enterprise account given an image gets that image as its stamp but no certificate.
        assertTrue(company.isStampResult() && !company.isCertResult());
        AccessToken companyToken = Oauth.getAccessToken(company.getUserId());
        assertArrayEquals(Base64.getDecoder().decode(SIGNATURE), download(cb -> Stamp.downloadStamp(companyToken, cb)).content);
    }

    @Test
    void eachAccountFormSendsItsAuthTypeAndIgnoreCard() {
        // With a good card and false the verify state code is 2; with card "bad" and true it is 1.
        assertEquals(2, Account.createPersonalAccount("out-" + newPhone(), null, person("张三", CARD), false)
                .getVerifyStatecode());
        assertEquals(1, Account.createPersonalAccount("out-" + newPhone(), null, person("张三", "bad"), true)
                .getVerifyStatecode());
        UserInfo ignored = person("张三", "bad");
        ignored.setIgnoreCard(true);
        AccountInfo unchecked = Account.createPersonalAccount("out-" + newPhone(), null, ignored, false);
        // With ignoreCard set, a bad card gives state code -1 and neither verification nor
        // certificate.
        assertEquals(-1, unchecked.getVerifyStatecode());
        assertFalse(unchecked.isVerifyResult() || unchecked.isCertResult());
        UserInfo company = person("示例公司", null);
        assertTrue(Account.createEnterpriseAccount("ent-" + newPhone(), null, company).getVerifyMsg().startsWith("企业"));
        // createEnterpriseAccount sets ignoreCard on the UserInfo passed in, so the caller's
        // object is changed.
        assertTrue(company.isIgnoreCard());
    }

    @Test
    void expiredTokenIsRefusedBeforeAnyRequest() {
        AccessToken expired = expiredToken();
        // Stamp.create and both File calls refuse an expired token with
        // AccessTokenExpiredException.
        assertThrows(AccessTokenExpiredException.class, () -> Stamp.create(expired, new UserInfo(), 1));
        assertThrows(AccessTokenExpiredException.class,
                () -> File.uploadContractStream(expired, "c.pdf", "00", 1, new ByteArrayInputStream(new byte[1])));
        assertThrows(AccessTokenExpiredException.class, () -> File.downloadContract(expired, "1", cb -> { }));
    }
}
