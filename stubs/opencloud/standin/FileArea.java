/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: evidence file endpoints.
 */
package opencloud.standin;

final class FileArea {
    private final StandInServer server;

    FileArea(StandInServer server) {
        this.server = server;
    }
}
