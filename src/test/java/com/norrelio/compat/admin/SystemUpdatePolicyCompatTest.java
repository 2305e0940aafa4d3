package com.norrelio.compat.admin;

import static org.junit.Assert.assertEquals;

import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;

import java.time.MonthDay;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored system update policy as the OTA update service reads it back. */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdatePolicyCompatTest {
    @Test
    public void windowedPolicyWithFreezePeriodFromJson() {
        SystemUpdatePolicyCompat compat = SystemUpdatePolicyCompat.fromJson("{"
                + "\"policyType\":\"WINDOWED_INSTALL_POLICY\","
                + "\"installWindow\":\"22:00/02:00\","
                + "\"otaServer\":\"https://ota.example.test/firmware.json\","
                + "\"checkIntervalHours\":6,"
                + "\"freezePeriods\":[\"12-20/01-10\"]}");

        assertEquals("https://ota.example.test/firmware.json", compat.otaServer);
        assertEquals(6, compat.checkIntervalHours);
        SystemUpdatePolicy policy = compat.policy;
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        assertEquals(22 * 60, policy.getInstallWindowStart());
        assertEquals(2 * 60, policy.getInstallWindowEnd());
        List<FreezePeriod> periods = policy.getFreezePeriods();
        assertEquals(1, periods.size());
        assertEquals(MonthDay.of(12, 20), periods.get(0).getStart());
        assertEquals(MonthDay.of(1, 10), periods.get(0).getEnd());

        // At 23:00 the window is open until 02:00; at 05:00 it opens again at 22:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JUNE, 3, 23, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        SystemUpdatePolicyCompat.InstallationOption inside = compat.getInstallationOption(calendar.getTimeInMillis());
        assertEquals(1, inside.policyType);
        assertEquals(TimeUnit.HOURS.toMillis(3), inside.delayMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        SystemUpdatePolicyCompat.InstallationOption outside = compat.getInstallationOption(calendar.getTimeInMillis());
        assertEquals(-2, outside.policyType);
        assertEquals(TimeUnit.HOURS.toMillis(17), outside.delayMillis);
    }
}
