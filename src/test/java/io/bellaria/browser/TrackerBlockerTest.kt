/*
 * Checks TrackerBlocker's host matching and its empty reply directly, without an activity.
 * blocked() parses the string into a Uri and passes null through unparsed.
 */
package io.bellaria.browser

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackerBlockerTest {
    private fun blocked(url: String?) = TrackerBlocker.isBlocked(url?.let(Uri::parse))

    @Test
    fun matchesListedHostsOnLabelBoundaries() {
        assertTrue(blocked("https://hotjar.com/a.js"))
        // Matching ignores case and covers any subdomain of a listed host.
        assertTrue(blocked("https://script.HOTJAR.com/a.js"))
        assertTrue(blocked("https://www.clarity.ms/tag"))
        // A listed name must sit on a label boundary, so neither a longer label ending in it nor a
        // listed name followed by further labels matches.
        assertFalse(blocked("https://nothotjar.com/a.js"))
        assertFalse(blocked("https://hotjar.com.example.org/a.js"))
        assertFalse(blocked("https://www.searchhub.example/a.js"))
        // A null Uri is never blocked.
        assertFalse(blocked(null))
    }

    @Test
    fun emptyResponseIsAnEmpty204() {
        val response = TrackerBlocker.emptyResponse()
        assertEquals(204, response.statusCode)
        // read() returning -1 on its first call shows that the body stream is empty.
        assertEquals(-1, response.data.read())
    }
}
