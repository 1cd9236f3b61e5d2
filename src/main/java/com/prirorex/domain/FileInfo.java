/*
 * Holds the metadata for one piece of electronic evidence that is exchanged as JSON. Every use
 * shares the fields id, name, length and hash. The remaining fields fall into groups for court
 * preservation, web page capture, call recording and configuration. Lombok generates getters,
 * setters and toString, and @JsonProperty maps several camelCase fields to snake_case keys. Each
 * constructor fills the common fields and at most one group. Fields a constructor skips keep Java
 * defaults: null for objects and 0 for long.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FileInfo {

    /**
     * Only the four constructors that take an id set it, so an object built with the
     * three-argument constructor has a null id.
     */
    private String id;//用户请求ID，原样返回
    private String name;//文件名
    /**
     * length is a primitive long, so an unset size reads as 0 rather than null.
     */
    private long length;//文件大小(bytes)
    /**
     * uploadHash and needConfirm are Boolean wrappers, so null (not given) stays distinct from
     * false.
     */
    private Boolean uploadHash;//是否上传hash值
    /**
     * Serialized under the key "hash", not "shaHex". The hex text is stored as given, with no
     * length or character check.
     */
    @JsonProperty("hash")
    private String shaHex;//hash值（16进制）
    private long fileCreateTime;//文件创建时间 单位ms
    private String comment;//电子数据备注信息
    /*
    * 法庭内容
    * */
    //证据保全时间(开始时间)
    @JsonProperty("save_time")
    private long saveTime;

    //证据存证类型
    @JsonProperty("file_type")
    private String fileType;

    //文件唯一ID(同一存证类型唯一)
    @JsonProperty("file_id")
    private String fileId;
    //文件查询码
    @JsonProperty("file_code")
    private String fileCode;
    //文件标签
    private String label;

    /*
     * 网页内容
     * */
    //网页第一次固化时间
    @JsonProperty("load_time")
    private long loadTime;
    private String url;
    //目标IP
    @JsonProperty("dest_ip")
    private String destIp;
    //源IP
    @JsonProperty("src_ip")
    private String srcIp;
    private String tracert;
    private String hosts;


    /*
     * 通话内容
     * */
    //主叫
    private String caller;
    // 被叫
    private String called;
    //开始时间戳
    @JsonProperty("start_time")
    private long startTime;
    //结束时间戳
    @JsonProperty("end_time")
    private long endTime;
    //时间长度
    @JsonProperty("time_length")
    private long timeLength;

    /**
     * Read and written as hash_type. It stays 0 unless the five-argument constructor or the setter
     * supplies it.
     */
    @JsonProperty("hash_type")
    private long hashType;//哈希类型


    /* 配置信息*/
    //用户名称
    @JsonProperty("user_name")
    private String userName;

    //业务数据
    private String data;
    //数据类型
    @JsonProperty("data_type")
    private String dataType;
    //是否需要确认
    private Boolean needConfirm;

    /**
     * The no-argument constructor lets Jackson create an empty instance and then fill it through
     * the setters.
     */
    public FileInfo() {

    }

    /**
     * Fills only the common fields, so every group field keeps its default.
     */
    public FileInfo(String id, String name, long length, String shaHex) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.shaHex = shaHex;
    }

    /**
     * Same as the four-argument constructor plus hashType. The int argument widens to long, so 2
     * becomes 2L.
     */
    public FileInfo(String id, String name, long length, String shaHex, int hashType) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.shaHex = shaHex;
        this.hashType = hashType;
    }

    public FileInfo(String name, long length, String shaHex) {
        this.name = name;
        this.length = length;
        this.shaHex = shaHex;
    }

    /**
     * Web page variant: fills the common fields and the web page group, leaving the call and court
     * fields at their defaults.
     */
    public FileInfo(String id, String name, long length, String shaHex, long loadTime, String url, String destIp, String srcIp, String tracert, String hosts) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.shaHex = shaHex;
        this.loadTime = loadTime;
        this.url = url;
        this.destIp = destIp;
        this.srcIp = srcIp;
        this.tracert = tracert;
        this.hosts = hosts;
    }


    /**
     * Call variant. timeLength is stored exactly as passed and is not derived from the times, so
     * start 1000 and end 4000 do not make it 3000.
     */
    public FileInfo(String id, String name, long length, String shaHex, String caller, String called, long startTime, long endTime, long timeLength) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.shaHex = shaHex;
        this.caller = caller;
        this.called = called;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeLength = timeLength;
    }
}
