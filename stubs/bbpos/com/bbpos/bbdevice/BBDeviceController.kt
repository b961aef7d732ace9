// Stand-in for the BBPOS reader SDK (com.bbpos.bbdevice), the SDK of a card reader device that no
// registry serves. The served stripeterminal-internal-common carries that SDK relocated to
// com.stripe.bbpos.bbdevice, and its classes are the ones that run; but the Kotlin metadata of its
// BbposDeviceListenerWrapperImpl still names com.bbpos.bbdevice.BBDeviceController
// .BBDeviceControllerListener as its supertype. This declares that listener with the callbacks the
// project's AndroidBbposDeviceListenerWrapperImpl overrides, typed as the relocated SDK types them,
// so the compiler can read the supertype. It does nothing by itself.
package com.bbpos.bbdevice

import android.bluetooth.BluetoothDevice
import com.stripe.bbpos.bbdevice.BBDeviceController.DisconnectReason
import com.stripe.bbpos.bbdevice.BBDeviceController.ReadRSSIResult

class BBDeviceController private constructor() {
  interface BBDeviceControllerListener {
    fun onBTReturnScanResults(devices: List<BluetoothDevice>)
    fun onBTScanTimeout()
    fun onBTScanStopped()
    fun onBTConnected(device: BluetoothDevice)
    fun onBTDisconnected(reason: DisconnectReason, message: String)
    fun onBTRequestPairing()
    fun onBTReturnReadRSSIResult(readRSSIResult: ReadRSSIResult, rssi: Int, message: String)
    fun onBTDidUpdateState(status: Int, bytes: Int)
    fun onSerialConnected()
    fun onSerialDisconnected(reason: DisconnectReason, message: String)
    fun onSerialReset(reason: DisconnectReason, message: String)
    fun onBarcodeReaderConnected()
    fun onBarcodeReaderDisconnected()
    fun onReturnBarcode(barcode: String)
  }
}
