package ins.app.dotproject.helper

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

class HelperVal() {
    companion object {
        var connect_after_check: Boolean = false
        var control_from_tag: Boolean = false
        /**
         * Decides which shared field both the manual entry and the QR scan write into; any other
         * value makes both paths store nothing.
         */
        var qr_device: Int = 0                                  // val to know qich device is being scanned, 0 none, 1 master, 2 tag, 3 cellule

        var scanned_tag: String = ""                          // String to know qich DOTP is scanned
        var last_scanned_tag: String = ""

        var scanned_master: String = ""                         // String to know qich Master is scanned
        var scanned_master_ble_mac: String = ""                         // Id to know qich Master is scanned
        var last_scanned_master: String = ""

        /**
         * Overwritten with the scanned or typed eight characters when qr_device is 3.
         */
        var cell: String = "AABBCCDD"             // Number to Generate the Cell ID

        /**
         * Shared mutable list held in the companion, so it outlives any single screen and must be
         * cleared explicitly.
         */
        var scanned_ble_tag: MutableList<TagBLE> = mutableListOf()      // The lsit of the scanned tag

        // Variables & Fuctions to save the important informations of the tags
        data class TagBLE(var address: String, var sn: String, var label: String, var started: Boolean, var installed: Boolean)

        /**
         * Returns "11" followed by the seconds elapsed since 2010-01-01 00:00:00 UTC as eight
         * uppercase hex digits. toInt() keeps only the low 32 bits, so a difference above
         * Int.MAX_VALUE prints as the two's-complement pattern, still eight digits.
         */
        fun rtcHex(): String {
            // Instant UTC actuel
            val currentSeconds = Instant.now().epochSecond

            // Instant de référence : 01/01/2010 00:00:00 UTC
            val refInstant: Instant = LocalDateTime.of(2010, 1, 1, 0, 0)
                .toInstant(ZoneOffset.UTC)
            // Fixed epoch, so two calls differ only by elapsed wall-clock seconds; a change of
            // device clock shifts the result.
            val refSeconds = refInstant.epochSecond

            // Différence en secondes
            val diffSeconds = currentSeconds - refSeconds

            // Conversion sur 32 bits en hexadécimal majuscule
            return "11" + String.format("%08X", diffSeconds.toInt())
        }
    }
}
