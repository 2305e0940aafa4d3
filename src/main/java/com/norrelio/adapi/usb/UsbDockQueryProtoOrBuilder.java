/*
 * Accessors a USB dock query message or its builder can expose. It declares no field getters of
 * its own, only the reflective MessageOrBuilder methods for descriptor-based field access, oneofs,
 * unknown fields and initialization checks.
 */
package com.norrelio.adapi.usb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.util.List;
import java.util.Map;

/**
 * The lack of field getters matches the empty name array UsbProto gives this message's accessor
 * table.
 */
public interface UsbDockQueryProtoOrBuilder extends MessageOrBuilder {

   List findInitializationErrors();

   @Override
   Map getAllFields();

   Message getDefaultInstanceForType();

   @Override
   MessageLite getDefaultInstanceForType_2();

   @Override
   Descriptors.Descriptor getDescriptorForType();

   @Override
   Object getField(Descriptors.FieldDescriptor field);

   String getInitializationErrorString();

   Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneof);

   Object getRepeatedField(Descriptors.FieldDescriptor field, int index);

   /**
    * Gives the upper bound for the index passed to getRepeatedField with the same field.
    */
   int getRepeatedFieldCount(Descriptors.FieldDescriptor field);

   @Override
   UnknownFieldSet getUnknownFields();

   @Override
   boolean hasField(Descriptors.FieldDescriptor field);

   boolean hasOneof(Descriptors.OneofDescriptor oneof);

   @Override
   boolean isInitialized();
}
