/*
 * Exercises stamp placement on plain files and on contracts, plus the upload, court forwarding,
 * archiving and download of contracts, through File, Stamp and Oauth. Every file and contract is
 * declared through info with the same CONTENT, so any later upload of CONTENT matches the declared
 * length and SHA-256. Placements come from place, whose x grows with the page, so an echoed
 * placement can be matched to its page. Each test makes its own file or contract and takes user
 * ids from signer(). The error and download helpers from StampTest turn a refused call into its
 * code and a download into a name and bytes.
 */
package com.prirorex.module;

import static com.prirorex.module.StampTest.download;
import static com.prirorex.module.StampTest.error;
import static com.prirorex.module.StampTest.signer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.ContractDetails;
import com.prirorex.domain.ContractSignDetails;
import com.prirorex.domain.FileInfo;
import com.prirorex.domain.StampInfo;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ContractTest extends StandInFixture {
    /**
     * Every FileInfo made here declares these bytes, so the contract uploads below must send
     * exactly them for the length and the digest to agree.
     */
    private static final byte[] CONTENT = "contract: A sells B one bicycle".getBytes(StandardCharsets.UTF_8);

    /**
     * The given name is what a later download reports, as the platform-contract test checks with
     * "c.pdf".
     */
    private static FileInfo info(String name) {
        FileInfo info = new FileInfo();
        info.setName(name);
        info.setLength(CONTENT.length);
        info.setShaHex(DigestUtils.sha256Hex(CONTENT));
        return info;
    }

    /**
     * Places an 80 by 40 box at x = 10 * page and y = 20. Page 1 gives x 10 and page 2 gives x 20,
     * so an echoed placement can be told apart by its page.
     */
    private static StampInfo place(String userId, int page) {
        StampInfo stamp = new StampInfo();
        stamp.setUserId(userId);
        stamp.setX(10 * page);
        stamp.setY(20);
        stamp.setPage(page);
        stamp.setWidth(80);
        stamp.setHeight(40);
        return stamp;
    }

    /**
     * The lists returned for the contract grow by one per call (1, 2, 3, 4), so each call returns
     * every placement the contract holds so far, not only the one sent. The details report the
     * status argument of the last call, 4. The four placements by a, b, a, b give sign details for
     * a and then b only.
     */
    @Test
    void placementsAreRecordedOnTheFileAndTheContract() {
        String a = signer().getUserId();
        String b = signer().getUserId();
        String fileId = File.create(info("a.pdf"));
        List<StampInfo> onFile = Stamp.createFile(fileId, List.of(place(a, 1), place(b, 2)));
        StampInfo second = onFile.get(1);
        // The second placement was made for page 2, so place gave it x = 20 and y = 20; user,
        // position, page and size come back as sent.
        assertEquals(List.of(a, b, 20, 20, 2, 80, 40), List.of(onFile.get(0).getUserId(), second.getUserId(),
                second.getX(), second.getY(), second.getPage(), second.getWidth(), second.getHeight()));
        String contractId = File.createContract(info("c.pdf"));
        assertEquals(1, Stamp.createContractFile(contractId, 1, List.of(place(a, 1))).size());
        assertEquals(2, Stamp.createContractFile(contractId, 2, List.of(place(b, 1)), false).size());
        assertEquals(3, Stamp.createContractFile(contractId, 3, List.of(place(a, 2)), false, false).size());
        assertEquals(4, Stamp.createPrivateContractFile(contractId, 4, List.of(place(b, 2))).size());
        ContractDetails details = File.getContractDetails(contractId);
        assertEquals(4, details.getContractStatus());
        assertEquals(List.of(a, b), details.getSignDetails().stream().map(ContractSignDetails::getUserId).toList());
    }

    @Test
    void placementParameterIsRequiredAndEachUserNeedsAStamp() {
        String fileId = File.create(info("a.pdf"));
        // An empty placement list is refused with code 10007.
        assertEquals("10007", error(() -> Stamp.createFile(fileId, List.of())));
        // A user from newUser rather than signer has no stamp here, and a placement for it is
        // refused with 10603.
        String stampless = newUser().getUserId();
        assertEquals("10603", error(() -> Stamp.createFile(fileId, List.of(place(stampless, 1)))));
    }

    @Test
    void contractPathAndCourtUploadFollowTheForm() {
        String contractId = File.createContract(info("c.pdf"));
        Stamp.createContractFile(contractId, 1, List.of(place(signer().getUserId(), 1)), false);
        Stamp.createPrivateContractFile(contractId, 1, List.of(place(signer().getUserId(), 1)));
        // The public call with false and the private call record nothing under court_upload for
        // this contract; only the public call with true does.
        assertNull(server.lastSent("court_upload", contractId));
        Stamp.createContractFile(contractId, 1, List.of(place(signer().getUserId(), 1)), true);
        assertNotNull(server.lastSent("court_upload", contractId));
        // The sign-detail types come out as 1, 2, 1: both public placements give type 1 whatever
        // the flag, and the private one gives type 2.
        assertEquals(List.of(1, 2, 1), File.getContractDetails(contractId).getSignDetails().stream()
                .map(ContractSignDetails::getType).toList());
    }

    @Test
    void platformContractUploadsInPartsAndDownloads() {
        String contractId = File.createContract(info("c.pdf"));
        // The first part is bytes 0 to 4 sent at index 0, so the stored length becomes 5.
        assertEquals(5, File.uploadContractStream(contractId, 0, new ByteArrayInputStream(CONTENT, 0, 5)));
        assertEquals(5, File.getContractUploadLength(contractId));
        // ByteArrayInputStream cuts the length 99 down to what remains after offset 5, so this
        // part carries the rest of CONTENT and the returned total equals CONTENT.length.
        assertEquals(CONTENT.length, File.uploadContractStream(contractId, 5, new ByteArrayInputStream(CONTENT, 5, 99)));
        StampTest.Download contract = download(cb -> File.downloadContract(contractId, cb));
        assertEquals("c.pdf", contract.name());
        assertArrayEquals(CONTENT, contract.content());
    }

    @Test
    void userContractIsArchivedWithItsSignersAndDownloaded() {
        String owner = signer().getUserId();
        AccessToken token = Oauth.getAccessToken(owner);
        // The token overload takes the name, SHA-256 hex, length and whole stream in one call and
        // returns the new contract's id.
        String contractId = File.uploadContractStream(token, "u.pdf", DigestUtils.sha256Hex(CONTENT), CONTENT.length,
                new ByteArrayInputStream(CONTENT));
        Stamp.createContractFile(contractId, 2, List.of(place(owner, 1)));
        // After contractPigeonhole returns true, a further placement is refused with 10608 and the
        // status stays at the 2 set before it.
        assertTrue(File.contractPigeonhole(contractId));
        assertEquals("10608", error(() -> Stamp.createContractFile(contractId, 3, List.of(place(owner, 2)))));
        ContractDetails details = File.getContractDetails(contractId);
        assertEquals(2, details.getContractStatus());
        assertEquals(owner, details.getSignDetails().get(0).getUserId());
        // The token overload of the download must give back exactly the uploaded bytes.
        assertArrayEquals(CONTENT, download(cb -> File.downloadContract(token, contractId, cb)).content());
    }
}
