/*
 * Copies the received time and security patch state from a platform SystemUpdateInfo when
 * constructed, and turns them into a protobuf message. toString prints that message as JSON,
 * including fields left at their default values.
 */
package com.norrelio.compat.admin;

import android.app.admin.SystemUpdateInfo;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.update.SystemUpdateInfoProto;

/**
 * Snapshot of the two update-info fields taken at construction.
 */
public class SystemUpdateInfoCompat {
   public final long receivedTime;
   public final int securityPatchState;

   /**
    * The info argument must not be null, because both getters are called on it.
    */
   public SystemUpdateInfoCompat(SystemUpdateInfo info) {
      this.receivedTime = info.getReceivedTime();
      this.securityPatchState = info.getSecurityPatchState();
   }

   /**
    * Builds a new message on each call. toString relies on this method for its output.
    */
   public final SystemUpdateInfoProto toProto() {
      SystemUpdateInfoProto.Builder builder = SystemUpdateInfoProto.newBuilder();
      // Treats receivedTime as milliseconds since the epoch. For example, 1500 becomes 1 second
      // and 500,000,000 nanoseconds.
      builder.setReceivedTime(Timestamps.fromMillis(this.receivedTime));
      // Only 1 and 2 map to FALSE and TRUE. Every other value, including 0, becomes UNKNOWN.
      switch(this.securityPatchState) {
      case 1:
         builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_FALSE);
         break;
      case 2:
         builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_TRUE);
         break;
      default:
         builder.setSecurityPatchState(SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN);
      }

      return builder.build();
   }

   @Override
   public final String toString() {
      String json;
      try {
         // A printing failure yields "{}" instead of an exception.
         json = JsonFormat.printer().includingDefaultValueFields().print(this.toProto());
      } catch (InvalidProtocolBufferException e) {
         return "{}";
      }

      return json;
   }
}
