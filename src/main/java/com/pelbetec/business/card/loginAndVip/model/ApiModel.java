/*
 * There are only getters, so the fields are filled by a deserializer, and obj stays null when the
 * answer carries no user.
 */
package com.pelbetec.business.card.loginAndVip.model;

/**
 * An API answer carrying a user.
 */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
