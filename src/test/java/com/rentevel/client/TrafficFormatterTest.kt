/*
 * Checks TrafficFormatter: sizes step through B, KB, MB, GB and TB by 1024, with two decimals from
 * KB up; used traffic is upload plus download; the remainder stops at zero; the percentage used is
 * bounded; and each percentage falls into a colour band.
 */
package com.rentevel.client

import com.rentevel.client.utils.TrafficFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class TrafficFormatterTest {
    private val gb = 1L shl 30

    @Test
    fun unitsStepBy1024AndBandsColourTheUse() {
        val locale = Locale.getDefault()
        // The expected strings use a dot as the decimal mark, which US gives, and the finally puts
        // the old default back even when an assertion fails.
        Locale.setDefault(Locale.US)
        try {
            val shown = listOf(1023L, 1024L, 1536L, 1L shl 20, gb, 1L shl 40).map(TrafficFormatter::formatTraffic)
            assertEquals(listOf("1023B", "1.00KB", "1.50KB", "1.00MB", "1.00GB", "1.00TB"), shown)
            // Used traffic adds upload and download; the remainder never goes below zero.
            assertEquals("1.50GB", TrafficFormatter.formatUsedTraffic(gb, gb / 2))
            assertEquals("0B", TrafficFormatter.formatRemainingTraffic(gb, gb, 1))
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(0, TrafficFormatter.calculateTrafficPercentage(0, 5, 5))
        // 400 + 299 = 699 of 1000 is 69.9, expected as 69, so the percentage is cut, not rounded;
        // 900 + 300 = 1200 of 1000 is capped at 100, and a zero total gives 0.
        assertEquals(69, TrafficFormatter.calculateTrafficPercentage(1000, 400, 299))
        assertEquals(100, TrafficFormatter.calculateTrafficPercentage(1000, 900, 300))
        // 69, 70, 89 and 90 sit on the band edges: below 70 is green, 70 to 89 orange, 90 and up
        // red.
        val bands = listOf(69, 70, 89, 90).map(TrafficFormatter::getTrafficColorResource)
        val green = android.R.color.holo_green_dark
        val orange = android.R.color.holo_orange_dark
        val red = android.R.color.holo_red_dark
        assertEquals(listOf(green, orange, orange, red), bands)
    }
}
