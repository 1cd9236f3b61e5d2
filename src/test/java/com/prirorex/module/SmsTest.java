/*
 * Tests the paired send and confirm calls of Sms and the expired-token check shared by Sms, Voice
 * and WebPage. The first test sends a code, reads it back from what the fixture's server recorded
 * for the phone, and confirms it into a file id that downloaded reads as text. It checks that a
 * confirmation works once and that a wrong code is refused. The second test runs each call with an
 * expired token and expects AccessTokenExpiredException from every one.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.VoiceQueryParam;
import com.prirorex.domain.WebPageInfo;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResultException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SmsTest extends StandInFixture {

    @Test
    void sentCodeConfirmsOnceIntoAnEvidenceFile() {
        AccessToken token = newUser();
        String phone = newPhone();
        // sent returns a sequence number that must be passed back to confirm with the code.
        int seq = Sms.sent(token, phone, "login");
        // The code is taken from the server's record of the last sms to this phone, not from any
        // reply, and must be six digits.
        String code = server.lastSent("sms", phone).get("code");
        assertTrue(code.matches("\\d{6}"), code);
        // confirm returns an id whose file must name both the phone and the kind "login" given to
        // sent.
        String evidence = downloaded(token, Sms.confirm(token, phone, code, seq));
        assertTrue(evidence.contains(phone) && evidence.contains("login"), evidence);
        // The same code and sequence number cannot be confirmed twice.
        assertThrows(ErrorResultException.class, () -> Sms.confirm(token, phone, code, seq));

        int next = Sms.prirorexSent(token, phone, "sign");
        String nextCode = server.lastSent("sms", phone).get("code");
        // "000000" is the wrong guess unless it happens to be the real code, in which case
        // "111111" is used, so the guess never matches.
        String wrong = nextCode.equals("000000") ? "111111" : "000000";
        assertThrows(ErrorResultException.class, () -> Sms.prirorexConfirm(token, phone, wrong, next));
        assertTrue(downloaded(token, Sms.prirorexConfirm(token, phone, nextCode, next)).contains("sign"));
    }

    @Test
    void expiredTokenIsRefusedBeforeAnyRequest() {
        AccessToken old = expiredToken();
        String phone = newPhone();
        // The arguments in these calls are never checked; the test only requires that every call
        // fails with the expiry exception.
        for (Executable call : new Executable[]{() -> Sms.sent(old, phone, "k"), () -> Sms.prirorexSent(old, phone, "k"),
                () -> Sms.confirm(old, phone, "1", 1), () -> Sms.prirorexConfirm(old, phone, "1", 1),
                () -> Voice.voiceCall(old, phone, phone), () -> Voice.queryVoice(old, new VoiceQueryParam()),
                () -> WebPage.create(old, new WebPageInfo(phone, phone)), () -> WebPage.save(old, "1")}) {
            assertThrows(AccessTokenExpiredException.class, call);
        }
    }
}
