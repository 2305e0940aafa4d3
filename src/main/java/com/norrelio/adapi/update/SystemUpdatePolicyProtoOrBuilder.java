/*
 * Read access, shared by the protobuf message and its builder, to an update policy. It holds a
 * policy type enum, a check interval in hours, an install window string, repeated freeze-period
 * strings and a server string.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

public interface SystemUpdatePolicyProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.adapi.update.SystemUpdatePolicyProto)
    MessageOrBuilder {

  /**
   * The raw number stays readable even when no PolicyType constant matches it.
   */
  int getPolicyTypeValue();
  SystemUpdatePolicyProto.PolicyType getPolicyType();

  int getCheckIntervalHours();

  java.lang.String getInstallWindow();
  com.google.protobuf.ByteString
      getInstallWindowBytes();

  java.util.List<java.lang.String>
      getFreezePeriodsList();
  int getFreezePeriodsCount();
  java.lang.String getFreezePeriods(int index);
  com.google.protobuf.ByteString
      getFreezePeriodsBytes(int index);

  java.lang.String getOtaServer();
  com.google.protobuf.ByteString
      getOtaServerBytes();
}
