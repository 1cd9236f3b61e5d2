/*
 * Tests the evidence-file calls of File. It covers creating from a declared FileInfo, uploading in
 * parts that must resume at the stored length, and reading the info back. It also covers paged
 * queries, downloads, receipts, evidence zips, page and voice evidence sent in one request, and
 * signed page addresses. Finally it checks the refusals for a wrong index, a wrong digest, another
 * user's file, an expired token and a failing callback. Most tests use the token overloads, and
 * one repeats the flow through the overloads without a token. Downloads hand a FileStream to an
 * InputStreamCallBack, and Got keeps it. uploaded creates a file from CONTENT and sends it whole,
 * so its file is complete.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.FileInfo;
import com.prirorex.domain.FileQueryParam;
import com.prirorex.domain.FileResult;
import com.prirorex.domain.FileStream;
import com.prirorex.domain.InputStreamCallBack;
import com.prirorex.exception.AccessTokenExpiredException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class FileTest extends StandInFixture {
    /**
     * These are 26 ASCII bytes, so a split at index 10 leaves 16 bytes for the second part, and a
     * full download reports the range bytes 0-25/26.
     */
    private static final byte[] CONTENT = "evidence content, ten plus".getBytes(StandardCharsets.UTF_8);

    /** Keeps what a download hands to the caller. */
    private static final class Got implements InputStreamCallBack {
        FileStream stream;
        byte[] bytes;

        /**
         * Reads the whole stream inside the callback and keeps the FileStream, so the name, range
         * and bytes can be asserted after the download call returns.
         */
        public void doInputStream(FileStream stream) throws IOException {
            this.stream = stream;
            this.bytes = stream.getInputStream().readAllBytes();
        }
    }

    private static FileInfo info(String name, byte[] content) {
        // The first argument, req-1, is the id that getFileInfo later returns, as the app test
        // checks. The length and SHA-256 are those of the given content.
        return new FileInfo("req-1", name, content.length, DigestUtils.sha256Hex(content), 3);
    }

    /**
     * Copies content[from, to) into its own stream; for example, part(CONTENT, 10, 26) gives the
     * last 16 bytes.
     */
    private static ByteArrayInputStream part(byte[] content, int from, int to) {
        return new ByteArrayInputStream(Arrays.copyOfRange(content, from, to));
    }

    /** A file of the token's user, completely uploaded. */
    private static String uploaded(AccessToken token, String name) {
        String fileId = File.create(token, info(name, CONTENT));
        File.uploadStream(token, fileId, 0, part(CONTENT, 0, CONTENT.length));
        return fileId;
    }

    @Test
    void userFileIsUploadedInTwoPartsResumingAtTheStoredLength() {
        AccessToken token = newUser();
        String fileId = File.create(token, info("a.txt", CONTENT));
        // Each upload returns the total stored so far: 10 after the first part, then 26 once the
        // second part, sent at index 10, completes the file.
        assertEquals(10, File.uploadStream(token, fileId, 0, part(CONTENT, 0, 10)));
        assertEquals(10, File.getFileUploadLength(token, fileId));
        assertEquals(CONTENT.length, File.uploadStream(token, fileId, 10, part(CONTENT, 10, CONTENT.length)));
        // A file code exists once the upload is complete.
        assertNotNull(File.getFileInfo(token, fileId).getFileCode());
    }

    @Test
    void appFileBySignedCalls() {
        // Runs the same create, upload and length calls without a token; the id req-1 comes back,
        // and the download gives the name and bytes.
        String fileId = File.create(info("app.txt", CONTENT));
        assertEquals(10, File.uploadStream(fileId, 0, part(CONTENT, 0, 10)));
        assertEquals(10, File.getFileUploadLength(fileId));
        File.uploadStream(fileId, 10, part(CONTENT, 10, CONTENT.length));
        assertEquals("req-1", File.getFileInfo(fileId).getId());
        Got got = new Got();
        File.downloadFile(fileId, got);
        assertEquals("app.txt", got.stream.getName());
        assertArrayEquals(CONTENT, got.bytes);
    }

    @Test
    void infoGivesBackExactlyTheOptionalFieldsSent() {
        AccessToken token = newUser();
        FileInfo full = new FileInfo("r", "page.html", 4, DigestUtils.md5Hex("page"), "1390001",
                "1390002", 1000, 4000, 3);
        full.setLabel("label");
        full.setComment("备注");
        full.setFileCreateTime(1234);
        full.setLoadTime(5678);
        full.setUrl("http://localhost/p");
        full.setDestIp("127.0.0.1");
        full.setUserName("张三");
        full.setUploadHash(true);
        full.setNeedConfirm(false);
        FileInfo back = File.getFileInfo(token, File.create(token, full));
        // The caller, called, start, end and time-length values of the nine-argument constructor
        // come back along with the fields set through setters. The MD5 digest is paired with hash
        // type 2.
        assertEquals("label 备注 1234 5678 http://localhost/p 127.0.0.1 张三 1390001 1390002 1000 4000 3 true false 2",
                String.join(" ", back.getLabel(), back.getComment(), "" + back.getFileCreateTime(), "" + back.getLoadTime(),
                        back.getUrl(), back.getDestIp(), back.getUserName(), back.getCaller(), back.getCalled(), "" + back.getStartTime(),
                        "" + back.getEndTime(), "" + back.getTimeLength(), "" + back.getUploadHash(),
                        "" + back.getNeedConfirm(), "" + back.getHashType()));

        // The three-argument constructor with a SHA-1 digest leaves id, label and needConfirm null
        // and the file create time 0, and it is paired with hash type 1.
        FileInfo bare = File.getFileInfo(token, File.create(token, new FileInfo("bare.txt", 4, DigestUtils.sha1Hex("bare"))));
        assertNull(bare.getId());
        assertNull(bare.getLabel());
        assertNull(bare.getNeedConfirm());
        assertEquals(0, bare.getFileCreateTime());
        assertEquals(1, bare.getHashType());
    }

    @Test
    void queryIsNewestFirstAndPagedBySinceAndMaxId() {
        AccessToken token = newUser();
        String a = File.create(token, info("1", CONTENT));
        String b = File.create(token, info("2", CONTENT));
        String c = File.create(token, info("3", CONTENT));
        // With no parameters the three files come newest first: c, b, a.
        assertEquals(List.of(c, b, a), ids(File.queryFile(token, new FileQueryParam())));
        FileQueryParam page = new FileQueryParam();
        page.setSinceId(a);
        page.setCount(1);
        // sinceId a keeps only the files newer than a, which are c and b, newest first; count 1
        // then cuts that to c.
        assertEquals(List.of(c), ids(File.queryFile(token, page)));
        page.setSinceId(null);
        page.setMaxId(c);
        page.setCount(2);
        // maxId c includes c itself, and count 2 gives c then b; this query goes through the
        // overload without a token.
        assertEquals(List.of(c, b), ids(File.queryFile(page)));
    }

    private static List<String> ids(List<FileInfo> files) {
        return files.stream().map(FileInfo::getFileId).collect(Collectors.toList());
    }

    @Test
    void downloadGivesTheStoredBytesWithNameAndRange() {
        AccessToken token = newUser();
        Got got = new Got();
        File.downloadFile(token, uploaded(token, "d.txt"), got);
        assertEquals("d.txt", got.stream.getName());
        // The range reads bytes first-last/total, so 26 bytes give bytes 0-25/26.
        assertEquals("bytes 0-" + (CONTENT.length - 1) + "/" + CONTENT.length, got.stream.getContentRange());
        assertArrayEquals(CONTENT, got.bytes);
    }

    @Test
    void deletedFileIsGone() {
        AccessToken token = newUser();
        String fileId = uploaded(token, "x.txt");
        assertTrue(File.deleteFile(token, fileId));
        // After deletion the info call is refused with 10214, the same code as for another user's
        // file.
        assertEquals("10214", refused(() -> File.getFileInfo(token, fileId)).getError());
    }

    @Test
    void evidenceNumberOnceCompleteAndInTheReceipt() {
        AccessToken token = newUser();
        String fileId = File.create(token, info("n.txt", CONTENT));
        // Before the upload completes there is no evidence number, and the call is refused with
        // 10215.
        assertEquals("10215", refused(() -> File.getEvidenceNum(token, fileId)).getError());
        File.uploadStream(token, fileId, 0, part(CONTENT, 0, CONTENT.length));
        String number = File.getEvidenceNum(token, fileId);
        Got got = new Got();
        File.downloadFileReceipt(token, fileId, got);
        String receipt = new String(got.bytes, StandardCharsets.UTF_8);
        assertEquals(fileId, got.stream.getFileId());
        // The receipt must name the file id, the name, the SHA-256 and the number just fetched.
        for (String fact : List.of(fileId, "n.txt", DigestUtils.sha256Hex(CONTENT), "evidence number: " + number)) {
            assertTrue(receipt.contains(fact), receipt);
        }
    }

    @Test
    void pageAndVoiceEvidenceWithTheirContentInOneRequest() {
        AccessToken token = newUser();
        FileInfo page = info("page.html", CONTENT);
        page.setUrl("http://localhost/page");
        // Create and content travel in one request, and the FileResult reports success, the file
        // id and the stored length.
        FileResult result = File.createWebpage(token, page, new ByteArrayInputStream(CONTENT));
        assertTrue(result.isUploadSuccess());
        assertEquals(CONTENT.length, result.getUploadLength());
        FileInfo back = File.getFileInfo(token, result.getFileId());
        // The page keeps its URL and is typed webpage; the voice call types its file voice.
        assertEquals("webpage http://localhost/page", back.getFileType() + " " + back.getUrl());
        FileResult voice = File.createVoiceFile(token, info("call.wav", CONTENT), new ByteArrayInputStream(CONTENT));
        assertEquals("voice", File.getFileInfo(token, voice.getFileId()).getFileType());
    }

    @Test
    void evidenceZipHoldsTheFileAndItsReceiptUnderTheDecodedName() throws IOException {
        AccessToken token = newUser();
        String fileId = uploaded(token, "证据 1.txt");
        Got got = new Got();
        File.downloadEvidence(token, fileId, got);
        // The non-ASCII name with a space comes back decoded, with .zip appended.
        assertEquals("证据 1.txt.zip", got.stream.getName());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(got.bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        assertArrayEquals(CONTENT, entries.get("证据 1.txt"));
        assertTrue(new String(entries.get("receipt-" + fileId + ".txt"), StandardCharsets.UTF_8).contains(fileId));
    }

    private static String fact(String key, Object value) {
        // Builds one term and value as the page is expected to render them; for example,
        // fact("type", 2) gives <dt>type</dt><dd>2</dd>.
        return "<dt>" + key + "</dt><dd>" + value + "</dd>";
    }

    @Test
    void pageAddressesOpenWithTheirParametersAndATamperedSignIsRefused() throws Exception {
        AccessToken token = newUser();
        // The address carries every argument plus a sign. The opened page echoes each argument as
        // a term, with the ampersand in the notify URL written as &amp;.
        String address = File.getFileCertify(token, "11,12", 2, 3, "http://localhost/notify?order=42&u=7", "x1", "13");
        HttpResponse<String> page = open(address);
        assertEquals(200, page.statusCode());
        for (String fact : List.of(fact("page", "account/hcertify"), fact("file_ids", "11,12"), fact("type", 2),
                fact("account_type", 3), fact("notify_url", "http://localhost/notify?order=42&amp;u=7"), fact("extra_param", "x1"),
                fact("extra_file_id", "13"))) {
            assertTrue(page.body().contains(fact), page.body());
        }
        // Doubling the first character of the sign value, for example turning sign=ab... into
        // sign=aab..., makes the page answer 400 with 10002.
        HttpResponse<String> tampered = open(address.replaceAll("sign=(\\w)", "sign=$1$1"));
        assertEquals(400, tampered.statusCode());
        assertTrue(tampered.body().contains("10002"));

        // The overload taking only the token yields a page without file_ids.
        assertFalse(open(File.getFileCertify(token)).body().contains("file_ids"));
        // A null last argument leaves extra_param out of the page.
        String notifyOnly = open(File.getFileCertify(token, "11", 1, 1, "http://localhost/notify", null)).body();
        assertTrue(notifyOnly.contains(fact("notify_url", "http://localhost/notify")) && !notifyOnly.contains("extra_param"));
        // The hash receipt view shows the hash under page account/hreceipt.
        String hashView = open(File.getHashReceiptView(token, "ab12")).body();
        assertTrue(hashView.contains(fact("page", "account/hreceipt")) && hashView.contains(fact("hash", "ab12")));
    }

    @Test
    void uploadRulesWrongIndexAndDigestMismatch() {
        AccessToken token = newUser();
        String fileId = File.create(token, info("r.txt", CONTENT));
        File.uploadStream(token, fileId, 0, part(CONTENT, 0, 10));
        // Ten bytes are stored, so a part at index 5 is refused with 10211; the index must equal
        // the stored length.
        assertEquals("10211", refused(() -> File.uploadStream(token, fileId, 5, part(CONTENT, 5, CONTENT.length))).getError());
        byte[] other = Arrays.copyOf(CONTENT, CONTENT.length);
        other[CONTENT.length - 1] = '!';
        // The changed last byte only shows once the upload reaches 26 bytes. The digest then
        // differs, the call gives 10213, and the stored length goes back to 0.
        assertEquals("10213", refused(() -> File.uploadStream(token, fileId, 10, part(other, 10, other.length))).getError());
        assertEquals(0, File.getFileUploadLength(token, fileId));
        // The one-request page call with the changed content does not throw; it reports no success
        // and a length of 0.
        FileResult page = File.createWebpage(token, info("p.html", CONTENT), new ByteArrayInputStream(other));
        assertFalse(page.isUploadSuccess());
        assertEquals(0, page.getUploadLength());
    }

    @Test
    void expiredTokenIsRefusedBeforeAnyRequest() {
        AccessToken expired = expiredToken();
        // A create, a download and a page address all throw AccessTokenExpiredException with an
        // expired token.
        assertThrows(AccessTokenExpiredException.class, () -> File.create(expired, info("e.txt", CONTENT)));
        assertThrows(AccessTokenExpiredException.class, () -> File.downloadFile(expired, "1", new Got()));
        assertThrows(AccessTokenExpiredException.class, () -> File.getFileCertify(expired));
    }

    @Test
    void fileOfAnotherUserIsRefused() {
        AccessToken owner = newUser();
        AccessToken other = newUser();
        String fileId = uploaded(owner, "o.txt");
        // Another user gets 10214 for info, download and delete, and an empty query, while the
        // owner can still read the file.
        assertEquals("10214", refused(() -> File.getFileInfo(other, fileId)).getError());
        assertEquals("10214", refused(() -> File.downloadFile(other, fileId, new Got())).getError());
        assertEquals("10214", refused(() -> File.deleteFile(other, fileId)).getError());
        assertTrue(File.queryFile(other, new FileQueryParam()).isEmpty());
        assertEquals(fileId, File.getFileInfo(owner, fileId).getFileId());
    }

    @Test
    void callbackIOExceptionReachesTheCallerWithItsCause() {
        AccessToken token = newUser();
        IOException cause = new IOException("disk full");
        // An IOException thrown by the callback reaches the caller wrapped in
        // UncheckedIOException, whose cause is that very instance.
        UncheckedIOException thrown = assertThrows(UncheckedIOException.class,
                () -> File.downloadFile(token, uploaded(token, "io.txt"), stream -> {
                    throw cause;
                }));
        assertSame(cause, thrown.getCause());
    }
}
