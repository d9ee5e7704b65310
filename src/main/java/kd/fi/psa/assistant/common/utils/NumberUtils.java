/*
 * Static helpers for BigDecimal values and percent strings: null becomes zero, rounding is half-up
 * to a given scale, and a percent string has its '%' signs removed, is converted through
 * ChartUnitEnum.PERCENT, and gets one '%' added back.
 */
package kd.fi.psa.assistant.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;

public final class NumberUtils {
    public static BigDecimal setScale(BigDecimal decimal, int newScale){
        if(decimal == null){
            return BigDecimal.ZERO;
        }
        return decimal.setScale(newScale, RoundingMode.HALF_UP);
    }

    public static BigDecimal nullToZero(BigDecimal decimal){
        if(decimal == null){
            return BigDecimal.ZERO;
        }
        return decimal;
    }

    public static String processPercentageValue(String value) {
        if(StringUtils.isEmpty(value)){
            return "";
        }
        // Every '%' is removed, not only a trailing one. Anything other than a number left after
        // that makes new BigDecimal throw NumberFormatException.
        value = value.replace("%", "");
        if(StringUtils.isEmpty(value)){
            return "";
        }
        return ChartUnitEnum.PERCENT.convert(new BigDecimal(value)).toPlainString() + "%";
    }
}
