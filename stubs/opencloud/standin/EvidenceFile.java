/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: a stored evidence
 * file, its metadata and its bytes.
 */
package opencloud.standin;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class EvidenceFile {
    public final String id;
    public final String appKey;
    /** The owning user, or null for a file of the app itself. */
    public final String ownerId;
    /** file, webpage, voice, notary, sms, ... */
    public final String kind;
    /** The parameters the file was created with, as received. */
    public final Map<String, String> params;
    public final String name;
    public final long length;
    public final String hash;
    /** 1 SHA-1, 2 MD5, 3 SHA-256. */
    public final int hashType;
    public final long createTime = System.currentTimeMillis();
    public final ByteArrayOutputStream content = new ByteArrayOutputStream();
    public boolean complete;
    public String fileCode;
    public String evidenceNum;
    public long completeTime;

    EvidenceFile(String id, String appKey, String ownerId, String kind, Map<String, String> params,
                 String name, long length, String hash, int hashType) {
        this.id = id;
        this.appKey = appKey;
        this.ownerId = ownerId;
        this.kind = kind;
        this.params = params;
        this.name = name;
        this.length = length;
        this.hash = hash;
        this.hashType = hashType;
    }
}
