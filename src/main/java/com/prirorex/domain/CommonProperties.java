/*
 * Catch-all response body bound from JSON, with user, file, contract, stamp, certificate,
 * voice-call and verification fields. Any absent key leaves its field null, false or 0.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommonProperties {
	@JsonProperty("user_id")
	private String userId;
	@JsonProperty("file_id")
	private String fileId;
	@JsonProperty("contract_id")
	private String contractId;
	@JsonProperty("file_hash_id")
	private String fileHashId;
	@JsonProperty("file_hash_result")
	private boolean fileHashResult;
	@JsonProperty("hash_exist")
	private boolean hashExist;
	@JsonProperty("upload_length")
	private long uploadLength;
	@JsonProperty("voice_call")
	private boolean voiceCall;
	@JsonProperty("stamp")
	private boolean stamp;
	@JsonProperty("cert")
	private boolean cert;
	@JsonProperty("cert_status")
	private String certStatus;
	@JsonProperty("cert_install")
	private boolean certInstall;
	/**
	 * Has no JsonProperty, so it binds under its own name, webpage.
	 */
	private boolean webpage;
	@JsonProperty("stamps")
	private List<StampInfo> stamps;
	/**
	 * This key is camelCase, unlike the snake_case keys around it, so the JSON must send it
	 * exactly as fileHashInfos.
	 */
	@JsonProperty("fileHashInfos")
	private List<FileHashInfo> fileHashInfos;
	@JsonProperty("files")
	private List<FileInfo> files;
	@JsonProperty("voices")
	private List<VoiceInfo> voices;
	/**
	 * A primitive int, so a response without sms_seq yields 0, which looks the same as a real
	 * value of 0.
	 */
	@JsonProperty("sms_seq")
	private int smsSeq;
	@JsonProperty("verify")
	private boolean verify;
	@JsonProperty("verify_info")
	private boolean verifyInfo;
	@JsonProperty("result")
	private boolean result;
	@JsonProperty("verify_msg")
	private String verifyMsg;
	@JsonProperty("verify_statecode")
	private int verifyStatecode;
	@JsonProperty("verify_url")
	private String verifyUrl;
	@JsonProperty("name")
	private String name;
	@JsonProperty("apply_no")
	private String applyNo;
	@JsonProperty("evidence_num")
	private String evidenceNum;
	@JsonProperty("extract_code")
	private String extractCode;
}
