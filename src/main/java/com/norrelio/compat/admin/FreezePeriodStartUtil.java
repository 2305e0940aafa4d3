package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;

import java.time.MonthDay;

/**
 * FreezePeriod.getStart() (API 28) kept apart from its caller, SystemUpdatePolicyCompat.
 */
public final class FreezePeriodStartUtil {
    public static MonthDay startDay(FreezePeriod period) {
        return period.getStart();
    }
}
