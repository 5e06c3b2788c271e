/*
 * format and toVipTypeCode are inverses over NAMES, where the array index is the code. Unknown
 * input gives the ordinary-user label or an empty string.
 */
package com.pelbetec.business.card.util;

/**
 * Membership tier names and their codes: 永久会员 "0", 年度会员 "1", 月度会员 "2".
 */
public class VipTypeFormatter {
    private static final String[] NAMES = {"永久会员", "年度会员", "月度会员"};

    public static String format(String vipType) {
        for (int i = 0; i < NAMES.length; i++) {
            // Comparing String.valueOf(i) to vipType lets a null type fall through to the default.
            if (String.valueOf(i).equals(vipType)) {
                return NAMES[i];
            }
        }
        return "普通用户";
    }

    public static String toVipTypeCode(String vipName) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(vipName)) {
                return String.valueOf(i);
            }
        }
        return "";
    }
}
