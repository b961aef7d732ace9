/*
 * Adapts the BBPOS controller's Android Bluetooth and serial callbacks onto the SDK's
 * DeviceListenerWrapper, using the listener and logger held by the base class. Scan results,
 * connection and RSSI events are forwarded. Serial connect, disconnect and reset are also logged.
 * State updates, pairing requests, scan timeout or stop, and barcode events are dropped.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package com.stripe.core.bbpos

import android.bluetooth.BluetoothDevice

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.hardware.api.DeviceListenerWrapper
import com.stripe.core.bbpos.mappers.DeviceInfoCache
import com.stripe.logging.terminal.log.SimpleLogger
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult

/**
 * Bluetooth and serial callbacks of the BBPOS device listener.
 */
internal class AndroidBbposDeviceListenerWrapperImpl(
  listener: DeviceListenerWrapper,
  deviceInfoCache: DeviceInfoCache,
  logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult>
) : BbposDeviceListenerWrapperImpl(listener, deviceInfoCache, logger) {
  override fun onBTReturnScanResults(devices: List<BluetoothDevice>) {
    listener.onBtReturnScanResults(devices)
  }

  override fun onBTConnected(device: BluetoothDevice) {
    listener.onBtConnected(device)
  }

  override fun onBTDisconnected(
    reason: BBDeviceController.DisconnectReason,
    message: String
  ) {
    // The controller's reason is mapped to its proto form, and the message text is not passed on.
    listener.onBtDisconnected(DisconnectReasons.toProto(this, reason))
  }

  /**
   * Status and byte counts are ignored.
   */
  override fun onBTDidUpdateState(
    status: Int,
    bytes: Int
  ) {
    // no-op
  }

  override fun onSerialConnected() {
    logger.i(message = "onSerialConnected")
    listener.onSerialConnected()
  }

  override fun onSerialDisconnected(
    reason: BBDeviceController.DisconnectReason,
    message: String
  ) {
    // Reason and message are logged only here, because the listener's serial disconnect callback
    // takes no arguments.
    logger.i(
      message = "onSerialDisconnected",
      "reason" to reason,
      "message" to message
    )
    listener.onSerialDisconnected()
  }

  override fun onSerialReset(
    reason: BBDeviceController.DisconnectReason,
    message: String
  ) {
    logger.i(
      message = "onSerialReset",
      "reason" to reason,
      "message" to message
    )

    // Only logged; not propagated to the SDK.
  }

  override fun onBTReturnReadRSSIResult(
    readRSSIResult: BBDeviceController.ReadRSSIResult,
    rssi: Int,
    message: String
  ) {
    // On success the raw RSSI value is passed on. Any other result becomes a failure text made of
    // the enum name, a colon and the message.
    if (readRSSIResult == BBDeviceController.ReadRSSIResult.SUCCESS) {
      listener.onReturnReadRssiResult(rssi)
    } else {
      listener.onReturnReadRssiFailed(readRSSIResult.name + ": " + message)
    }
  }

  override fun onBTRequestPairing() {
    // no-op
  }

  override fun onBTScanTimeout() {
    // no-op
  }

  override fun onBTScanStopped() {
    // no-op
  }

  override fun onReturnBarcode(barcode: String) {
    // no-op
  }

  override fun onBarcodeReaderConnected() {
    // no-op
  }

  override fun onBarcodeReaderDisconnected() {
    // no-op
  }
}
