/*
 * Signing details for one party to a contract, bound from JSON. Every field uses a wrapper type,
 * so an absent key stays null rather than 0.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ContractSignDetails {
    @JsonProperty("type")
    private Integer type;
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("user_name")
    private String userName;
    /**
     * startTime and signTime are kept as raw Long values, with no date conversion in this class.
     */
    @JsonProperty("start_time")
    private Long startTime;
    @JsonProperty("sign_time")
    private Long signTime;
    @JsonProperty("status")
    private Integer status;
    @JsonProperty("sign_check_mark")
    private Integer signCheckMark;
    @JsonProperty("stamp_check_mark")
    private Integer stampCheckMark;
}
