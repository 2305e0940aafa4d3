package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;

import java.time.MonthDay;

/**
 * FreezePeriod.getEnd() (API 28) kept apart from its caller, SystemUpdatePolicyCompat.
 */
public final class FreezePeriodEndUtil {
    public static MonthDay endDay(FreezePeriod period) {
        return period.getEnd();
    }
}
