/*
 * Wraps a Double so that its text form is plain decimal notation; GsonUtils relies on this through
 * toString.
 */
package de.talvevan.caframework.utils;

import java.math.BigDecimal;

/**
 * Number wrapper whose string form is the plain (non-scientific) notation of the wrapped double
 */
final class PlainDoubleNumber extends Number {
    final Double value;

    PlainDoubleNumber(Double value) {
        this.value = value;
    }

    @Override
    public final double doubleValue() {
        return 0;
    }

    @Override
    public final float floatValue() {
        return 0;
    }

    @Override
    public final int intValue() {
        return 0;
    }

    @Override
    public final long longValue() {
        return 0;
    }

    @Override
    public final String toString() {
        // Going through Double.toString keeps the short decimal form: 1.0E-5 gives "0.000010", 0.1
        // gives "0.1" and 1.0E7 gives "10000000". A null value gives "".
        return this.value != null ? new BigDecimal(Double.toString(this.value.doubleValue())).toPlainString() : "";
    }
}
