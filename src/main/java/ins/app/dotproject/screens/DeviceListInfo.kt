/*
 * Holds one device's address, label, data text and door-open state.
 */
package ins.app.dotproject.screens

data class DeviceListInfo(var address: String, var name: String, var data: String, var open: Boolean)
