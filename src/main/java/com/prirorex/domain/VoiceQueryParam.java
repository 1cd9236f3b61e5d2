/*
 * Adds nothing to the inherited since id, max id and count paging fields.
 */
package com.prirorex.domain;

public class VoiceQueryParam extends BaseQueryParam {

}
