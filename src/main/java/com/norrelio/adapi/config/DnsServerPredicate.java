package com.norrelio.adapi.config;

import java.util.function.Predicate;

/**
 * The filters of ConfigNetworkUtils, chosen by code. 2: entries that parsed (not null). 3 and 4:
 * text that is not blank.
 */
public class DnsServerPredicate implements Predicate<Object> {
    public final int code;

    public DnsServerPredicate(int code) {
        this.code = code;
    }

    @Override
    public final boolean test(Object value) {
        switch (code) {
            case 2:
                return value != null;
            case 3:
            case 4:
                return value != null && !((String) value).trim().isEmpty();
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
