/*
 * Checks FlightParser.parse, which turns a JSON report from the flight feed into a list of
 * Aircraft. Small inline reports show how text fields are trimmed and folded to upper or lower
 * case. They also show how altitude, vertical rate and track fall back across several keys. The
 * last group shows which entries are dropped for lacking an id or a valid position.
 */
package xyz.teltarix.skyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FlightParserTest {

    /**
     * Builds a report with a single aircraft that has a valid id and position, plus whatever
     * fields the test adds.
     */
    private fun one(fields: String) = FlightParser.parse("""{"ac":[{"hex":"abc","lat":1,"lon":2,$fields}]}""").single()

    @Test
    fun readsAReportWithItsFoldedTextMilitaryBitAndClampedAge() {
        val a = FlightParser.parse(
            """{"ac":[{"hex":" A1B2C3 ","flight":"baw12x ","r":"g-euoe","t":"a320","category":"a3",
               "lat":51.5,"lon":-0.25,"alt_baro":3525.7,"gs":430.5,"track":271.5,"baro_rate":-640,
               "geom_rate":800,"squawk":"7700","dbFlags":1,"seen_pos":-2}]}"""
        ).single()
        // The hex is trimmed and lower-cased, while callsign, registration, type and category are
        // upper-cased. alt_baro 3525.7 is cut to 3525, and a negative seen_pos reads as 0.
        assertEquals("a1b2c3", a.hex)
        assertEquals("BAW12X G-EUOE A320 A3", "${a.callsign} ${a.reg} ${a.typeCode} ${a.category}")
        assertEquals(51.5, a.lat, 0.0); assertEquals(-0.25, a.lon, 0.0)
        assertEquals(3525, a.altFt); assertTrue(a.hasAlt); assertFalse(a.onGround)
        assertEquals(430.5f, a.gsKt); assertEquals(271.5f, a.track); assertTrue(a.hasTrack)
        assertEquals(-640, a.vertRate)
        assertTrue(a.military)
        assertEquals(0f, a.seenPosSec)
        // Only bit 0 of dbFlags is the military bit; the geometric rate stands in for a missing baro rate.
        val b = one(""""dbFlags":2,"seen_pos":2.5,"geom_rate":800""")
        assertFalse(b.military); assertEquals(2.5f, b.seenPosSec); assertEquals(800, b.vertRate)
    }

    @Test
    fun readsEitherArrayAndDropsEntriesWithoutIdOrValidPosition() {
        val list = FlightParser.parse(
            """{"aircraft":[{"hex":"a1","lat":10,"lon":20}, 5, {"lat":1,"lon":1}, {"hex":"  ","lat":1,"lon":1},
               {"hex":"a2","lon":1}, {"hex":"a3","lat":91,"lon":1}, {"hex":"a4","lat":1,"lon":-180.5},
               {"hex":"a5","lat":"x","lon":1}, {"hex":"a6","lat":-90,"lon":180}]}"""
        )
        // Only a1 and a6 are kept. The other entries go for being a non-object, a missing or blank
        // hex, a missing latitude, latitude 91, longitude -180.5 or a text latitude. -90 and 180
        // are still in range.
        assertEquals(listOf("a1", "a6"), list.map { it.hex })
        // An empty aircraft array next to ac leaves ac's one entry, and an ac that is an object
        // rather than an array gives an empty list.
        assertEquals(1, FlightParser.parse("""{"ac":[{"hex":"a1","lat":1,"lon":1}],"aircraft":[]}""").size)
        assertTrue(FlightParser.parse("""{"ac":{},"now":1}""").isEmpty())
    }

    @Test
    fun groundBlocksTheGeometricFallbackWhichOtherwiseFillsAMissingBaroAltitude() {
        // ground sets onGround and leaves hasAlt false even though alt_geom is present. Other text
        // lets alt_geom fill in the altitude, and a baro altitude of 0 still counts as one.
        val ground = one(""""alt_baro":"ground","alt_geom":900""")
        assertEquals(0, ground.altFt); assertFalse(ground.hasAlt); assertTrue(ground.onGround)
        val geom = one(""""alt_geom":12300.9""")
        assertEquals(12300, geom.altFt); assertTrue(geom.hasAlt); assertFalse(geom.onGround)
        val unknown = one(""""alt_baro":"n/a","alt_geom":500""")
        assertEquals(500, unknown.altFt); assertFalse(unknown.onGround)
        val baro = one(""""alt_baro":0,"alt_geom":500""")
        assertEquals(0, baro.altFt); assertTrue(baro.hasAlt)
    }

    @Test
    fun takesTheFirstNumericTrackKeyInOrder() {
        val keys = listOf("track", "true_heading", "calc_track", "mag_heading", "nav_heading")
        // Keys before i hold text, which is skipped; keys from i on hold 10, 20, ... by their place.
        for (i in 0..keys.size) {
            // For i = 2, track and true_heading hold "n/a" and calc_track holds 30, so the track
            // read is 30. For i = 5 every key holds text, so there is no track and it reads as 0.
            val a = one(keys.indices.joinToString(",") { k -> "\"${keys[k]}\":" + if (k < i) "\"n/a\"" else "${10 * (k + 1)}" })
            assertEquals(i < keys.size, a.hasTrack)
            assertEquals(if (i < keys.size) 10f * (i + 1) else 0f, a.track)
        }
    }
}
