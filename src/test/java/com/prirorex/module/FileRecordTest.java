/*
 * Covers records kept by hash or by completed upload: notary uploads that restart and then
 * complete, hash records of a user and of the app, check reports, certificates with extract codes,
 * trademark applications with their zip, and refusals. Content comes from unique, so each test's
 * SHA-256 differs from the others'. storedFile gives a completed file, which the hash-record calls
 * can then find. A local argument check surfaces as an ErrorResultException whose error is null
 * and whose error code starts with a fixed prefix. Service refusals are read through
 * refused(...).getError().
 */
package com.prirorex.module;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.FileHashInfo;
import com.prirorex.domain.FileInfo;
import com.prirorex.domain.FileResult;
import com.prirorex.domain.TrademarkInfo;
import com.prirorex.exception.ErrorResult;
import com.prirorex.exception.ErrorResultException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FileRecordTest extends StandInFixture {

    private static byte[] unique(String text) {
        // Appends a newPhone() value, so the content and its SHA-256 change whenever that value
        // does, which keeps hash lookups such as existHash from matching other tests' records.
        return (text + " " + newPhone()).getBytes(UTF_8);
    }

    private static InputStream in(byte[] content) {
        return new ByteArrayInputStream(content);
    }

    private static FileInfo info(byte[] content) {
        FileInfo info = new FileInfo();
        // The hash record and the receipt both echo this name back.
        info.setName("evidence.txt");
        info.setLength(content.length);
        info.setShaHex(DigestUtils.sha256Hex(content));
        return info;
    }

    /** A completed evidence file of the user. */
    private static String storedFile(AccessToken token, byte[] content) {
        String fileId = File.create(token, info(content));
        // Sending all bytes from index 0 completes the file; the hash test uses this to turn
        // isExist true.
        File.uploadStream(token, fileId, 0, in(content));
        return fileId;
    }

    /**
     * Builds a personal application with status 1. It has no organisation name or code, and the
     * enterprise call is refused locally until those are set.
     */
    private static TrademarkInfo trademark() {
        TrademarkInfo info = new TrademarkInfo();
        info.setUserName("张三");
        info.setUserCard("11010519491231002X");
        info.setAcceptName("李四");
        info.setAcceptCode("110105194912310029");
        info.setTrademarkName("星光");
        info.setTrademarkType("文字");
        info.setTrademarkCode("12345678");
        info.setVideoUrl("http://localhost/video");
        info.setTrademarkStatus(1);
        return info;
    }

    @Test
    void notaryFileStartsAgainThenCompletes() {
        byte[] content = unique("notarised content");
        FileInfo info = info(content);
        info.setId("out-1");
        String fileId = File.notaryFileCreate(info);
        // The confirm receipt stays false until the upload completes.
        assertFalse(File.notaryCreateConfirmReceipt(fileId));
        // Five wrong bytes at index 0 are accepted, because a partial upload is not refused for
        // wrong content.
        assertEquals(5L, File.notaryFileUpload(fileId, in("wrong".getBytes(UTF_8)), 0).getUploadLength());
        // notaryUploadAgain restarts from zero, so its 8 bytes replace the earlier 5 instead of
        // following them: the length is 8, not 13.
        assertEquals(8L, File.notaryUploadAgain(fileId, in(Arrays.copyOf(content, 8))).getUploadLength());
        assertEquals(8L, File.notaryFileLength(fileId).getUploadLength());
        // Only this part, sent at index 8, reaches the declared length and completes the file.
        FileResult done = File.notaryFileUpload(fileId, in(Arrays.copyOfRange(content, 8, content.length)), 8);
        assertTrue(done.isUploadSuccess());
        assertEquals(content.length, done.getUploadLength());
        assertTrue(File.notaryCreateConfirmReceipt(fileId));
    }

    @Test
    void hashRecordsOfUserAndApp() {
        AccessToken token = newUser();
        byte[] content = unique("hashed");
        FileInfo info = info(content);
        info.setFileCreateTime(1234L);
        String hash = info.getShaHex();
        File.createHash(token, info);
        FileInfo appInfo = info(unique("app hash"));
        File.createHash(appInfo);
        // The token call sees the user's hash and the app call sees the app's hash, but the user
        // does not see the app's record.
        assertTrue(File.existHash(token, hash));
        assertTrue(File.existHash(appInfo.getShaHex()));
        assertFalse(File.existHash(token, appInfo.getShaHex()));
        // isExist stays false until a completed file with the same content exists; the storedFile
        // call below with the same bytes turns it true.
        FileHashInfo found = File.getFileHash(hash).get(0);
        assertEquals(List.of("evidence.txt", 1234L, "SHA-256"),
                List.of(found.getName(), found.getFile_create_time(), found.getAlg()));
        assertFalse(found.isExist());
        storedFile(token, content);
        assertTrue(File.getFileHash(hash).get(0).isExist());
        // text(...) turns the downloaded receipt into a string, which must name both the hash and
        // the file.
        String receipt = text(cb -> File.downloadHashReceipt(token, hash, cb));
        assertTrue(receipt.contains(hash) && receipt.contains("evidence.txt"), receipt);
        // The user's record is deleted, so existHash then answers false.
        assertTrue(File.deleteFileHash(token, hash));
        assertFalse(File.existHash(token, hash));
    }

    @Test
    void checkReportSaysWhetherContentMatches() {
        byte[] content = unique("checked");
        AccessToken token = newUser();
        // The check report is run against the file code of a completed file.
        String fileCode = File.getFileInfo(token, storedFile(token, content)).getFileCode();
        // Bytes equal to the stored file give one result line; different bytes give the other.
        assertTrue(text(cb -> File.downloadCheckFileReport(in(content), fileCode, content.length, cb))
                .contains("查验结果: 一致"));
        byte[] other = unique("other");
        assertTrue(text(cb -> File.downloadCheckFileReport(in(other), fileCode, other.length, cb))
                .contains("查验结果: 不一致"));
        // An unknown code fails with 10201, read here from getErrorCode, unlike the refused(...)
        // results, which are read from getError.
        assertEquals("10201", assertThrows(ErrorResultException.class, () -> File.downloadCheckFileReport(
                in(content), "NO-SUCH-CODE", content.length, stream -> { })).getErrorResult().getErrorCode());
    }

    @Test
    void notaryCertificatesAndExtractCodes() {
        AccessToken token = newUser();
        byte[] content = unique("certified");
        String fileId = storedFile(token, content);
        String certificate = text(cb -> File.downloadConfirm(token, fileId, cb));
        // The certificate names the file id and the SHA-256 of the content.
        assertTrue(certificate.contains(fileId) && certificate.contains(DigestUtils.sha256Hex(content)));
        // With false the existing code comes back, and it is the one printed in the certificate.
        // Null behaves like false, and true yields a different code.
        String extractCode = File.getFileConfirmExtractCode(token, fileId, false);
        assertTrue(certificate.contains("提取码: " + extractCode));
        assertEquals(extractCode, File.getFileConfirmExtractCode(token, fileId, null));
        assertNotEquals(extractCode, File.getFileConfirmExtractCode(token, fileId, true));
        FileInfo info = info(unique("hash only"));
        String hashId = File.createHash(token, info);
        assertTrue(text(cb -> File.downloadHashConfirm(token, hashId, cb)).contains(info.getShaHex()));
        String hashCode = File.getHashConfirmExtractCode(token, hashId, false);
        // For a hash record, two calls with false return the same code.
        assertEquals(hashCode, File.getHashConfirmExtractCode(token, hashId, false));
    }

    @Test
    void trademarkApplicationsAndTheirNotarisationZip() {
        AccessToken token = newUser();
        String fileId = storedFile(token, unique("trademark"));
        TrademarkInfo info = trademark();
        info.setSentEmail("notary@example.com");
        String applyNo = File.personApplyTrademark(token, fileId, info);
        byte[] material = unique("licence scan");
        // The material is sent with its length, type 2 and MD5 hex, and the upload answers true.
        assertTrue(File.trademarkFileUpload(token, applyNo, material.length, 2, DigestUtils.md5Hex(material), in(material)));
        Map<String, byte[]> entries = new HashMap<>();
        File.notarizationDownload(token, applyNo, stream -> {
            // The notarisation download is a zip, read entry by entry with UTF-8 entry names into
            // a name-to-bytes map.
            ZipInputStream zip = new ZipInputStream(stream.getInputStream(), UTF_8);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        });
        String application = new String(entries.get("application.txt"), UTF_8);
        assertTrue(application.contains(applyNo) && application.contains("sent_email: notary@example.com"));
        // The material comes back byte for byte as materials/1_type2, with the type 2 of the
        // upload appearing in the name.
        assertArrayEquals(material, entries.get("materials/1_type2"));
        info.setOrgName("星光有限公司");
        info.setOrgCode("91110000000000000X");
        // Once the organisation name and code are set, the enterprise call accepts the same file
        // and gives a different application number.
        assertNotEquals(applyNo, File.enterpriseApplyTrademark(token, fileId, info));
    }

    @Test
    void localChecksThrowBeforeAnyRequest() {
        AccessToken token = newUser();
        // Each call breaks one argument rule: a blank MD5, a zero length with empty content, an
        // empty apply number, a blank file id, a null hash id, an empty file id, and an enterprise
        // application without organisation fields.
        List<Executable> calls = List.of(
                () -> File.trademarkFileUpload(token, "TM1", 1, 1, " ", in(new byte[1])),
                () -> File.trademarkFileUpload(token, "TM1", 0, 1, "ab", in(new byte[0])),
                () -> File.notarizationDownload(token, "", stream -> { }),
                () -> File.downloadConfirm(token, " ", stream -> { }),
                () -> File.getHashConfirmExtractCode(token, null, false),
                () -> File.personApplyTrademark(token, "", trademark()),
                () -> File.enterpriseApplyTrademark(token, "1", trademark()));
        for (Executable call : calls) {
            ErrorResult result = assertThrows(ErrorResultException.class, call).getErrorResult();
            // an answer of the service would carry its code in error
            assertNull(result.getError(), result.toString());
            // A local refusal carries a fixed text prefix in the error code instead of a numeric
            // service code.
            assertTrue(result.getErrorCode().startsWith("参数"), result.toString());
        }
    }

    @Test
    void wrongDigestsAndAMissingHashAreRefused() {
        AccessToken token = newUser();
        byte[] content = unique("digest");
        byte[] forged = Arrays.copyOf(content, content.length);
        // Incrementing the first byte keeps the length but changes the digest.
        forged[0]++;
        String fileId = File.notaryFileCreate(info(content));
        // The whole forged content reaches the declared length, so the digest is compared and
        // fails with 10213. The stored length then falls back to 0 rather than staying at the full
        // size.
        assertEquals("10213", refused(() -> File.notaryFileUpload(fileId, in(forged), 0)).getError());
        assertEquals(0L, File.notaryFileLength(fileId).getUploadLength());
        String applyNo = File.personApplyTrademark(token, storedFile(token, content), trademark());
        // The digest sent is the SHA-1 of the original content rather than an MD5 of the forged
        // bytes, and it is refused with 10407.
        assertEquals("10407", refused(() -> File.trademarkFileUpload(token, applyNo, forged.length, 1,
                DigestUtils.sha1Hex(content), in(forged))).getError());
        // No hash record exists for the forged content, so deleting it gives 10401.
        assertEquals("10401", refused(() -> File.deleteFileHash(token, DigestUtils.sha256Hex(forged))).getError());
    }
}
