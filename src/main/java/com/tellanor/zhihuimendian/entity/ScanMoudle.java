/*
 * Holds the fields of one scanned code, all as strings, including amounts such as money, balance
 * and point, so any arithmetic needs the caller to parse them first. It is Serializable so that a
 * whole instance can travel in an Intent or Bundle extra.
 */
package com.tellanor.zhihuimendian.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default one is derived from the class shape and changes
 * when fields are added or removed, which breaks reading back older serialized copies.
 */
public class ScanMoudle implements Serializable {
    private String type;
    private String money;
    private String perMoney;
    private String disAndPrice;
    private String name;
    private String timeCard;
    private String timeUnit;
    private String balance;
    private String useLimitTime;
    private String limitTime;
    private String mcid;
    private String storeId;
    private String cid;
    private String accountId;
    private String effective;
    private String point;
    private String code;
    private String goodsNum;
    private String goodsId;

    /**
     * Only type, money, storeId and code have setters; every other field can be filled only by
     * some means outside this class's methods.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getPerMoney() {
        return perMoney;
    }

    public String getDisAndPrice() {
        return disAndPrice;
    }

    public String getName() {
        return name;
    }

    public String getTimeCard() {
        return timeCard;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public String getBalance() {
        return balance;
    }

    public String getUseLimitTime() {
        return useLimitTime;
    }

    public String getLimitTime() {
        return limitTime;
    }

    public String getMcid() {
        return mcid;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getCid() {
        return cid;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEffective() {
        return effective;
    }

    public String getPoint() {
        return point;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    public String getGoodsId() {
        return goodsId;
    }
}
