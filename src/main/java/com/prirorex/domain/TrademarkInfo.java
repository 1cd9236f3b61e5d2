/*
 * Carries the fields of a trademark application: the applying organisation and its handling user,
 * delivery details, transferee data and the trademark itself. Lombok generates getters and
 * toString, while the explicit setters below are the only way to assign fields. No constructor is
 * declared, so instances start empty. Every field is a reference type, so each one is null until
 * its setter runs.
 */
package com.prirorex.domain;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class TrademarkInfo {
    //申请单号
    private String applyNo;

    //主体名称
    private String orgName;

    //主体证件号码
    private String orgCode;

    //经办人名称
    private String userName;

    //经办人证件号码
    private String userCard;
    /**
     * 送达类型（寄送地址类型）
     */
    private String sentType;
    //寄送地址
    private String sentAddress;
    //寄送邮箱
    private String sentEmail;
    //商标个数
    private Integer number;
    //受让人
    private String acceptName;
    //受让人证件号
    private String acceptCode;
    //商标注册号
    private String trademarkCode;
    //商标类型
    private String trademarkType;
    //商标名称
    private String trademarkName;
    //商标当前状态
    private Integer trademarkStatus;
    //申请时间
    private Long trademarkApplyTime;
    //受让人是否是企业 true 企业 false个人
    private Boolean acceptIsEnterprise;
    //视频对接的参数
    private String videoUrl;

    /**
     * Like every other field, phone is stored as given, with no format check.
     */
    private String phone;

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserCard(String userCard) {
        this.userCard = userCard;
    }

    public void setSentType(String sentType) {
        this.sentType = sentType;
    }

    public void setSentAddress(String sentAddress) {
        this.sentAddress = sentAddress;
    }

    public void setSentEmail(String sentEmail) {
        this.sentEmail = sentEmail;
    }

    /**
     * number is an Integer, so null stays distinct from 0. Nothing here ties it to the single
     * trademarkCode field.
     */
    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setAcceptName(String acceptName) {
        this.acceptName = acceptName;
    }

    public void setAcceptCode(String acceptCode) {
        this.acceptCode = acceptCode;
    }

    public void setTrademarkCode(String trademarkCode) {
        this.trademarkCode = trademarkCode;
    }

    public void setTrademarkType(String trademarkType) {
        this.trademarkType = trademarkType;
    }

    public void setTrademarkName(String trademarkName) {
        this.trademarkName = trademarkName;
    }

    /**
     * trademarkStatus is a boxed Integer, so an unknown status stays null instead of reading as 0.
     */
    public void setTrademarkStatus(Integer trademarkStatus) {
        this.trademarkStatus = trademarkStatus;
    }

    public void setTrademarkApplyTime(Long trademarkApplyTime) {
        this.trademarkApplyTime = trademarkApplyTime;
    }

    /**
     * Being a Boolean wrapper, null is a third state besides enterprise and individual.
     */
    public void setAcceptIsEnterprise(Boolean acceptIsEnterprise) {
        this.acceptIsEnterprise = acceptIsEnterprise;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
