/*
 * Read-only view shared by the adapi event message and its builder, so code can inspect either one
 * through a single type using only protobuf's generic reflection. The interface adds no field
 * getters, and LoggingProto registers this message with an empty field-name array.
 */
package com.norrelio.adapi.logging;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.util.List;
import java.util.Map;

public interface AdapiEventProtoOrBuilder extends MessageOrBuilder {
    @Override // com.google.protobuf.MessageOrBuilder
    List<String> findInitializationErrors();

    @Override // com.google.protobuf.MessageOrBuilder
    Map<Descriptors.FieldDescriptor, Object> getAllFields();

    @Override // com.google.protobuf.MessageOrBuilder
    Message getDefaultInstanceForType();

    @Override // com.google.protobuf.MessageOrBuilder
    Descriptors.Descriptor getDescriptorForType();

    @Override // com.google.protobuf.MessageOrBuilder
    Object getField(Descriptors.FieldDescriptor fieldDescriptor);

    @Override // com.google.protobuf.MessageOrBuilder
    String getInitializationErrorString();

    Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneofDescriptor);

    @Override // com.google.protobuf.MessageOrBuilder
    Object getRepeatedField(Descriptors.FieldDescriptor fieldDescriptor, int i);

    @Override // com.google.protobuf.MessageOrBuilder
    int getRepeatedFieldCount(Descriptors.FieldDescriptor fieldDescriptor);

    @Override // com.google.protobuf.MessageOrBuilder
    UnknownFieldSet getUnknownFields();

    /**
     * Protobuf rejects repeated fields here with an IllegalArgumentException, so use
     * getRepeatedFieldCount for those.
     */
    @Override // com.google.protobuf.MessageOrBuilder
    boolean hasField(Descriptors.FieldDescriptor fieldDescriptor);

    @Override // com.google.protobuf.MessageOrBuilder
    boolean hasOneof(Descriptors.OneofDescriptor oneofDescriptor);

    @Override // com.google.protobuf.MessageLiteOrBuilder
    boolean isInitialized();
}
