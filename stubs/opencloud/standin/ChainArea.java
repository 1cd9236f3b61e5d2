/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: evidence chains.
 */
package opencloud.standin;

final class ChainArea {
    private final StandInServer server;

    ChainArea(StandInServer server) {
        this.server = server;
    }
}
