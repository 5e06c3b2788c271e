/*
 * A data holder for the account, stored as JSON by UserManager. Only password, isVip, vipType,
 * orderNo and openVipFaild have setters, so the other fields change only when new JSON is read.
 */
package com.pelbetec.business.card.loginAndVip.model;

/**
 * The logged-in account. loginType "1" is an account with a password; isVip 1 is a member.
 */
public class User {
    private String username;
    private String password;
    private String nickName;
    private String loginType;
    /**
     * UserManager.isVip tests for exactly 1, so any other number counts as not a member.
     */
    private int isVip;
    /**
     * A string code read by VipTypeFormatter.format: "0", "1" and "2" name a tier, and anything
     * else falls back to the ordinary-user label.
     */
    private String vipType;
    private String vipDay;
    private String orderNo;
    private boolean openVipFaild;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public String getLoginType() {
        return loginType;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getVipType() {
        return vipType;
    }

    public void setVipType(String vipType) {
        this.vipType = vipType;
    }

    public String getVipDay() {
        return vipDay;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isOpenVipFaild() {
        return openVipFaild;
    }

    public void setOpenVipFaild(boolean openVipFaild) {
        this.openVipFaild = openVipFaild;
    }
}
