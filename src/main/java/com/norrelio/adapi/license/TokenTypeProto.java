package com.norrelio.adapi.license;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

import java.util.Collections;

import java.util.Arrays;

public enum TokenTypeProto
    implements ProtocolMessageEnum {
  /**
   * <code>UNKNOWN_TOKEN_TYPE = 0;</code>
   */
  UNKNOWN_TOKEN_TYPE(0),
  /**
   * <code>JWT = 1;</code>
   */
  JWT(1),
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>UNKNOWN_TOKEN_TYPE = 0;</code>
   */
  public static final int UNKNOWN_TOKEN_TYPE_VALUE = 0;
  /**
   * <code>JWT = 1;</code>
   */
  public static final int JWT_VALUE = 1;


  @Override
  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static TokenTypeProto valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static TokenTypeProto forNumber(int value) {
    switch (value) {
      case 0: return UNKNOWN_TOKEN_TYPE;
      case 1: return JWT;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<TokenTypeProto>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      TokenTypeProto> internalValueMap =
        new Internal.EnumLiteMap<TokenTypeProto>() {
          public TokenTypeProto findValueByNumber(int number) {
            return TokenTypeProto.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    if (this == UNRECOGNIZED) {
      throw new IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    return getDescriptor().h().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return Collections.unmodifiableList(Arrays.asList(LicenseProto.fileDescriptor.f)).get(1);
  }

  private static final TokenTypeProto[] VALUES = values();

  public static TokenTypeProto valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.h != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    if (desc.d == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.d];
  }

  private final int value;

  private TokenTypeProto(int value) {
    this.value = value;
  }
}
