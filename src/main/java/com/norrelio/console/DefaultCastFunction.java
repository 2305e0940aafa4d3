package com.norrelio.console;

/**
 * The cast a PreferenceTracker applies to a value of a registered key, chosen by code. 1: the
 * value as it is, with a whole number widened to long (the stores read their numbers with getLong,
 * e.g. powerSaveTimerTimeoutMinutes, while JSON gives an int for a small number).
 */
public final class DefaultCastFunction implements PreferenceManagerService.CastFunction {
    public final int code;

    public DefaultCastFunction(final int code) {
        this.code = code;
    }

    @Override
    public final Object apply(final Object value) {
        switch (code) {
            case 1:
                if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
                    return ((Number) value).longValue();
                }
                return value;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
