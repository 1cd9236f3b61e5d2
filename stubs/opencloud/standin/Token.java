/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: an issued OAuth token.
 */
package opencloud.standin;

public class Token {
    public final String value;
    public final String userId;
    public final String appKey;
    public final long expiresIn;
    public final long expiresAt;

    Token(String value, String userId, String appKey, long expiresIn) {
        this.value = value;
        this.userId = userId;
        this.appKey = appKey;
        this.expiresIn = expiresIn;
        this.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
    }
}
