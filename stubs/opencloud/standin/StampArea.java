/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: stamps, certificates, contract accounts, stamp placements and contracts.
 */
package opencloud.standin;

final class StampArea {
    private final StandInServer server;

    StampArea(StandInServer server) {
        this.server = server;
    }
}
