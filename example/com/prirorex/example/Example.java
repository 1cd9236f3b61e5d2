/*
 * Runs one end-to-end pass against the service whose url, app key and app secret come from the
 * three command-line arguments. It creates a phone account, checks that it exists and gets an
 * access token for it. It then registers a file, uploads the file in two parts, reads back its
 * info and downloads it. The configuration must be set before any module call, because each call
 * reads the url and credentials from PrirorexConfig. The digest printed after the download can be
 * compared with the local one to check that the upload arrived intact.
 */
package com.prirorex.example;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.AccountExist;
import com.prirorex.domain.FileInfo;
import com.prirorex.module.Account;
import com.prirorex.module.File;
import com.prirorex.module.Oauth;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Uses the library against a running service (or the stand-in in stubs/).
 * Arguments: service url, app key, app secret.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args must hold at least three values; with fewer, an ArrayIndexOutOfBoundsException is
        // thrown before any request is sent.
        PrirorexConfig.updateProperties(PrirorexConfig.URL, args[0]);
        PrirorexConfig.updateProperties(PrirorexConfig.APP_KEY, args[1]);
        PrirorexConfig.updateProperties(PrirorexConfig.APP_SECRET, args[2]);

        // The last eight decimal digits of the current time make the phone differ between runs:
        // 1700000012345 ms gives 12345, padded to 00012345, so the phone is 13900012345.
        String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100000000L);
        String userId = Account.createAccountByPhone(phone);
        System.out.println("created user " + userId + " for phone " + phone);
        AccountExist exist = Account.isAccountExistByPhone(phone);
        System.out.println("exists: " + exist.isExist() + ", belongs to this app: " + exist.isPermission());
        AccessToken token = Oauth.getAccessToken(userId);
        System.out.println("token for user " + token.getUserId() + ": " + token.getAccessToken()
                + " (expires in " + token.getExpiresIn() + " s)");

        byte[] content = "a small file kept as evidence\n".getBytes(StandardCharsets.UTF_8);
        String digest = DigestUtils.sha256Hex(content);
        String fileId = File.create(token, new FileInfo("example-1", "example.txt", content.length, digest, 3));
        System.out.println("created file evidence " + fileId);
        // The content is 30 bytes, so half is 15: part one carries bytes 0 to 14 and part two
        // carries bytes 15 to 29.
        int half = content.length / 2;
        System.out.println("uploaded part 1, stored length "
                + File.uploadStream(token, fileId, 0, new ByteArrayInputStream(content, 0, half)));
        // The second part resumes at the stored length the service reports rather than at half, so
        // the offset matches what the service actually kept.
        long index = File.getFileUploadLength(token, fileId);
        System.out.println("uploaded part 2 from " + index + ", stored length "
                + File.uploadStream(token, fileId, index, new ByteArrayInputStream(content, half, content.length - half)));
        System.out.println("info: " + File.getFileInfo(token, fileId));
        // readAllBytes throws IOException unhandled inside this lambda, which compiles only
        // because the callback's method declares that exception.
        File.downloadFile(token, fileId, stream -> {
            byte[] downloaded = stream.getInputStream().readAllBytes();
            System.out.println("downloaded " + stream.getName() + " (" + stream.getContentRange() + ")");
            System.out.println("digest of the download " + DigestUtils.sha256Hex(downloaded) + ", local " + digest);
        });
    }
}
