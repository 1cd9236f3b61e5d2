/*
 * Account lookup result bound from JSON, carrying the user id, token and expiry, and the outcome
 * of the stamp, certificate and verification checks. Unlike AccessToken, it records no creation
 * time, so expiry cannot be judged from this object alone.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AccountInfo {
	@JsonProperty("user_id")
	private String userId;
	@JsonProperty("account_permission")
	private boolean permission;
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("expires_in")
	private long expiresIn;
	@JsonProperty("stamp_result")
	private boolean stampResult;
	@JsonProperty("cert_result")
	private boolean certResult;
	@JsonProperty("verify_result")
	private boolean verifyResult;
	@JsonProperty("verify_msg")
	private String verifyMsg;
	@JsonProperty("verify_statecode")
	private int verifyStatecode;
}
