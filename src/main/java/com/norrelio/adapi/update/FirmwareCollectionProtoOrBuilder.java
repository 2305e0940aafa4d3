/*
 * Read access, shared by the protobuf message and its builder, to a repeated list of firmware
 * entries. Entries can be read whole as a list or by an index from 0 to getFirmwaresCount() minus
 * one.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.MessageOrBuilder;

public interface FirmwareCollectionProtoOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norrelio.adapi.update.FirmwareCollectionProto)
    MessageOrBuilder {

  java.util.List<FirmwareInfoProto> 
      getFirmwaresList();
  FirmwareInfoProto getFirmwares(int index);
  int getFirmwaresCount();
  java.util.List<? extends FirmwareInfoProtoOrBuilder> 
      getFirmwaresOrBuilderList();
  FirmwareInfoProtoOrBuilder getFirmwaresOrBuilder(
      int index);
}
