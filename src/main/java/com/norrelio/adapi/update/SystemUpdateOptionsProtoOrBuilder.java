/*
 * Read access to update options whose source is either a firmware entry or an update package
 * string; getSourceCase tells which of the two is set.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

public interface SystemUpdateOptionsProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.adapi.update.SystemUpdateOptionsProto)
    MessageOrBuilder {

  boolean hasFirmware();
  FirmwareInfoProto getFirmware();
  FirmwareInfoProtoOrBuilder getFirmwareOrBuilder();

  boolean hasUpdatePackage();
  java.lang.String getUpdatePackage();
  com.google.protobuf.ByteString
      getUpdatePackageBytes();

  public SystemUpdateOptionsProto.SourceCase getSourceCase();
}
