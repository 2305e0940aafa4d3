package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;

import java.time.MonthDay;

/**
 * FreezePeriod.getStart() (API 28) kept apart from its caller, SystemUpdateManagerService.
 */
public final class FreezeStartHelper {
    public static MonthDay getStart(FreezePeriod period) {
        return period.getStart();
    }
}
