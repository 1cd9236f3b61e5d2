/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: hash records, notary files, check reports, notary certificates and trademark notarisation.
 */
package opencloud.standin;

final class RecordArea {
    private final StandInServer server;

    RecordArea(StandInServer server) {
        this.server = server;
    }
}
