/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: SMS codes, voice calls, web page capture and identification uploads.
 */
package opencloud.standin;

final class MessageArea {
    private final StandInServer server;

    MessageArea(StandInServer server) {
        this.server = server;
    }
}
