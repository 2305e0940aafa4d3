/*
 * Read-only view of one firmware entry, shared by the protobuf message and its builder. It holds
 * text fields, each with a UTF-8 bytes accessor, plus a repeated tag list. It also has an optional
 * compatibility sub-message, an optional release timestamp and a string-to-string metadata map.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

public interface FirmwareInfoProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.adapi.update.FirmwareInfoProto)
    MessageOrBuilder {

  java.lang.String getModelName();
  com.google.protobuf.ByteString
      getModelNameBytes();

  java.lang.String getModelDescription();
  com.google.protobuf.ByteString
      getModelDescriptionBytes();

  java.lang.String getFirmwareVersion();
  com.google.protobuf.ByteString
      getFirmwareVersionBytes();

  /**
   * getTag(i) and getTagBytes(i) index the same list of getTagCount() items.
   */
  java.util.List<java.lang.String>
      getTagList();
  int getTagCount();
  java.lang.String getTag(int index);
  com.google.protobuf.ByteString
      getTagBytes(int index);

  java.lang.String getNotice();
  com.google.protobuf.ByteString
      getNoticeBytes();

  java.lang.String getLink();
  com.google.protobuf.ByteString
      getLinkBytes();

  /**
   * hasCompatible reports whether the sub-message is set; when it is not, getCompatible returns a
   * default instance, not null.
   */
  boolean hasCompatible();
  FirmwareInfoProto.CompatibleInfo getCompatible();
  FirmwareInfoProto.CompatibleInfoOrBuilder getCompatibleOrBuilder();

  boolean hasReleaseTime();
  Timestamp getReleaseTime();
  TimestampOrBuilder getReleaseTimeOrBuilder();

  int getMetadataCount();
  boolean containsMetadata(
      java.lang.String key);
  /**
   * Use {@link #getMetadataMap()} instead.
   */
  @java.lang.Deprecated
  java.util.Map<java.lang.String, java.lang.String>
  getMetadata();
  java.util.Map<java.lang.String, java.lang.String>
  getMetadataMap();

  /**
   * For a key that is absent, this returns defaultValue, while getMetadataOrThrow throws
   * IllegalArgumentException.
   */
  java.lang.String getMetadataOrDefault(
      java.lang.String key,
      java.lang.String defaultValue);

  java.lang.String getMetadataOrThrow(
      java.lang.String key);
}
