/*
 * Read access, shared by the protobuf message and its builder, to an update status record. It
 * holds two enums, an optional firmware entry, optional last-check and received timestamps, and an
 * install count.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

public interface SystemUpdateInfoProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.adapi.update.SystemUpdateInfoProto)
    MessageOrBuilder {

  /**
   * The Value getter returns the raw enum number, which stays readable when no UpdateStatus
   * constant matches it.
   */
  int getUpdateStatusValue();
  SystemUpdateInfoProto.UpdateStatus getUpdateStatus();

  int getSecurityPatchStateValue();
  SystemUpdateInfoProto.SecurityPatchState getSecurityPatchState();

  boolean hasFirmware();
  FirmwareInfoProto getFirmware();
  FirmwareInfoProtoOrBuilder getFirmwareOrBuilder();

  boolean hasLastCheckTime();
  Timestamp getLastCheckTime();
  TimestampOrBuilder getLastCheckTimeOrBuilder();

  boolean hasReceivedTime();
  Timestamp getReceivedTime();
  TimestampOrBuilder getReceivedTimeOrBuilder();

  int getInstallTimes();
}
