/*
 * Builds the protobuf file descriptor for the logging messages once, at class initialization, then
 * publishes each message's descriptor with a matching field accessor table for reflective access.
 * The message descriptors are taken by position from the built file, so each index must follow the
 * order in which the messages are declared there. The four Android and adapi messages get accessor
 * tables built from empty field-name arrays.
 */
package com.norrelio.adapi.logging;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;

public abstract class LoggingProto {
    public static final Descriptors.Descriptor deviceLogProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable deviceLogProtoFieldAccessorTable;
    public static final Descriptors.Descriptor eventDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable eventFieldAccessorTable;
    public static final Descriptors.Descriptor deviceLogCollectionProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable deviceLogCollectionProtoFieldAccessorTable;
    public static final Descriptors.Descriptor adapiEventProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable adapiEventProtoFieldAccessorTable;
    public static final Descriptors.Descriptor androidEventProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable androidEventProtoFieldAccessorTable;
    public static final Descriptors.Descriptor androidMetricsProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable androidMetricsProtoFieldAccessorTable;
    public static final Descriptors.Descriptor androidSecurityProtoDescriptor;
    public static final GeneratedMessageV3.FieldAccessorTable androidSecurityProtoFieldAccessorTable;

    static {
        // The built file takes two already-built file descriptors as its dependencies, and those
        // must be initialized before this one can be linked.
        Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""},
                new Descriptors.FileDescriptor[]{StructProto.h, TimestampProto.c});
        deviceLogProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(0);
        // The accessor table matches these camel-case names to the descriptor's fields by
        // position, so renaming or reordering an entry breaks reflective get and set for this
        // message.
        deviceLogProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(deviceLogProtoDescriptor, new String[]{"Tag", "Type", "Events"});
        // Event is nested inside DeviceLogProto
        eventDescriptor = (Descriptors.Descriptor) deviceLogProtoDescriptor.j().get(0);
        // Depends on eventDescriptor, so it must follow the lookup above, and that lookup in turn
        // needs deviceLogProtoDescriptor to be set first. The nine names are matched by position,
        // like those of the outer message.
        eventFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(eventDescriptor, new String[]{"Sequence", "Timestamp", "Category", "BoolValue", "LongValue", "NumberValue", "StringValue", "Extras", "Value"});
        deviceLogCollectionProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(1);
        deviceLogCollectionProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(deviceLogCollectionProtoDescriptor, new String[]{"Logs"});
        adapiEventProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(2);
        adapiEventProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(adapiEventProtoDescriptor, new String[0]);
        androidEventProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(3);
        androidEventProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(androidEventProtoDescriptor, new String[0]);
        androidMetricsProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(4);
        androidMetricsProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(androidMetricsProtoDescriptor, new String[0]);
        androidSecurityProtoDescriptor = (Descriptors.Descriptor) descriptor.g().get(5);
        androidSecurityProtoFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(androidSecurityProtoDescriptor, new String[0]);
    }
}
