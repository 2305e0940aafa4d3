/*
 * Holds, as static final fields, the message descriptors and reflective field accessor tables for
 * the update messages: policy, update info with two descriptors taken from it, firmware list,
 * update request and update status. Every field is assigned once, in the static initializer, when
 * the class first loads. The file descriptor is built with an array holding one file descriptor
 * from TimestampProto, and each message descriptor is then read by position from a list. Each
 * accessor table pairs a descriptor with camel-case field names that protobuf uses to find
 * generated accessor methods by name.
 */
package com.norrelio.adapi.update;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.TimestampProto;

/**
 * Declared abstract and holding only statics, so all its state lives in these class-level fields
 * and nothing is kept per instance.
 */
public abstract class UpdateProto {
   /**
    * Set in the static initializer from position 0 of the file descriptor's list; the accessor
    * table below is built from it.
    */
   public static final Descriptors.Descriptor policyDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable policyAccessorTable;
   public static final Descriptors.Descriptor updateInfoDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable updateInfoAccessorTable;
   public static final Descriptors.Descriptor updateInfoMetadataDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable updateInfoMetadataAccessorTable;
   public static final Descriptors.Descriptor metadataEntryDescriptor;
   public static final Descriptors.Descriptor firmwareListDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable firmwareListAccessorTable;
   public static final Descriptors.Descriptor updateRequestDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable updateRequestAccessorTable;
   public static final Descriptors.Descriptor updateStatusDescriptor;
   public static final GeneratedMessageV3.FieldAccessorTable updateStatusAccessorTable;

   static {
      // Runs once, on first use of the class; if any step throws, class initialization fails and
      // later uses of the class fail too.
      Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.i(new String[]{""}, new Descriptors.FileDescriptor[]{TimestampProto.c});
      // Positions 0 to 4 of this list are read in turn below; each cast throws ClassCastException
      // if the element there is not a Descriptors.Descriptor.
      policyDescriptor = (Descriptors.Descriptor) descriptor.g().get(0);
      // The accessor table pairs names with the descriptor's fields by position, so this order
      // must follow the field order; each name is the stem joined to prefixes such as get, set and
      // has.
      String[] fieldNames = new String[]{"PolicyType", "InstallWindow", "OtaServer", "CheckIntervalHours", "FreezePeriods"};
      policyAccessorTable = new GeneratedMessageV3.FieldAccessorTable(policyDescriptor, fieldNames);
      updateInfoDescriptor = (Descriptors.Descriptor) descriptor.g().get(1);
      fieldNames = new String[]{"ModelName", "ModelDescription", "Compatible", "Metadata", "FirmwareVersion", "ReleaseTime", "Notice", "Link", "Tag"};
      updateInfoAccessorTable = new GeneratedMessageV3.FieldAccessorTable(updateInfoDescriptor, fieldNames);
      // Comes from updateInfoDescriptor's own list rather than the file-level one, so
      // updateInfoDescriptor must already be assigned above.
      updateInfoMetadataDescriptor = (Descriptors.Descriptor) updateInfoDescriptor.j().get(0);
      fieldNames = new String[]{"", "", "", ""};
      updateInfoMetadataAccessorTable = new GeneratedMessageV3.FieldAccessorTable(updateInfoMetadataDescriptor, fieldNames);
      // Position 1 of the same list on updateInfoDescriptor as the line at position 0; its table
      // below is built but not assigned to a field.
      metadataEntryDescriptor = (Descriptors.Descriptor) updateInfoDescriptor.j().get(1);
      fieldNames = new String[]{"Key", "Value"};
      new GeneratedMessageV3.FieldAccessorTable(metadataEntryDescriptor, fieldNames);
      firmwareListDescriptor = (Descriptors.Descriptor) descriptor.g().get(2);
      fieldNames = new String[]{"Firmwares"};
      firmwareListAccessorTable = new GeneratedMessageV3.FieldAccessorTable(firmwareListDescriptor, fieldNames);
      // Position 3 of the file-level list; its three names, UpdatePackage, Firmware and Source,
      // fill the table built two lines below.
      updateRequestDescriptor = (Descriptors.Descriptor) descriptor.g().get(3);
      fieldNames = new String[]{"UpdatePackage", "Firmware", "Source"};
      updateRequestAccessorTable = new GeneratedMessageV3.FieldAccessorTable(updateRequestDescriptor, fieldNames);
      // Position 4, the last one read here; its six field names run from ReceivedTime to
      // InstallTimes.
      updateStatusDescriptor = (Descriptors.Descriptor) descriptor.g().get(4);
      fieldNames = new String[]{"ReceivedTime", "SecurityPatchState", "Firmware", "LastCheckTime", "UpdateStatus", "InstallTimes"};
      updateStatusAccessorTable = new GeneratedMessageV3.FieldAccessorTable(updateStatusDescriptor, fieldNames);
   }
}
