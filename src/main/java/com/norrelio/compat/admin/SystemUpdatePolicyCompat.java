/*
 * Carries a platform system update policy plus two extra settings, an OTA server string and a
 * check interval in hours. It converts the whole set between that form, a protobuf message and its
 * JSON text. fromJson parses into a builder and hands off to fromProto, which builds the platform
 * policy, fills the extra fields and attaches valid freeze periods; toProto and toString go the
 * other way. getInstallationOption turns the policy and a wall-clock time into a wait and a type.
 * A null policy stands for the default behaviour and is treated as type 0.
 */
package com.norrelio.compat.admin;

import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.os.Build;
import android.os.Parcel;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;
import com.norrelio.adapi.update.SystemUpdatePolicyProtoOrBuilder;

import java.time.DateTimeException;
import java.time.MonthDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUpdatePolicyCompat {
   /**
    * Matches MM-DD/MM-DD with an optional leading "--" on each side, which is the form MonthDay
    * prints, so strings written by toProto parse back. Groups 2 and 3 hold the start month and
    * day; groups 5 and 6 hold the end month and day.
    */
   public static final Pattern FREEZE_PATTERN = Pattern.compile("^((?:--)?([0-9]{1,2})-([0-9]{1,2}))/((?:--)?([0-9]{1,2})-([0-9]{1,2}))$");
   public final SystemUpdatePolicy policy;
   /**
    * The constructor and fromProto always store a non-null value here; null from the proto becomes
    * an empty string.
    */
   public String otaServer;
   /**
    * fromProto clamps this to zero or more.
    */
   public int checkIntervalHours;

   public SystemUpdatePolicyCompat(SystemUpdatePolicy policy) {
      // Keeps a private copy of the policy by passing it through a parcel
      if(policy != null) {
         Parcel parcel = Parcel.obtain();
         parcel.writeParcelable(policy, 0);
         parcel.setDataPosition(0);
         policy = (SystemUpdatePolicy)parcel.readParcelable(SystemUpdatePolicy.class.getClassLoader());
         parcel.recycle();
      } else {
         policy = null;
      }

      this.policy = policy;
      this.otaServer = "";
      this.checkIntervalHours = 0;
   }

   /**
    * An out-of-range date such as 13-01 or 02-30 makes MonthDay.of throw, and that is reported as
    * null, just like text that does not match.
    */
   public static FreezePeriod parseFreezePeriod(String text) {
      Matcher matcher = FREEZE_PATTERN.matcher(text);
      if(matcher.matches()) {
         try {
            MonthDay start = MonthDay.of(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            java.time.MonthDay end = (MonthDay.of(Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6))));
            java.time.MonthDay convertedStart = (start);
            return new FreezePeriod(convertedStart, end);
         } catch (DateTimeException | NumberFormatException e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * The default type builds a wrapper with a null policy; an unrecognised type returns null.
    */
   public static SystemUpdatePolicyCompat fromProto(SystemUpdatePolicyProtoOrBuilder proto) {
      SystemUpdatePolicyCompat compat = null;
      switch(proto.getPolicyType()) {
      case DEFAULT_INSTALL_POLICY:
         compat = new SystemUpdatePolicyCompat((SystemUpdatePolicy)null);
         break;
      case AUTOMATIC_INSTALL_POLICY:
         if(Build.VERSION.SDK_INT >= 23) {
            compat = new SystemUpdatePolicyCompat(SystemUpdatePolicy.createAutomaticInstallPolicy());
         }
         break;
      case WINDOWED_INSTALL_POLICY:
         // A missing or malformed window falls back to 0 and 0 rather than rejecting the policy.
         // For example, "22:00/24:00" gives 1320 and 0.
         InstallWindow window = InstallWindow.parse(proto.getInstallWindow());
         int[] minutes;
         if(window != null) {
            // An end of 24:00 becomes minute 0
            minutes = new int[]{window.startMinute, window.endMinute % 1440};
         } else {
            minutes = new int[]{0, 0};
         }
         if(Build.VERSION.SDK_INT >= 23) {
            compat = new SystemUpdatePolicyCompat(SystemUpdatePolicy.createWindowedInstallPolicy(minutes[0], minutes[1]));
         }
         break;
      case POSTPONE_INSTALL_POLICY:
         if(Build.VERSION.SDK_INT >= 23) {
            compat = new SystemUpdatePolicyCompat(SystemUpdatePolicy.createPostponeInstallPolicy());
         }
         break;
      default:
         return null;
      }

      String server = proto.getOtaServer();
      compat.otaServer = server == null ? "" : server;
      // A negative interval from the proto is clamped to 0.
      compat.checkIntervalHours = Math.max(0, proto.getCheckIntervalHours());
      if(Build.VERSION.SDK_INT >= 28) {
         List<FreezePeriod> periods = new ArrayList<>();
         // Entries that fail to parse are dropped one at a time; the rest are still applied.
         for(String text : proto.getFreezePeriodsList()) {
            FreezePeriod period = parseFreezePeriod(text);
            if(period != null) {
               periods.add(period);
            }
         }

         if(!periods.isEmpty() && Build.VERSION.SDK_INT >= 28) {
            SystemUpdatePolicy policy = compat.policy;
            // A default policy has no platform object, so its freeze periods are discarded here
            // and toProto will not report them.
            if(policy != null) {
               policy.setFreezePeriods(periods);
            }
         }
      }

      return compat;
   }

   public static SystemUpdatePolicyCompat fromJson(String json) {
      try {
         // Unknown JSON keys are skipped, so text with extra fields still parses; malformed JSON
         // reaches the caller as a NullPointerException.
         JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
         SystemUpdatePolicyProto.Builder builder = SystemUpdatePolicyProto.newBuilder();
         parser.merge(json, builder);
         return fromProto(builder);
      } catch (InvalidProtocolBufferException e) {
         throw new NullPointerException();
      }
   }

   /**
    * Types 0 (no policy), 1 (automatic) and 3 (postpone) get no timing and return Long.MAX_VALUE.
    * Only the windowed type 2 computes a delay, and any other type throws.
    */
   public final InstallationOption getInstallationOption(long timeMillis) {
      int policyType;
      if(this.policy == null) {
         policyType = 0;
      } else {
         policyType = this.policy.getPolicyType();
      }

      int resultType;
      if(policyType != 0 && policyType != 1) {
         if(policyType != 2) {
            if(policyType != 3) {
               throw new RuntimeException("Unknown policy type");
            }

            resultType = policyType;
         } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            // Milliseconds since local midnight, built from Calendar fields 11, 12, 13 and 14
            // (hour of day, minute, second, millisecond) in the default time zone.
            long timeOfDay = TimeUnit.HOURS.toMillis((long)calendar.get(11)) + TimeUnit.MINUTES.toMillis((long)calendar.get(12)) + TimeUnit.SECONDS.toMillis((long)calendar.get(13)) + (long)calendar.get(14);
            long windowStart = TimeUnit.MINUTES.toMillis((long)this.policy.getInstallWindowStart());
            long windowEnd = TimeUnit.MINUTES.toMillis((long)this.policy.getInstallWindowEnd());
            long day = TimeUnit.DAYS.toMillis(1L);
            // A window whose start is not before its end wraps past midnight
            if(windowStart <= timeOfDay && timeOfDay <= windowEnd || windowStart >= windowEnd && (windowStart <= timeOfDay || timeOfDay <= windowEnd)) {
               // Inside the window, the delay runs until the window closes and is tagged 1. For
               // window 22:00-02:00 at 23:00, (120 - 1380 + 1440) % 1440 = 180 minutes, expressed
               // in millis. Equal start and end, as in the 0/0 fallback, count as in-window all
               // day.
               return new InstallationOption((windowEnd - timeOfDay + day) % day, 1);
            }

            // Outside the window, the delay runs until the window opens and is tagged -2. For
            // window 01:00-03:00 at 00:30, (60 - 30 + 1440) % 1440 = 30 minutes.
            return new InstallationOption((windowStart - timeOfDay + day) % day, -2);
         }
      } else {
         resultType = policyType;
      }

      return new InstallationOption(Long.MAX_VALUE, resultType);
   }

   /**
    * Returns null for a policy type it does not recognise.
    */
   public final SystemUpdatePolicyProto toProto() {
      SystemUpdatePolicyProto.Builder builder = SystemUpdatePolicyProto.newBuilder();
      int policyType;
      if(this.policy == null) {
         policyType = 0;
      } else {
         policyType = this.policy.getPolicyType();
      }

      if(policyType != 0) {
         if(policyType != 1) {
            if(policyType != 2) {
               if(policyType != 3) {
                  return null;
               }

               builder.setPolicyType(SystemUpdatePolicyProto.PolicyType.POSTPONE_INSTALL_POLICY);
            } else {
               int windowStart = this.policy == null ? -1 : this.policy.getInstallWindowStart();
               int windowEnd = this.policy == null ? -1 : this.policy.getInstallWindowEnd();
               String installWindow = "";
               // A window outside 0..1439 minutes is written as an empty string, which fromProto
               // reads back as a 0/0 window.
               if(windowStart >= 0 && windowStart < 1440 && windowEnd >= 0 && windowEnd < 1440) {
                  installWindow = (new InstallWindow(windowStart, windowEnd)).toString();
               }

               builder.setPolicyType(SystemUpdatePolicyProto.PolicyType.WINDOWED_INSTALL_POLICY);
               builder.setInstallWindow(installWindow);
            }
         } else {
            builder.setPolicyType(SystemUpdatePolicyProto.PolicyType.AUTOMATIC_INSTALL_POLICY);
         }
      } else {
         builder.setPolicyType(SystemUpdatePolicyProto.PolicyType.DEFAULT_INSTALL_POLICY);
      }

      builder.setOtaServer(this.otaServer);
      builder.setCheckIntervalHours(this.checkIntervalHours);
      if(Build.VERSION.SDK_INT >= 28) {
         List<FreezePeriod> freezePeriods;
         if(Build.VERSION.SDK_INT >= 28 && this.policy != null) {
            freezePeriods = this.policy.getFreezePeriods();
         } else {
            freezePeriods = Collections.<FreezePeriod>emptyList();
         }

         // Each period is written as start and end MonthDay text joined by "/", for example
         // "--12-20/--01-05", which FREEZE_PATTERN accepts.
         for(FreezePeriod period : freezePeriods) {
            MonthDay start = FreezePeriodStartUtil.startDay(period);
            MonthDay end = FreezePeriodEndUtil.endDay(period);
            StringBuilder text = new StringBuilder();
            text.append(start);
            text.append("/");
            text.append(end);
            builder.addFreezePeriods(text.toString());
         }
      }

      return builder.build();
   }

   @Override
   public final String toString() {
      String json;
      try {
         // Default-valued fields are printed as well, so an empty server or a zero interval still
         // appears; a printer failure yields "{}".
         json = JsonFormat.printer().includingDefaultValueFields().print(this.toProto());
      } catch (InvalidProtocolBufferException e) {
         return "{}";
      }

      return json;
   }

   public static class InstallationOption {
      /**
       * Milliseconds to wait, or Long.MAX_VALUE when the policy has no install window.
       */
      public long delayMillis;
      /**
       * The policy type itself, except for windowed policies, which get 1 inside the window and -2
       * outside it.
       */
      public final int policyType;

      public InstallationOption(long delayMillis, int policyType) {
         this.policyType = policyType;
         this.delayMillis = delayMillis;
      }
   }
}
