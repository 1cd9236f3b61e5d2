/*
 * Lombok-accessor holder for one file node's code, hash, numeric type fields, length, description
 * and creation time.
 */
package com.prirorex.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class FileNodeInfoVO {
    private String code;
    private String hash;
    private Integer alg;
    private Integer type;
    private Long length;
    private String describe;
    private Long createTime;
}
