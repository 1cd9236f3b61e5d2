/*
 * Checks request signing and configuration. It covers how OpenCloudUtil.buildSign builds the
 * signature for each sign type, that the server accepts all three types and refuses a wrong
 * secret, the defaults and errors of PrirorexConfig, and local refusal of an expired token. The
 * static configuration is shared with the other tests through StandInFixture, so whatever a test
 * changes there must be put back.
 */
package com.prirorex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.domain.AccessToken;
import com.prirorex.exception.AccessTokenExpiredException;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import com.prirorex.exception.PrirorexConfigException;
import com.prirorex.module.Account;
import com.prirorex.util.OpenCloudUtil;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SigningAndConfigTest extends StandInFixture {

    /**
     * Runs after every test so that the wrong secret and changed sign types set here do not reach
     * later tests that share the static configuration.
     */
    @AfterEach
    void restoreConfig() {
        PrirorexConfig.updateProperties(PrirorexConfig.APP_SECRET, APP_SECRET);
        PrirorexConfig.updateProperties(PrirorexConfig.SIGN_TYPE, "MD5");
    }

    @Test
    void signCoversSortedNonBlankParametersBySignType() {
        Map<String, Object> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("blank", " ");
        params.put("sign", "old");
        // The signed string keeps only non-blank values, drops the sign key, sorts by name and
        // appends the secret with no separator, giving a=1&b=2secret.
        assertEquals(DigestUtils.md5Hex("a=1&b=2secret"), OpenCloudUtil.buildSign(params, "secret"));
        // sign_type selects the digest but is itself left out of the signed string, since the
        // expected input stays a=1&b=2secret.
        params.put("sign_type", "SHA-1");
        assertEquals(DigestUtils.sha1Hex("a=1&b=2secret"), OpenCloudUtil.buildSign(params, "secret"));
        params.put("sign_type", "SHA-256");
        assertEquals(DigestUtils.sha256Hex("a=1&b=2secret"), OpenCloudUtil.buildSign(params, "secret"));
    }

    @Test
    void everySignTypeIsAcceptedByTheService() {
        for (String signType : new String[]{"MD5", "SHA-1", "SHA-256"}) {
            PrirorexConfig.updateProperties(PrirorexConfig.SIGN_TYPE, signType);
            // The id is built from a new phone for each type, which keeps each registration
            // unique.
            assertNotNull(Account.registerAccount("sign-" + signType + newPhone(), "王五"), signType);
        }
    }

    @Test
    void wrongSecretIsRefusedWithBothErrorFields() {
        PrirorexConfig.updateProperties(PrirorexConfig.APP_SECRET, "wrong");
        // The refusal puts the code in error and the text in errorCode.
        ErrorResult error = assertThrows(ErrorResultException.class,
                () -> Account.isAccountExistByPhone(newPhone())).getErrorResult();
        assertEquals("10002", error.getError());
        assertEquals("签名错误", error.getErrorCode());
    }

    @Test
    void configGivesMd5WhenSignTypeIsUnsetAndThrowsForAMissingKey() throws Exception {
        // The key is removed through reflection because updateProperties can only set values;
        // restoreConfig puts MD5 back afterwards.
        Field props = PrirorexConfig.class.getDeclaredField("props");
        props.setAccessible(true);
        ((Properties) props.get(null)).remove(PrirorexConfig.SIGN_TYPE);
        assertEquals("MD5", PrirorexConfig.getSignType());
        assertThrows(PrirorexConfigException.class, () -> PrirorexConfig.getValue("no.such.key"));
    }

    @Test
    void tokenExpiresAfterItsLifetimeAndIsRefusedBeforeAnyRequest() {
        AccessToken token = new AccessToken();
        token.setExpiresIn(7200);
        assertFalse(token.isExpired());
        // 7201 seconds ago is one second past the 7200-second lifetime.
        token.setCreateTime(System.currentTimeMillis() - 7201 * 1000L);
        assertTrue(token.isExpired());
        // expiredToken has createTime 0, so the SDK throws before sending anything.
        assertThrows(AccessTokenExpiredException.class, () -> Account.bindPhone(expiredToken(), newPhone()));
    }
}
