/*
 * EventBus event that carries a string flag. Its single factory, refreshUserEvent, builds one for
 * which isRefreshUser returns true, and the private constructor stops any other flag from being
 * created.
 */
package com.pelbetec.business.card.entity;

/**
 * 为EventBus定义一些事件
 */

public class MessageEvent {
    /**
     * 刷新用户记录
     */
    private final static String flagRefreshUser = "refreshUser";

    private final String flag;

    private MessageEvent(String flag) {
        this.flag = flag;
    }

    public static MessageEvent refreshUserEvent() {
        return new MessageEvent(flagRefreshUser);
    }

    public boolean isRefreshUser() {
        return flag.equals(flagRefreshUser);
    }
}
