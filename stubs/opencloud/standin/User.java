/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: a user account.
 */
package opencloud.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class User {
    public final String id;
    /** Apps the user belongs to (account_permission). */
    public final Set<String> apps = new HashSet<>();
    public String phone;
    public String email;
    public String outId;
    public String name;
    public String passwordHash;
    public boolean active = true;
    /** Personal identity checked: real name and ID card number. */
    public boolean verified;
    public String realName;
    public String card;
    public boolean enterpriseVerified;
    /** Other facts the service keeps on the user (offline identity info, pending payments, ...). */
    public final Map<String, String> info = new HashMap<>();

    User(String id) {
        this.id = id;
    }
}
