/*
 * Builds, once when the class loads, the descriptors and field accessor tables shared by the
 * license messages. The file descriptor comes first, and each message descriptor is then taken
 * from it or from another descriptor. Each message descriptor is paired with an accessor table
 * built from that message's field names. GrantTypeProto and TokenTypeProto also read
 * fileDescriptor when they look up their enum descriptors.
 */
package com.norrelio.adapi.license;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

public abstract class LicenseProto {
	public static final Descriptors.FileDescriptor fileDescriptor;
	public static final Descriptors.Descriptor deviceSignatureDescriptor;
	public static final Descriptors.Descriptor hardwareAddressesEntryDescriptor;
	public static final GeneratedMessageV3.FieldAccessorTable deviceSignatureFieldAccessorTable;
	public static final Descriptors.Descriptor tokenRequestDescriptor;
	public static final GeneratedMessageV3.FieldAccessorTable tokenRequestFieldAccessorTable;
	public static final Descriptors.Descriptor tokenResponseDescriptor;
	public static final GeneratedMessageV3.FieldAccessorTable tokenResponseFieldAccessorTable;
	
	static {
		// Must run first, because every descriptor below is taken from this one.
		fileDescriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""}, new Descriptors.FileDescriptor[0]);
		deviceSignatureDescriptor = (Descriptors.Descriptor) fileDescriptor.g().get(0);
		// FieldAccessorTable pairs the i-th name with the descriptor's i-th field, so this order
		// must follow the message's field order.
		String[] fieldNames = new String[]{"Manufacturer", "ModelName", "SerialNumber", "Platform", "Release", "Arch", "PlayerId", "FirmwareVersion", "SoftwareVersion", "HardwareAddresses", "ImeiNumbers", "Device", "EthernetMacAddresses", "WifiMacAddresses", "BluetoothMacAddresses", "PlatformExtensions"};
		deviceSignatureFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(deviceSignatureDescriptor, fieldNames);
		hardwareAddressesEntryDescriptor = (Descriptors.Descriptor) deviceSignatureDescriptor.j().get(0);
		// The array variable is reused for each table, so each table gets only the names assigned
		// just before it.
		fieldNames = new String[]{"Key", "Value"};
		// accessor table for the HardwareAddresses map entries, built but not kept
		new GeneratedMessageV3.FieldAccessorTable(hardwareAddressesEntryDescriptor, fieldNames);
		tokenRequestDescriptor = (Descriptors.Descriptor) fileDescriptor.g().get(1);
		fieldNames = new String[]{"GrantType", "DeviceSignature", "Scope", "AcceptKeys"};
		tokenRequestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(tokenRequestDescriptor, fieldNames);
		tokenResponseDescriptor = (Descriptors.Descriptor) fileDescriptor.g().get(2);
		fieldNames = new String[]{"TokenType", "AccessToken", "Scope"};
		tokenResponseFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(tokenResponseDescriptor, fieldNames);
	}
}
