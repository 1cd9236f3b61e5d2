/*
 * Holds a stamp placement (x, y, page, width, height) whose userId is read and written as the JSON
 * field user_id.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 盖章位置信息
 */
@Getter
@Setter
@ToString
public class StampInfo {
    @JsonProperty("user_id")
    private String userId;
    private int x;
    private int y;
    private int page;
    private int width;
    private int height;
}
