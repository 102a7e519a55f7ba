/*
 * Checks three rules on the plain JVM. The first is the intent-money estimate for each listing
 * line. The second covers the Fmt helpers for money, rounding and layout under a fixed US locale.
 * The third is Listing's photos field, read through Gson from several JSON shapes.
 */
package com.elnora.fslp

import com.elnora.fslp.data.Listing
import com.elnora.fslp.ui.Fmt
import com.elnora.fslp.ui.estimateIntentAmount
import com.google.gson.Gson
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The offer rule, the display formats and the photos field's input forms (plain JVM). */
class RulesTest {

    /**
     * Sale: 2% of 500,000 is 10,000, so the 20,000 floor applies, while 2% of 2,000,000 gives
     * 40,000. A biz listing follows its mode. In rent mode it gives the listing's price (18,000)
     * rather than its rent field. A rent listing gives its rent, 3,200, whatever the offer.
     */
    @Test fun `the offer rule - 2 percent with a 20,000 floor for a sale, one month's rent otherwise`() {
        val l = Listing(price = 18_000, rent = 3_200)
        assertEquals(20_000L, estimateIntentAmount("sale", l, 500_000))
        assertEquals(40_000L, estimateIntentAmount("sale", l, 2_000_000))
        assertEquals(40_000L, estimateIntentAmount("biz", l.copy(mode = "sale"), 2_000_000))
        assertEquals(18_000L, estimateIntentAmount("biz", l.copy(mode = "rent"), 2_000_000))
        assertEquals(3_200L, estimateIntentAmount("rent", l, 1))
    }

    @Test fun `money in wan and yuan, area and layout formats`() {
        // The US locale fixes the thousands separator expected in 1,234,567 元.
        Locale.setDefault(Locale.US)
        assertEquals("12.3 万", Fmt.wan(123_456))
        // 1,005,000 yuan is 100.5 万 but is expected as 100 万, while 123,456 keeps one decimal as
        // 12.3 万.
        assertEquals("100 万", Fmt.wan(1_005_000))
        assertEquals("1,234,567 元", Fmt.money(1_234_567))
        // A half is rounded up: 118.5 gives 119.
        assertEquals(119, Fmt.round(118.5))
        assertEquals("3室2厅", Fmt.layout(3, 2, 0))
        // Nine rooms are shown as 7室. Zero halls are left out, and the bathrooms follow a plus
        // sign.
        assertEquals("7室+1卫", Fmt.layout(9, 0, 1))
        // Zero rooms gives null, even when halls and bathrooms are given.
        assertNull(Fmt.layout(0, 1, 1))
    }

    @Test fun `photos are read from an array, a string holding an array, null or anything else`() {
        fun photos(v: String): List<String>? = Gson().fromJson("{\"photos\":$v}", Listing::class.java).photos
        // Numbers inside the array come back as strings.
        assertEquals(listOf("a", "7"), photos("[\"a\",7]"))
        // A string that itself holds a JSON array is parsed into its elements.
        assertEquals(listOf("a", "b"), photos("\"[\\\"a\\\",\\\"b\\\"]\""))
        // A string that isn't JSON, an object and null all give an empty list, never null.
        assertEquals(emptyList<String>(), photos("\"not json\""))
        assertEquals(emptyList<String>(), photos("{\"x\":1}"))
        assertEquals(emptyList<String>(), photos("null"))
    }
}
