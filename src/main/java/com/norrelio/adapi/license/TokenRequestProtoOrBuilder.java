package com.norrelio.adapi.license;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface TokenRequestProtoOrBuilder extends MessageOrBuilder {

  /**
   * @return The enum numeric value on the wire for GrantType.
   */
  int getGrantTypeValue();
  /**
   * @return The GrantType.
   */
  GrantTypeProto getGrantType();

  /**
   * @return Whether the DeviceSignature field is set.
   */
  boolean hasDeviceSignature();
  /**
   * @return The DeviceSignature.
   */
  DeviceSignatureProto getDeviceSignature();
  DeviceSignatureProtoOrBuilder getDeviceSignatureOrBuilder();

  /**
   * @return The Scope.
   */
  String getScope();
  /**
   * @return The bytes for Scope.
   */
  ByteString
      getScopeBytes();

  /**
   * @return A list containing the AcceptKeys.
   */
  List<String>
      getAcceptKeysList();
  /**
   * @return The count of AcceptKeys.
   */
  int getAcceptKeysCount();
  /**
   * @param index The index of the element to return.
   * @return The AcceptKeys at the given index.
   */
  String getAcceptKeys(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the AcceptKeys at the given index.
   */
  ByteString
      getAcceptKeysBytes(int index);
}
