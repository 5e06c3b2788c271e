package com.pelbetec.business.card.loginAndVip.model;

/**
 * An API answer without data, such as the one of api/delAccount.
 */
public class AdConfigModel {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
