/*
 * Two flags read from JSON: whether the account exists and whether it has permission.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AccountExist {
	@JsonProperty("account_permission")
	private boolean permission;
	@JsonProperty("account_exist")
	private boolean exist;
}
