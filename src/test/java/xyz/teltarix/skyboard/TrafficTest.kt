package xyz.teltarix.skyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class TrafficTest {

    private val traffic = Traffic(Catalog(null, null)).apply { setHome(0.0, 0.0) }
    /** 450 kt in miles per second. */
    private val v = 450 * 0.00031966096f

    /** A report at [eastMi] miles east of home (on the equator, so 69.17 mi a degree). */
    private fun report(hex: String, eastMi: Double, more: String = "") =
        """{"hex":"$hex","lat":0,"lon":${eastMi / 69.17}$more}"""

    private fun apply(nowMs: Long, vararg reports: String) =
        traffic.apply(FlightParser.parse("""{"ac":[${reports.joinToString(",")}]}"""), nowMs)

    @Test
    fun applyMergesReportsDeadReckonsThemAndResolvesTheirCatalogDetails() {
        apply(100_000,
            report("a", 10.0, ""","flight":"BAW1","category":"A7","gs":450,"track":90,"seen_pos":2"""),
            report("g", 1.0, ""","alt_baro":"ground","gs":20,"track":90"""),
            report("n", 1.0, ""","gs":300"""),
            report("old", 1.0, ""","seen_pos":61"""),
            report("bird", 1.0, ""","category":"C3""""))
        assertEquals(setOf("a", "g", "n"), traffic.byHex.keys)
        val a = traffic.byHex.getValue("a")
        assertEquals(v, a.vx, 1e-5f); assertEquals(0f, a.vy, 1e-5f)
        // Predicted at apply time over the report's 2 s age (posTimeMs is backdated).
        assertEquals(10f + 2 * v, a.px, 1e-4f)
        assertEquals(Shape.HELI, a.shape); assertEquals(Catalog.GENERIC_HELI, a.livery)
        // Ground traffic and a report without a track do not move.
        for (hex in listOf("g", "n")) with(traffic.byHex.getValue(hex)) { assertEquals(hex, 0f to 0f, vx to vy) }

        // A later report without callsign or category keeps the known ones.
        apply(106_000, report("a", 10.0, ""","track":0,"gs":450"""))
        assertEquals("BAW1 A7 100000", "${a.callsign} ${a.category} ${a.firstSeenMs}")
        assertEquals(0f, a.vx, 1e-5f); assertEquals(v, a.vy, 1e-5f)
    }

    @Test
    fun predictExtrapolatesAtMostFortySecondsAndGivesDistanceAndBearingFromHome() {
        apply(0, report("e", 10.0, ""","gs":450,"track":90"""), report("w", -3.0),
            """{"hex":"s","lat":${-4 / 69.0},"lon":0}""")
        val e = traffic.byHex.getValue("e")
        traffic.predict(e, 10_000)
        assertEquals(10f + 10 * v, e.px, 1e-4f)
        assertEquals(10f + 10 * v, e.distMi, 1e-4f); assertEquals(90f, e.bearing, 1e-3f)
        traffic.predict(e, 100_000)
        assertEquals(10f + 40 * v, e.px, 1e-4f)
        traffic.predict(e, -5_000)
        assertEquals(10f, e.px, 1e-4f)
        val w = traffic.byHex.getValue("w")
        assertEquals(3f, w.distMi, 1e-4f); assertEquals(270f, w.bearing, 1e-3f)
        val s = traffic.byHex.getValue("s")
        assertEquals(4f, s.distMi, 1e-4f); assertEquals(180f, s.bearing, 1e-3f)
    }

    @Test
    fun aSmallCorrectionBlendsOverBlendMsWhileALargeOneSnaps() {
        val east = ""","gs":450,"track":90"""
        apply(0, report("a", 0.0, east))
        val a = traffic.byHex.getValue("a")
        // At 6 s the plane is drawn at 6v; the report puts it 3 mi further on.
        apply(6_000, report("a", 6 * v + 3.0, east))
        assertEquals(6 * v, a.px, 1e-4f)
        // Before the report's time the offset does not apply and the plane stands at the report.
        traffic.predict(a, 5_000)
        assertEquals(6 * v + 3f, a.px, 1e-4f)
        traffic.predict(a, 6_750)
        assertEquals(6 * v + 3f + 0.75f * v - 1.5f, a.px, 1e-4f)
        traffic.predict(a, 7_500)
        assertEquals(6 * v + 3f + 1.5f * v, a.px, 1e-4f)
        // At 12 s it is drawn at 12v + 3; a report 5 mi further on is taken at once.
        apply(12_000, report("a", 12 * v + 8.0, east))
        assertEquals(12 * v + 8f, a.px, 1e-4f)
    }

    @Test
    fun trailGrowsPastTheStepAndRestartsAfterAJump() {
        val counts = listOf(0.0, 0.5, 1.0, 1.5, 14.0).mapIndexed { i, x ->
            apply(i * 6_000L, report("a", x))
            traffic.byHex.getValue("a").trailCount
        }
        assertEquals(listOf(1, 1, 2, 2, 1), counts)
        val a = traffic.byHex.getValue("a")
        assertEquals(14f, a.trailX[a.trailIndex(0)], 1e-4f)
    }

    @Test
    fun pruneDropsAircraftUnheardForMoreThan45Seconds() {
        apply(0, report("a", 1.0))
        apply(10_000, report("b", 1.0))
        apply(45_000)
        assertEquals(setOf("a", "b"), traffic.byHex.keys)
        apply(45_001)
        assertEquals(setOf("b"), traffic.byHex.keys)
    }
}
