package com.prirorex.example;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.AccountExist;
import com.prirorex.module.Account;
import com.prirorex.module.Oauth;

/**
 * Uses the library against a running service (or the stand-in in stubs/).
 * Arguments: service url, app key, app secret.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        PrirorexConfig.updateProperties(PrirorexConfig.URL, args[0]);
        PrirorexConfig.updateProperties(PrirorexConfig.APP_KEY, args[1]);
        PrirorexConfig.updateProperties(PrirorexConfig.APP_SECRET, args[2]);

        String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100000000L);
        String userId = Account.createAccountByPhone(phone);
        System.out.println("created user " + userId + " for phone " + phone);
        AccountExist exist = Account.isAccountExistByPhone(phone);
        System.out.println("exists: " + exist.isExist() + ", belongs to this app: " + exist.isPermission());
        AccessToken token = Oauth.getAccessToken(userId);
        System.out.println("token for user " + token.getUserId() + ": " + token.getAccessToken()
                + " (expires in " + token.getExpiresIn() + " s)");
    }
}
