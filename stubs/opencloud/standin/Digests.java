/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: content digests.
 */
package opencloud.standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Digests {
    private Digests() {
    }

    /** Hex digest of data by type: 1 SHA-1, 2 MD5, 3 SHA-256. */
    public static String hex(int type, byte[] data) {
        return hex(type == 1 ? "SHA-1" : type == 2 ? "MD5" : "SHA-256", data);
    }

    static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digest type: the given one (1, 2 or 3), else decided by the hex length; else an error. */
    public static int type(String hashType, String hex) {
        if (hashType != null && hashType.matches("[123]")) {
            return Integer.parseInt(hashType);
        }
        int length = hex == null ? 0 : hex.length();
        if (length == 32) {
            return 2;
        }
        if (length == 40) {
            return 1;
        }
        if (length == 64) {
            return 3;
        }
        throw new ApiError("10208", "hash类型无法识别");
    }
}
