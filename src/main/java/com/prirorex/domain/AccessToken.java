/*
 * Access token bound from a JSON response. It records its local creation time so that its expiry
 * can be checked later.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AccessToken {
	@JsonProperty("user_id")
	private String userId;
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("expires_in")
	private long expiresIn;
	private long createTime = System.currentTimeMillis();

	public boolean isExpired() {
		// Treats expiresIn as seconds counted from createTime, so with expires_in 7200 the token
		// is expired once more than 7,200,000 ms have passed.
		return createTime + expiresIn * 1000 < System.currentTimeMillis();
	}

	public String getAuthorization() {
		return "OAuth2 " + getAccessToken();
	}
}
