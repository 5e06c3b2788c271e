/*
 * The tiers in obj keep the order they had in the answer, and obj is null, not empty, when the
 * answer leaves it out.
 */
package com.pelbetec.business.card.loginAndVip.model;

import java.util.List;

/**
 * The answer of api/queryVipPriceByKey: the membership tiers.
 */
public class VipConfigModel {
    private int code;
    private String msg;
    private List<VipGoodsModel> obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<VipGoodsModel> getObj() {
        return obj;
    }
}
