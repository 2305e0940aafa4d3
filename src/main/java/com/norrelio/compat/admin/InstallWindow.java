/*
 * Holds a daily time window as minutes from midnight, parsed from and printed as text of the form
 * HH:MM/HH:MM.
 */
package com.norrelio.compat.admin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallWindow {
   public static final Pattern WINDOW_PATTERN = Pattern.compile("^([0-9]{1,2}):([0-9]{1,2})/([0-9]{1,2}):([0-9]{1,2})$");
   public final int endMinute;
   public final int startMinute;

   public InstallWindow(int start, int end) {
      // The double modulo folds any int into 0..1439, negatives included: -60 gives ((-60 % 1440)
      // + 1440) % 1440 = 1380, which is 23:00.
      this.startMinute = (start % 1440 + 1440) % 1440;
      int normalizedEnd;
      // 1440 (24:00) is kept as the end of the day
      if(end == 1440) {
         normalizedEnd = end;
      } else {
         normalizedEnd = (end % 1440 + 1440) % 1440;
      }

      this.endMinute = normalizedEnd;
   }

   /**
    * Returns null for null text, for text that does not match the pattern, and for out-of-range
    * fields. The end may be exactly 24:00. Example: "22:30/24:00" gives a start of 1350 and an end
    * of 1440.
    */
   public static InstallWindow parse(String text) {
      if(text == null) {
         return null;
      } else {
         Matcher matcher = WINDOW_PATTERN.matcher(text);
         if(matcher.matches()) {
            int startHour = Integer.parseInt(matcher.group(1));
            int startMinuteOfHour = Integer.parseInt(matcher.group(2));
            int endHour = Integer.parseInt(matcher.group(3));
            int endMinuteOfHour = Integer.parseInt(matcher.group(4));
            if(startHour >= 0 && startHour < 24 && startMinuteOfHour >= 0 && startMinuteOfHour < 60) {
               invalidEnd: {
                  if(endHour != 24 || endMinuteOfHour != 0) {
                     if(endHour < 0 || endHour >= 24) {
                        break invalidEnd;
                     }

                     if(endMinuteOfHour < 0 || endMinuteOfHour >= 60) {
                        break invalidEnd;
                     }
                  }

                  return new InstallWindow(startHour * 60 + startMinuteOfHour, endHour * 60 + endMinuteOfHour);
               }
            }
         }

         return null;
      }
   }

   @Override
   public final String toString() {
      // An end of 1440 prints as 24:00, so parse can read the output back; every field is
      // zero-padded to two digits.
      return String.format("%02d:%02d/%02d:%02d", new Object[]{Integer.valueOf(this.startMinute / 60), Integer.valueOf(this.startMinute % 60), Integer.valueOf(this.endMinute / 60), Integer.valueOf(this.endMinute % 60)});
   }
}
