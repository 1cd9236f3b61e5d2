/*
 * Name, length and hash of one file, as sent to or returned by the server, with an optional type
 * and flags.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FileHashInfo {
    // 名称
    @JsonProperty("name")
    private String            name;
    // 长度
    @JsonProperty("length")
    private long              length;
    // 哈希
    @JsonProperty("hash")
    private String            hash;
    // 文件创建时间
    private long              file_create_time;
    // 类型
    private long              type;
    // 哈希对应的文件 是否上传
    @JsonProperty("exist")
    private boolean           exist;
    /**
     * Held as a String here, while ChainNodeInfo stores its algorithm as an Integer.
     */
    @JsonProperty("alg")
    private String            alg;
    @JsonProperty("create_time")
    private long              create_time;

    /**
     * Leaves type at 0 and the other optional fields at their defaults.
     */
    public FileHashInfo(String name, long length, String hash) {
        this.name = name;
        this.length = length;
        this.hash = hash;
    }

    /**
     * Same as the constructor above, but also sets type.
     */
    public FileHashInfo(String name, long length, String hash, long type) {
        this.name = name;
        this.length = length;
        this.hash = hash;
        this.type = type;
    }
}
