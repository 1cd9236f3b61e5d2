/*
 * Contract details read from JSON: one entry per signer, plus an overall contract status.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 合同详情
 * 
 */
@Getter
@Setter
public class ContractDetails {
    @JsonProperty("sign_details")
    private List<ContractSignDetails> signDetails;
    @JsonProperty("contract_status")
    private int contractStatus;
}
