/*
 * Validates an 18-character resident ID number in three stages: format and region prefix, then
 * birth date, then the weighted mod-11 check character. Any failing stage returns false, and no
 * state is kept between calls.
 */
package com.valvobex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 18位居民身份证号校验(GB 11643)
 */
public class IdcardNoValidateUtil {

    private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15", "21", "22",
            "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52",
            "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91");

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String CHECK_CODES = "10X98765432";

    /**
     * 17位数字加校验码、省份代码、出生日期(真实且不晚于今天)及校验码均正确
     */
    public static boolean is18ByteIdCardComplex(String idCard) {
        // Needs seventeen digits followed by a digit or X in either case, so null, 15-digit or
        // padded input fails here.
        if (idCard == null || !idCard.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        if (!PROVINCES.contains(idCard.substring(0, 2))) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects dates such as 20230230 instead of rolling them over into March.
        format.setLenient(false);
        try {
            // Characters 7 to 14 hold the birth date as yyyyMMdd, and a date later than now fails.
            Date birth = format.parse(idCard.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // The mod-11 remainder indexes CHECK_CODES, so remainder 0 expects '1' and remainder 2
        // expects 'X'; a lowercase x is upper-cased before the comparison.
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }
}
