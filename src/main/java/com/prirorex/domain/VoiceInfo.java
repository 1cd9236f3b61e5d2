/*
 * Call record holding caller, called and the start and end times, each bound to a JSON key. The
 * times are primitive longs, so a missing key reads as 0.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class VoiceInfo {

    @JsonProperty("caller")
    private String caller;
    @JsonProperty("called")
    private String called;
    @JsonProperty("start_time")
    private long startTime;
    @JsonProperty("end_time")
    private long endTime;

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

}
