/*
 * Checks that Identification uploads a file keyed by its SHA-256 in resumable parts. The stored
 * length starts at 0, each part must start at that length, and the upload completes only if the
 * bytes match the declared hash. The content includes newPhone(), so its hash differs from earlier
 * records.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirorex.StandInFixture;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class IdentificationTest extends StandInFixture {

    private static String sha256(byte[] content) throws Exception {
        // Lowercase hex of the SHA-256 digest, the form in which the hash is passed here.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    private static long upload(String hash, byte[] content, int from, int to) {
        // Sends content[from, to) as the part starting at from, always with the full length and
        // the name id.txt, and returns the stored length the call reports.
        return Identification.uploadStream("id.txt", hash, content.length, from,
                new ByteArrayInputStream(content, from, to - from));
    }

    @Test
    void uploadResumesAtTheStoredLength() throws Exception {
        byte[] content = ("identification " + newPhone()).getBytes(StandardCharsets.UTF_8);
        String hash = sha256(content);
        assertEquals(0, Identification.getFileUploadLength(hash));
        assertEquals(10, upload(hash, content, 0, 10));
        assertEquals(10, Identification.getFileUploadLength(hash));
        assertEquals(content.length, upload(hash, content, 10, content.length));
    }

    @Test
    void wrongPositionAndWrongDigestAreRefused() throws Exception {
        byte[] content = ("identification " + newPhone()).getBytes(StandardCharsets.UTF_8);
        String hash = sha256(("other " + newPhone()).getBytes(StandardCharsets.UTF_8));
        upload(hash, content, 0, 10);
        // The hash is of other text. With 10 bytes stored, index 5 gives 10211, and the part at 10
        // completes the length but mismatches the hash, giving 10213 and a stored length of 0.
        assertEquals("10211", refused(() -> upload(hash, content, 5, content.length)).getError());
        assertEquals("10213", refused(() -> upload(hash, content, 10, content.length)).getError());
        assertEquals(0, Identification.getFileUploadLength(hash));
    }
}
