/*
 * Describes a web page capture request: the target URL, an optional cookie, a browser engine code,
 * a notification URL and extra parameters. Three fields use snake_case JSON keys. Every
 * constructor requires url and notifyUrl, and setters change any field afterwards.
 */
package com.prirorex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class WebPageInfo {
    /**
     * These are the only browser codes defined. browser is a plain int, so nothing here rejects
     * other values.
     */
    public static final int IE = 1;
    public static final int WEBKIT = 2;
    private String url;
    private String cookie;
    /**
     * 1：IE FOR TRADITIONAL PAGE;
     * 2: WebKit FOR MORDEN PAGE
     */
    private int browser;
    @JsonProperty("notify_url")
    private String notifyUrl;
    @JsonProperty("extra_param")
    private String extraParam;
    @JsonProperty("user_name")
    private String userName;

    /**
     * preview is a primitive, so it stays 0 unless setPreview is called.
     */
    private int preview;

    //存证服务
    private Boolean uploadCourt;
    //是否需要第三方确认
    private Boolean needConfirm;

    /**
     * Leaves browser at 0, which matches neither IE nor WEBKIT. The remaining object fields stay
     * null.
     */
    public WebPageInfo(String url, String notifyUrl) {
        this.url = url;
        this.notifyUrl = notifyUrl;
    }

    /**
     * Same as the five-argument constructor minus the cookie, which stays null.
     */
    public WebPageInfo(String url, String notifyUrl, int browser, String extraParam) {
        this.browser = browser;
        this.extraParam = extraParam;
        this.notifyUrl = notifyUrl;
        this.url = url;
    }

    /**
     * cookie and extraParam are both Strings that follow browser, so swapping them still compiles.
     * A call like (u, n, 2, params, cookie) silently stores each in the other's field.
     */
    public WebPageInfo(String url, String notifyUrl, int browser, String cookie, String extraParam) {
        this.browser = browser;
        this.cookie = cookie;
        this.extraParam = extraParam;
        this.notifyUrl = notifyUrl;
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setBrowser(int browser) {
        this.browser = browser;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPreview(int preview) {
        this.preview = preview;
    }

    public void setUploadCourt(Boolean uploadCourt) {
        this.uploadCourt = uploadCourt;
    }

    public void setNeedConfirm(Boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

}
