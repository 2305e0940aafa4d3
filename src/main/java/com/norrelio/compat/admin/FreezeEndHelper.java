package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;

import java.time.MonthDay;

/**
 * FreezePeriod.getEnd() (API 28) kept apart from its caller, SystemUpdateManagerService.
 */
public final class FreezeEndHelper {
    public static MonthDay getEnd(FreezePeriod period) {
        return period.getEnd();
    }
}
