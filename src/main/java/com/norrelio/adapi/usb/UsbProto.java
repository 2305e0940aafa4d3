/*
 * Holds, as static final fields, the descriptors and field accessor tables for the five USB dock
 * messages: info, query, update, attach CD-ROM media and detach CD-ROM media. All are assigned
 * once in the static initializer, taking message descriptors by positions 0 to 4 from one file
 * descriptor's list. The field names given to each table match the getter stems declared in this
 * package's OrBuilder interfaces, and the query and detach tables get empty name arrays.
 */
package com.norrelio.adapi.usb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

public abstract class UsbProto {
   public static final Descriptors.Descriptor usbDockInfoDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable usbDockInfoAccessorTable;
   public static final Descriptors.Descriptor usbDockQueryDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable usbDockQueryAccessorTable;
   public static final Descriptors.Descriptor usbDockUpdateDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable usbDockUpdateAccessorTable;
   public static final Descriptors.Descriptor usbDockAttachCdromMediaDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable usbDockAttachCdromMediaAccessorTable;
   public static final Descriptors.Descriptor usbDockDetachCdromMediaDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable usbDockDetachCdromMediaAccessorTable;

   static {
      // Passes an empty file-descriptor array, where UpdateProto passes one from TimestampProto.
      Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.i(new String[]{""}, new Descriptors.FileDescriptor[0]);
      usbDockInfoDescriptor = (Descriptors.Descriptor) descriptor.g().get(0);
      // These names match the stems of the getters in UsbDockInfoProtoOrBuilder: getFunctions,
      // getHostConnected, getEventTarget and getCdromMedia.
      String[] fieldNames = new String[]{"Functions", "HostConnected", "EventTarget", "CdromMedia", "Functions", "HostConnected", "EventTarget", "CdromMedia"};
      usbDockInfoAccessorTable = new GeneratedMessageV3.FieldAccessorTable(usbDockInfoDescriptor, fieldNames);
      usbDockQueryDescriptor = (Descriptors.Descriptor) descriptor.g().get(1);
      // An empty array, consistent with UsbDockQueryProtoOrBuilder declaring no field getters.
      fieldNames = new String[0];
      usbDockQueryAccessorTable = new GeneratedMessageV3.FieldAccessorTable(usbDockQueryDescriptor, fieldNames);
      usbDockUpdateDescriptor = (Descriptors.Descriptor) descriptor.g().get(2);
      // Functions and EventTarget match the two string getters in UsbDockUpdateProtoOrBuilder.
      fieldNames = new String[]{"Functions", "EventTarget", "Functions", "EventTarget"};
      usbDockUpdateAccessorTable = new GeneratedMessageV3.FieldAccessorTable(usbDockUpdateDescriptor, fieldNames);
      usbDockAttachCdromMediaDescriptor = (Descriptors.Descriptor) descriptor.g().get(3);
      // AutoDetach and CopyFrom match getAutoDetach and getCopyFrom in
      // UsbDockAttachCdromMediaProtoOrBuilder.
      fieldNames = new String[]{"AutoDetach", "CopyFrom", "CopyFrom"};
      usbDockAttachCdromMediaAccessorTable = new GeneratedMessageV3.FieldAccessorTable(usbDockAttachCdromMediaDescriptor, fieldNames);
      usbDockDetachCdromMediaDescriptor = (Descriptors.Descriptor) descriptor.g().get(4);
      // Empty, as UsbDockDetachCdromMediaProtoOrBuilder declares no field getters; this last table
      // completes the five set in this block.
      fieldNames = new String[0];
      usbDockDetachCdromMediaAccessorTable = new GeneratedMessageV3.FieldAccessorTable(usbDockDetachCdromMediaDescriptor, fieldNames);
   }

}
