/*
 * Result of querying an evidence chain: a success flag, a status, the chain id, and its nodes with
 * their count.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询存证结果
 * 
 */
@Getter
@Setter
public class ChainResult {
    @JsonProperty("result")
    private boolean    result;
    @JsonProperty("status")
    private  Integer    status;
    @JsonProperty("chain_id")
    private String     chainId;
    @JsonProperty("node_list")
    private List<FileNodeInfoVO> nodeInfos;
    @JsonProperty("node_count")
    private Long     nodesCount;
}
