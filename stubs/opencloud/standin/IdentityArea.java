/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: account checks: password, phone, identity and enterprise checks, face, payments, user management, offline info.
 */
package opencloud.standin;

final class IdentityArea {
    private final StandInServer server;

    IdentityArea(StandInServer server) {
        this.server = server;
    }
}
