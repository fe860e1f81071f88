/*
 * Checks Catalog, which reads an airline table and an aircraft-type table from tab-separated
 * streams and then fills in an Aircraft's shape, scale and livery. Every test uses the same small
 * catalog built inline with tsv. Its bad rows show what the reader drops or clamps. Resolution is
 * checked through the fields it sets on an Aircraft, and through its skipping of work when nothing
 * that identifies the aircraft has changed.
 */
package xyz.teltarix.skyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CatalogTest {

    /**
     * Lets rows be written with | between columns: each | becomes a tab, and the rows are joined
     * by newlines into one stream whose first row is the header.
     */
    private fun tsv(vararg rows: String) = rows.joinToString("\n") { it.replace('|', '\t') }.byteInputStream()

    /**
     * Of the five airline rows, only BAW and DLH are meant to survive. EZY's body is not a hex
     * colour, RYR has only five columns, and KL's code has two letters. The BAW row also shows
     * trimming and upper-casing. Of the types, ZZZZ has an unknown shape.
     */
    private val catalog = Catalog(
        tsv("icao|iata|name|body|tail|accent|engine",
            "baw| ba | British Airways |#FFFFFF|1C3F94||zz",
            "DLH|LH|Lufthansa|#05164D|#FFAD00|#FFFFFF|#CCCCCC",
            "EZY|U2|easyJet|orange|#FF6600|#FF6600|#FF6600",
            "RYR|FR|Ryanair|#FFFFFF|#073590",
            "KL|KL|KLM|#00A1DE|#00A1DE|#FFFFFF|#FFFFFF"),
        tsv("type|shape|scale|name",
            "b738| narrow |1.0|Boeing 737-800",
            "A388|QUAD|2.5|Airbus A380",
            "C172|light|x|Cessna 172",
            "ZZZZ|blimp|1|Airship"),
    )

    @Test
    fun readsAirlinesAndFindsThemByCallsignPrefix() {
        val baw = catalog.airlineForCallsign("BAW123")!!
        assertEquals("BAW BA British Airways", "${baw.icao} ${baw.iata} ${baw.name}")
        // A missing accent takes the tail colour, a bad engine colour the body's.
        val l = baw.livery
        assertEquals(listOf(0xFFFFFFFF, 0xFF1C3F94, 0xFF1C3F94, 0xFFFFFFFF).map { it.toInt() },
            listOf(l.body, l.tail, l.accent, l.engine))
        assertEquals("DLH", catalog.airlineForCallsign("DLH4UA")?.icao)
        // Rows with a bad body colour, too few columns or a short code are dropped.
        assertEquals(2, catalog.airlineCount)
        // None of these finds an airline: two name dropped rows, and the others are a bare prefix,
        // an IATA code, a prefix followed by a letter, and lower case, so the lookup is
        // case-sensitive.
        for (cs in listOf("EZY12", "RYR1", "BAW", "BA123", "BAWX12", "baw123")) assertNull(cs, catalog.airlineForCallsign(cs))
    }

    @Test
    fun readsTypesWithTheirShapeAndClampedScale() {
        assertEquals(Shape.NARROW, catalog.type("B738")?.shape)
        // A388's scale of 2.5 is clamped down to 1.7, and C172's unreadable scale reads as 1.
        assertEquals(1.7f, catalog.type("A388")?.scale)
        assertEquals(1f, catalog.type("C172")?.scale)
        assertNull(catalog.type("ZZZZ"))
    }

    private fun resolved(callsign: String, type: String, category: String, military: Boolean = false) =
        Aircraft("abc").apply {
            this.callsign = callsign; typeCode = type; this.category = category; this.military = military
            catalog.resolve(this)
        }

    @Test
    fun resolvePrefersTheTypeThenTheCategoryThenTheAirlineAndPicksALivery() {
        val dlh = catalog.airlineForCallsign("DLH1")!!.livery
        // A known type wins, so A388 gives QUAD at 1.7 in DLH's colours. An unknown type falls
        // back to the category, so ZZZZ with A7 gives a helicopter. With neither, an airline
        // callsign gives NARROW and a plain one a bizjet. The military flag swaps in
        // Catalog.MILITARY.
        val cases = listOf(
            resolved("DLH1", "A388", "A7") to Triple(Shape.QUAD, 1.7f, dlh),
            resolved("N1", "ZZZZ", "A7") to Triple(Shape.HELI, 0.55f, Catalog.GENERIC_HELI),
            resolved("DLH1", "", "") to Triple(Shape.NARROW, 1f, dlh),
            resolved("N1", "", "") to Triple(Shape.BIZJET, 0.6f, Catalog.GENERIC_BIZJET),
            resolved("RCH1", "", "A5", military = true) to Triple(Shape.WIDE, 1.36f, Catalog.MILITARY),
        )
        // a.resolvedFor is passed as the failure message, so a failing case shows it.
        for ((a, want) in cases) assertEquals(a.resolvedFor, want, Triple(a.shape, a.scale, a.livery))
        assertSame(dlh, cases[0].first.airline?.livery)
        assertEquals("A388", cases[0].first.typeInfo?.code)
    }

    @Test
    fun resolveRedoesTheWorkOnlyWhenTheIdentityChanges() {
        val a = resolved("N1", "", "")
        // The shape is overwritten by hand. A second resolve with the same callsign, type and
        // category leaves it as BALLOON, while a new callsign makes resolve run again.
        a.shape = Shape.BALLOON
        catalog.resolve(a)
        assertEquals(Shape.BALLOON, a.shape)
        a.callsign = "DLH1"
        catalog.resolve(a)
        assertEquals(Shape.NARROW, a.shape)
        assertEquals("DLH", a.airline?.icao)
    }
}
