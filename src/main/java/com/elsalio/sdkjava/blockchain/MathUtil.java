/*
 * Shared MathContext presets that round half-up to six, three or two significant digits for
 * BigDecimal arithmetic.
 */
package com.elsalio.sdkjava.blockchain;

import java.math.MathContext;
import java.math.RoundingMode;

public class MathUtil {
    public static MathContext mc6 = new MathContext(6, RoundingMode.HALF_UP);
    public static MathContext mc3 = new MathContext(3, RoundingMode.HALF_UP);
    public static MathContext mc2 = new MathContext(2, RoundingMode.HALF_UP);
}
