/*
 * Gathers a user's identity documents, bank card details, signing-payment data and key settings
 * into one object. Lombok generates getters, and explicit setters write each field. No constructor
 * is declared, so callers start from an empty object. ignoreCard is the only primitive, so it
 * defaults to false while every other field starts as null.
 */
package com.prirorex.domain;

import lombok.Getter;

@Getter
public class UserInfo {
    private String userId;//用户标识
    private String card;//证件号码
    private String cardType;//证件类型
    private String realName;//真实姓名
    /**
     * The three photo fields are plain Strings, and this class imposes no encoding or size rule on
     * them.
     */
    private String photo;//验证照片
    private String photoFront;   //身份证正面照
    private String photoReverse;      //身份证背面照
    /**
     * 是否忽略证件验证
     */
    private boolean ignoreCard;
    /**
     * bank and accountNo are independent fields, and nothing here copies one into the other.
     */
    private String bank;//银行卡号
    private String phone;//银行预留手机号
    private String code;       //签大字用的代码
    private String accountName;     //签大字，付款用  卡户名
    private String accountNo;       //签大字，付款用  银行卡
    /**
     * money is a String, so no numeric range or rounding applies here: "100.50" is kept exactly as
     * typed.
     */
    private String money;       //签大字，付款用  签约金额
    private String verifyCode;  //短信校验码
    private String authType;//银行授权方式
    private String keyType;//密钥类型
    private String key;//加密的时候加密密钥
    private String keyName;//证书别名
    /**
     * userName and realName are held separately, and neither setter touches the other.
     */
    private String userName;//用户名称
    private String accountBank; //银行代码
    private String accountProv;       //银行卡所属省
    private String accountCity;    //银行卡所属市
    /**
     * branchNo, accountBank, accountProv and accountCity are all free text, and no consistency
     * between them is checked here.
     */
    private String branchNo;    //支行代码(联行号)
    private String cardPlace; //开户行市县


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPhotoFront(String photoFront) {
        this.photoFront = photoFront;
    }

    public void setPhotoReverse(String photoReverse) {
        this.photoReverse = photoReverse;
    }

    /**
     * A primitive cannot represent "not given", so setting false is the same as never calling this
     * setter.
     */
    public void setIgnoreCard(boolean ignoreCard) {
        this.ignoreCard = ignoreCard;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAccountBank(String accountBank) {
        this.accountBank = accountBank;
    }

    public void setAccountProv(String accountProv) {
        this.accountProv = accountProv;
    }

    public void setAccountCity(String accountCity) {
        this.accountCity = accountCity;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }

    public void setCardPlace(String cardPlace) {
        this.cardPlace = cardPlace;
    }
}
