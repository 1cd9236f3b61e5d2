/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: a registered app.
 */
package opencloud.standin;

public class App {
    public final String key;
    public final String secret;

    App(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
