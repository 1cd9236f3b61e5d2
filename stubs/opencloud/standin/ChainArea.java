/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: evidence chains of
 * the signing app, their file and hash nodes, the chain's confirmation document (a plain-text
 * stand-in) with its extract code, and a zip of the file nodes' content.
 */
package opencloud.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps evidence chains in an in-memory map by id and registers the chain and confirmation routes
 * at construction. Every handler but create reaches its chain through chain(), which refuses a
 * chain of another app. Nodes can be added until the chain completes, either through complete.json
 * or through a node sent with is_last, which counts towards the template check before it is
 * stored. complete() requires every template name to be held, then stamps completeTime, after
 * which adding nodes or completing again fails. The confirmation text and extract code need a
 * completed chain. The zip does not, and it holds only the file nodes' bytes.
 */
final class ChainArea {
    /** Node types in node_list. */
    private static final int FILE_NODE = 1;
    private static final int HASH_NODE = 2;

    private final StandInServer server;
    private final Map<String, ChainRec> chains = new HashMap<>();

    /** A chain; template = the node names it must hold before it completes. */
    private static final class ChainRec {
        final String id;
        final String appKey;
        final String name;
        final List<String> template;
        final long createTime = System.currentTimeMillis();
        final List<Node> nodes = new ArrayList<>();
        long completeTime;
        String extractCode;

        ChainRec(String id, String appKey, String name, List<String> template) {
            this.id = id;
            this.appKey = appKey;
            this.name = name;
            this.template = template;
        }

        boolean complete() {
            return completeTime != 0;
        }
    }

    /** A node; content is null for a hash node. */
    private record Node(String code, String name, String hash, int alg, int type, long length, String describe,
                        long createTime, byte[] content) {
    }

    ChainArea(StandInServer server) {
        this.server = server;
        server.route("POST", "chain/create.json", this::create);
        server.route("POST", "chain/upload.json", req -> addNode(req, FILE_NODE));
        server.route("POST", "chain/upload_hash.json", req -> addNode(req, HASH_NODE));
        server.route("POST", "chain/complete.json", req -> {
            complete(chain(req), null);
            return Reply.json("result", true);
        });
        server.route("GET", "chain/get_nodes.json", this::nodes);
        server.route("GET", "confirm/download.json", this::confirm);
        server.route("GET", "confirm/code.json", this::extractCode);
        server.route("GET", "chain/file/download.json", this::zip);
    }

    private Reply create(Req req) {
        App app = req.app();
        String name = req.need("name");
        String names = req.opt("template");
        List<String> template = names == null ? List.of()
                : Arrays.stream(names.split(",")).map(String::trim).filter(n -> !n.isEmpty()).toList();
        ChainRec chain = new ChainRec(server.nextId(), app.key, name, template);
        chains.put(chain.id, chain);
        return Reply.json("chain_id", chain.id);
    }

    /** The signing app's chain named by chain_id. */
    private ChainRec chain(Req req) {
        App app = req.app();
        ChainRec chain = chains.get(req.need("chain_id"));
        if (chain == null || !chain.appKey.equals(app.key)) {
            throw new ApiError("10700", "存证链不存在");
        }
        return chain;
    }

    private Reply addNode(Req req, int type) {
        ChainRec chain = chain(req);
        if (chain.complete()) {
            throw new ApiError("10701", "存证链已完成，不能再添加节点");
        }
        String name = req.need("name");
        String hash = req.need("hash");
        String describe = req.need("describe");
        long length = req.needLong("length");
        String alg = req.need("alg");
        if (!alg.matches("[123]")) {
            throw new ApiError("10702", "摘要算法无效");
        }
        byte[] content = type == FILE_NODE ? req.needContent() : null;
        if (content != null && content.length != length) {
            throw new ApiError("10703", "节点内容长度不一致");
        }
        if (content != null && !Digests.hex(Integer.parseInt(alg), content).equalsIgnoreCase(hash)) {
            throw new ApiError("10704", "节点内容摘要不一致");
        }
        Node node = new Node(server.nextId(), name, hash, Integer.parseInt(alg), type, length, describe,
                System.currentTimeMillis(), content);
        if ("true".equals(req.opt("is_last"))) {
            complete(chain, node);
        }
        chain.nodes.add(node);
        return Reply.json("result", true);
    }

    /** Completes the chain, which must hold every template node (with the node about to be added). */
    private void complete(ChainRec chain, Node adding) {
        if (chain.complete()) {
            throw new ApiError("10701", "存证链已完成");
        }
        for (String wanted : chain.template) {
            boolean held = chain.nodes.stream().anyMatch(n -> n.name.equals(wanted))
                    || adding != null && adding.name.equals(wanted);
            if (!held) {
                throw new ApiError("10240", json(Map.of("msg", "存证链缺少模板节点", "temp_code", wanted)));
            }
        }
        chain.completeTime = System.currentTimeMillis();
    }

    private static String json(Object value) {
        try {
            return Reply.JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply nodes(Req req) {
        ChainRec chain = chain(req);
        List<Map<String, Object>> list = chain.nodes.stream().map(ChainArea::nodeMap).toList();
        return Reply.json("result", true, "status", chain.complete() ? 1 : 0, "chain_id", chain.id,
                "node_list", list, "node_count", list.size());
    }

    private static Map<String, Object> nodeMap(Node node) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", node.code);
        map.put("hash", node.hash);
        map.put("alg", node.alg);
        map.put("type", node.type);
        map.put("length", node.length);
        map.put("describe", node.describe);
        map.put("createTime", node.createTime);
        return map;
    }

    private ChainRec completed(Req req) {
        ChainRec chain = chain(req);
        if (!chain.complete()) {
            throw new ApiError("10705", "存证链未完成");
        }
        return chain;
    }

    /** The confirmation document: facts of the stored chain and its nodes. */
    private Reply confirm(Req req) {
        ChainRec chain = completed(req);
        StringBuilder doc = new StringBuilder("存证确认书 (stand-in)\n")
                .append("chain_id: ").append(chain.id).append('\n')
                .append("name: ").append(chain.name).append('\n')
                .append("app_key: ").append(chain.appKey).append('\n')
                .append("template: ").append(String.join(",", chain.template)).append('\n')
                .append("created: ").append(Instant.ofEpochMilli(chain.createTime)).append('\n')
                .append("completed: ").append(Instant.ofEpochMilli(chain.completeTime)).append('\n')
                .append("node_count: ").append(chain.nodes.size()).append('\n');
        for (Node node : chain.nodes) {
            doc.append("node ").append(node.code).append(": name=").append(node.name)
                    .append(" type=").append(node.type == FILE_NODE ? "file" : "hash")
                    .append(" alg=").append(node.alg).append(" hash=").append(node.hash)
                    .append(" length=").append(node.length).append(" describe=").append(node.describe)
                    .append(" created=").append(Instant.ofEpochMilli(node.createTime)).append('\n');
        }
        return Reply.file("chain-" + chain.id + "-confirm.txt", doc.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply extractCode(Req req) {
        ChainRec chain = completed(req);
        if (chain.extractCode == null || "1".equals(req.opt("refresh"))) {
            chain.extractCode = server.randomDigits(8);
        }
        return Reply.json("extract_code", chain.extractCode);
    }

    /** A zip with one entry "<node code>-<node name>" per file node. */
    private Reply zip(Req req) throws IOException {
        ChainRec chain = chain(req);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Node node : chain.nodes) {
            if (node.content != null) {
                entries.put(node.code + "-" + node.name, node.content);
            }
        }
        return Reply.file("chain-" + chain.id + "-files.zip", Reply.zip(entries));
    }
}
