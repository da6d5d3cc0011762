package com.melletia.toppy.util;

public class NumberUtil {

    /**
     * The digits of the text, in their order
     */
    public static String getExtractedDigits(String text) {
        return text.replaceAll("\\D", "");
    }
}
