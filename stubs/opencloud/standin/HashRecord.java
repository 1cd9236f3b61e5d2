/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: a stored hash record.
 */
package opencloud.standin;

public class HashRecord {
    public final String id;
    public final String appKey;
    /** The owning user, or null for a record of the app itself. */
    public final String ownerId;
    public final String name;
    public final long length;
    public final String hash;
    public final long type;
    public final long fileCreateTime;
    public final long createTime = System.currentTimeMillis();

    HashRecord(String id, String appKey, String ownerId, String name, long length, String hash, long type,
               long fileCreateTime) {
        this.id = id;
        this.appKey = appKey;
        this.ownerId = ownerId;
        this.name = name;
        this.length = length;
        this.hash = hash;
        this.type = type;
        this.fileCreateTime = fileCreateTime;
    }
}
