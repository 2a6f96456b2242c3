package unnamed

/**
 * A BLE device seen by Helper's scan, or read back from the "devicesScanned" log; type is the
 * product type taken from its manufacturer record ("76" for a HUB BLE, "33" for an ACS BLE).
 */
data class InfoDevice(val address: String, val type: String, val rssi: Int, val text: String, val name: String)
