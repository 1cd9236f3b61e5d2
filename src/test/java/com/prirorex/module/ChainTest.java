/*
 * Tests the evidence-chain calls of Chain against the server. It covers creating chains, adding
 * file and hash nodes until a last node completes the chain, and finishing a chain against a
 * template of required node names. It also covers listing nodes and downloading the confirmation
 * document, its extract code and a zip of the file contents. Several tests build on
 * completedChain, which leaves a chain of three nodes, and blank inputs are shown to be refused
 * locally with 10007.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.PrirorexConfig;
import com.prirorex.StandInFixture;
import com.prirorex.domain.ChainNodeInfo;
import com.prirorex.domain.ChainResult;
import com.prirorex.domain.FileNodeInfoVO;
import com.prirorex.exception.ErrorResult;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ChainTest extends StandInFixture {

    /**
     * The node carries the SHA-256 of the UTF-8 content and its byte count, so the server can
     * check the uploaded stream against both.
     */
    private static ChainNodeInfo node(String chainId, String name, String content, Boolean isLast) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ChainNodeInfo node = new ChainNodeInfo(chainId, DigestUtils.sha256Hex(bytes), Chain.SHA256,
                (long) bytes.length, "describe " + name, isLast);
        node.setName(name);
        return node;
    }

    private static Boolean upload(ChainNodeInfo node, String content) {
        return Chain.uploadNode(node, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** A completed chain with a file node "a", a hash node (MD5) and a last file node "c". */
    private static String completedChain() {
        String chainId = Chain.createChain("chain", null);
        assertTrue(upload(node(chainId, "a", "first", false), "first"));
        // A hash node has no content; 6 is the byte length of "second".
        ChainNodeInfo hashNode = new ChainNodeInfo(chainId, DigestUtils.md5Hex("second"), Chain.MD5, 6L, "hash only");
        hashNode.setName("b");
        assertTrue(Chain.uploadHashNode(hashNode));
        // isLast set to true completes the chain.
        assertTrue(upload(node(chainId, "c", "third", true), "third"));
        return chainId;
    }

    @Test
    void nodesAreAddedUntilTheLastCompletesTheChain() {
        String chainId = completedChain();
        assertFalse(chainId.isEmpty());
        // Once the chain is completed, any further node is refused with 10701.
        ErrorResult closed = refused(() -> upload(node(chainId, "d", "late", false), "late"));
        assertEquals("10701", closed.getError());
    }

    @Test
    void finishingNeedsEveryTemplateNode() {
        // The template lists the required node names separated by a comma and a space.
        String chainId = Chain.createChain("contract chain", "contract, invoice");
        assertTrue(upload(node(chainId, "contract", "terms", false), "terms"));
        ErrorResult missing = refused(() -> Chain.finishChain(chainId));
        assertEquals("10240", missing.getError());
        assertEquals("存证链缺少模板节点", missing.getErrorCode());
        // The name of the missing node comes back in errorExtendInfo.
        assertEquals("invoice", missing.getErrorExtendInfo());
        assertTrue(upload(node(chainId, "invoice", "bill", false), "bill"));
        assertTrue(Chain.finishChain(chainId));
    }

    @Test
    void nodesOfAChainAreListed() {
        String chainId = completedChain();
        ChainResult result = Chain.getNodes(chainId);
        assertTrue(result.isResult());
        // A completed chain reports status 1 and counts all three nodes, the hash node included.
        assertEquals(1, result.getStatus());
        assertEquals(chainId, result.getChainId());
        assertEquals(3L, result.getNodesCount());
        // Index 1 is the second node added, the hash node, which the listing marks as type 2.
        FileNodeInfoVO hashNode = result.getNodeInfos().get(1);
        assertEquals(DigestUtils.md5Hex("second"), hashNode.getHash());
        assertEquals(Chain.MD5, hashNode.getAlg());
        assertEquals(2, hashNode.getType());
        assertEquals(6L, hashNode.getLength());
        assertEquals("hash only", hashNode.getDescribe());
        assertTrue(hashNode.getCreateTime() > 0 && !hashNode.getCode().isEmpty());
    }

    @Test
    void confirmationDocumentAndItsExtractCode() {
        String chainId = completedChain();
        StringBuilder doc = new StringBuilder();
        Chain.downloadChainConfirm(chainId, file -> {
            // The document name is built from the chain id.
            assertEquals("chain-" + chainId + "-confirm.txt", file.getName());
            doc.append(new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        });
        assertTrue(doc.indexOf("chain_id: " + chainId) >= 0 && doc.indexOf("node_count: 3") >= 0, doc.toString());
        assertTrue(doc.indexOf(DigestUtils.md5Hex("second")) >= 0, doc.toString());

        String code = Chain.getChainConfirmExtractCode(chainId, false);
        // null and false give the same code; true gives a different one.
        assertEquals(code, Chain.getChainConfirmExtractCode(chainId, null));
        assertNotEquals(code, Chain.getChainConfirmExtractCode(chainId, true));
    }

    @Test
    void zipHoldsTheContentOfEachFileNode() {
        String chainId = completedChain();
        List<String> contents = new ArrayList<>();
        Chain.downloadChainFileZip(chainId, file -> {
            ZipInputStream zip = new ZipInputStream(file.getInputStream());
            while (zip.getNextEntry() != null) {
                contents.add(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        // Only file nodes are zipped, in the order they were added, so the hash node adds no
        // entry.
        assertEquals(List.of("first", "third"), contents);
    }

    @Test
    void blankParametersAreRefusedBeforeAnyRequest() {
        String url = PrirorexConfig.getValue("url");
        // Port 1 makes any real request fail with a connection error, so the 10007 answers can
        // only be local refusals; the finally block restores the url for later tests.
        PrirorexConfig.updateProperties(PrirorexConfig.URL, "http://localhost:1");
        try {
            List<ErrorResult> refusals = new ArrayList<>();
            refusals.add(refused(() -> Chain.createChain(" ", "a")));
            refusals.add(refused(() -> Chain.finishChain("")));
            refusals.add(refused(() -> Chain.getNodes(null)));
            refusals.add(refused(() -> Chain.uploadNode(node("1", "a", "x", true), null)));
            // Each lambda blanks one required field of a fresh node, so every refusal is due to
            // that field alone.
            List<Consumer<ChainNodeInfo>> blanks = List.of(n -> n.setChainId(" "), n -> n.setName(null),
                    n -> n.setHash(""), n -> n.setDescribe(" "), n -> n.setLength(null), n -> n.setAlg(null));
            for (Consumer<ChainNodeInfo> blank : blanks) {
                ChainNodeInfo node = node("1", "a", "x", true);
                blank.accept(node);
                refusals.add(refused(() -> Chain.uploadHashNode(node)));
            }
            refusals.forEach(r -> assertEquals("10007", r.getError()));
        } finally {
            PrirorexConfig.updateProperties(PrirorexConfig.URL, url);
        }
    }

    @Test
    void refusalsOtherThanTheTemplateOnePassThroughUploadUnchanged() {
        // An empty template is accepted and requires no nodes.
        String chainId = Chain.createChain("chain", "");
        ErrorResult mismatch = refused(() -> upload(node(chainId, "a", "signed", false), "forged"));
        assertEquals("10704", mismatch.getError());
        assertEquals("节点内容摘要不一致", mismatch.getErrorCode());
        // The refusal reaches the caller unchanged and without extend info, and the rejected node
        // is not stored.
        assertNull(mismatch.getErrorExtendInfo());
        assertEquals(0L, Chain.getNodes(chainId).getNodesCount());
    }
}
