/*
 * Jackson target for an authentication reply, mapping msg, statcode and result to keys of the same
 * names. When a key is absent, statcode reads 0 and result reads false.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class UserAuthResult {
    @JsonProperty("msg")
    private String msg;
    @JsonProperty("statcode")
    private int statcode;
    @JsonProperty("result")
    private boolean result;

    public UserAuthResult() {
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStatcode(int statcode) {
        this.statcode = statcode;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

}
