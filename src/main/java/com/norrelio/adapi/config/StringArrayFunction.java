package com.norrelio.adapi.config;

import java.util.function.IntFunction;

/**
 * Array generator for Stream.toArray. 0: a String array of the given size.
 */
public class StringArrayFunction implements IntFunction<Object[]> {
    public final int code;

    public StringArrayFunction(int code) {
        this.code = code;
    }

    @Override
    public final Object[] apply(int size) {
        switch (code) {
            case 0:
                return new String[size];
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
