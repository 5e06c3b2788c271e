package com.pelbetec.business.card.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price arithmetic.
 */
public class PriceUtils {
    /**
     * The price of one day, price / days, rounded half up to scale decimals, e.g. 48 over 365
     * days with scale 2 is "0.13".
     */
    public static String calcDailyPrice(double price, double days, int scale) {
        return BigDecimal.valueOf(price).divide(BigDecimal.valueOf(days), scale, RoundingMode.HALF_UP).toPlainString();
    }
}
