package com.norrelio.adapi.license;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;
import java.util.Map;

public interface DeviceSignatureProtoOrBuilder extends MessageOrBuilder {

  /**
   * @return The Manufacturer.
   */
  String getManufacturer();
  /**
   * @return The bytes for Manufacturer.
   */
  ByteString
      getManufacturerBytes();

  /**
   * @return The ModelName.
   */
  String getModelName();
  /**
   * @return The bytes for ModelName.
   */
  ByteString
      getModelNameBytes();

  /**
   * @return The SerialNumber.
   */
  String getSerialNumber();
  /**
   * @return The bytes for SerialNumber.
   */
  ByteString
      getSerialNumberBytes();

  /**
   * @return The Platform.
   */
  String getPlatform();
  /**
   * @return The bytes for Platform.
   */
  ByteString
      getPlatformBytes();

  /**
   * @return The Release.
   */
  String getRelease();
  /**
   * @return The bytes for Release.
   */
  ByteString
      getReleaseBytes();

  /**
   * @return The Arch.
   */
  String getArch();
  /**
   * @return The bytes for Arch.
   */
  ByteString
      getArchBytes();

  /**
   * @return The PlayerId.
   */
  String getPlayerId();
  /**
   * @return The bytes for PlayerId.
   */
  ByteString
      getPlayerIdBytes();

  /**
   * @return The FirmwareVersion.
   */
  String getFirmwareVersion();
  /**
   * @return The bytes for FirmwareVersion.
   */
  ByteString
      getFirmwareVersionBytes();

  /**
   * @return The SoftwareVersion.
   */
  String getSoftwareVersion();
  /**
   * @return The bytes for SoftwareVersion.
   */
  ByteString
      getSoftwareVersionBytes();

  int getHardwareAddressesCount();
  boolean containsHardwareAddresses(
      String key);
  /**
   * Use {@link #getHardwareAddressesMap()} instead.
   */
  @Deprecated
  Map<String, String>
  getHardwareAddresses();
  Map<String, String>
  getHardwareAddressesMap();
  /* nullable */
String getHardwareAddressesOrDefault(
      String key,
      /* nullable */
String defaultValue);
  String getHardwareAddressesOrThrow(
      String key);

  /**
   * @return A list containing the ImeiNumbers.
   */
  List<String>
      getImeiNumbersList();
  /**
   * @return The count of ImeiNumbers.
   */
  int getImeiNumbersCount();
  /**
   * @param index The index of the element to return.
   * @return The ImeiNumbers at the given index.
   */
  String getImeiNumbers(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the ImeiNumbers at the given index.
   */
  ByteString
      getImeiNumbersBytes(int index);

  /**
   * @return The Device.
   */
  String getDevice();
  /**
   * @return The bytes for Device.
   */
  ByteString
      getDeviceBytes();

  /**
   * @return A list containing the EthernetMacAddresses.
   */
  List<String>
      getEthernetMacAddressesList();
  /**
   * @return The count of EthernetMacAddresses.
   */
  int getEthernetMacAddressesCount();
  /**
   * @param index The index of the element to return.
   * @return The EthernetMacAddresses at the given index.
   */
  String getEthernetMacAddresses(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the EthernetMacAddresses at the given index.
   */
  ByteString
      getEthernetMacAddressesBytes(int index);

  /**
   * @return A list containing the WifiMacAddresses.
   */
  List<String>
      getWifiMacAddressesList();
  /**
   * @return The count of WifiMacAddresses.
   */
  int getWifiMacAddressesCount();
  /**
   * @param index The index of the element to return.
   * @return The WifiMacAddresses at the given index.
   */
  String getWifiMacAddresses(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the WifiMacAddresses at the given index.
   */
  ByteString
      getWifiMacAddressesBytes(int index);

  /**
   * @return A list containing the BluetoothMacAddresses.
   */
  List<String>
      getBluetoothMacAddressesList();
  /**
   * @return The count of BluetoothMacAddresses.
   */
  int getBluetoothMacAddressesCount();
  /**
   * @param index The index of the element to return.
   * @return The BluetoothMacAddresses at the given index.
   */
  String getBluetoothMacAddresses(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the BluetoothMacAddresses at the given index.
   */
  ByteString
      getBluetoothMacAddressesBytes(int index);

  /**
   * @return A list containing the PlatformExtensions.
   */
  List<String>
      getPlatformExtensionsList();
  /**
   * @return The count of PlatformExtensions.
   */
  int getPlatformExtensionsCount();
  /**
   * @param index The index of the element to return.
   * @return The PlatformExtensions at the given index.
   */
  String getPlatformExtensions(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the PlatformExtensions at the given index.
   */
  ByteString
      getPlatformExtensionsBytes(int index);
}
