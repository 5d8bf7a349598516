/*
 * Holds a request code and the BLE service, notification characteristic and notification
 * descriptor UUIDs shared across the library.
 */
package com.zg.ble.contants

import java.util.UUID

object Constants {
    const val INTENT_RESULT_OPEN_BLE = 999
    val uuidService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    val uuidNotificationCharacteristic = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    val uuidNotificationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
