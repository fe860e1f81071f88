/*
 * Checks the bundled map data end to end. MapStore reads places, airports and map cells from the
 * app's assets. CellReader streams one layer of a cell blob into a Sink, MapRenderer paints a
 * frame from the store, and Prefs keeps the range. The cell-reader test builds its own blob in the
 * SKM1 layout, while the other tests rely on the shipped assets around London. Native graphics
 * mode lets rendered pixels be read back.
 */
package xyz.teltarix.skyboard

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The bundled map data as MapStore, CellReader, MapRenderer and Prefs use it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapDataTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * MapStore is given a function from asset name to stream that returns null for a missing
     * asset. lazy leaves the assets unread until a test first uses the store.
     */
    private val store by lazy { MapStore { name -> try { app.assets.open(name) } catch (_: IOException) { null } } }

    @Test
    fun storeLoadsShippedPlacesAirportsAndCells() {
        assertEquals("London", store.places.first().name)
        assertTrue(store.places.first().capital)
        assertEquals("Hounslow", store.nearestPlace(51.47, -0.36)?.name)
        assertTrue(store.airports.first { it.icao == "EGLL" }.large)
        assertFalse(store.airports.first { it.icao == "EGKB" }.large)
        // A cell blob begins with the SKM1 tag. Cell 17,14 is shipped and cell 0,0 is not.
        assertEquals("SKM1", String(store.cell(17, 14)!!, 0, 4))
        assertNull(store.cell(0, 0))
        // Every map asset here starts with SKMX, so cell 17,14 reads as null.
        val malformed = MapStore { name -> if (name.startsWith("map/")) "SKMX\u0000".byteInputStream() else null }
        assertNull(malformed.cell(17, 14))
    }

    /**
     * Logs each feature's start and end as brackets and each ring as its coordinate list. Only the
     * first count pairs of the shared buffer are logged.
     */
    private class Recorder : CellReader.Sink {
        val log = ArrayList<String>()
        override fun beginFeature() { log.add("[") }
        override fun endFeature() { log.add("]") }
        override fun ring(buf: IntArray, count: Int) { log.add(buf.take(2 * count).joinToString(",")) }
    }

    private fun read(blob: ByteArray, layer: Int) = Recorder().also { CellReader(blob).read(layer, it) }.log

    @Test
    fun cellReaderStreamsOneLayerAndStopsOnTruncation() {
        val bytes = ByteArrayOutputStream()
        // After the tag comes a layer count of 2. The COAST layer, written with a 1 byte, has one
        // feature whose two points follow its point count directly. The LAND layer, written with
        // 0, gives its feature a short ring count of 2, followed by two rings of three points
        // each.
        DataOutputStream(bytes).apply {
            writeBytes("SKM1"); writeByte(2)
            writeByte(MapStore.COAST); writeByte(1); writeInt(1)
            writeInt(2); listOf(1, 2, 3, 4).forEach { writeShort(it) }
            writeByte(MapStore.LAND); writeByte(0); writeInt(1); writeShort(2)
            writeInt(3); listOf(0, 0, 65535, 0, 0, 65535).forEach { writeShort(it) }
            writeInt(3); listOf(10, 10, 20, 10, 10, 20).forEach { writeShort(it) }
        }
        val blob = bytes.toByteArray()
        assertEquals(listOf("[", "0,0,65535,0,0,65535", "10,10,20,10,10,20", "]"), read(blob, MapStore.LAND))
        assertEquals(listOf("[", "1,2,3,4", "]"), read(blob, MapStore.COAST))
        // A layer absent from the blob produces no Sink calls at all.
        assertEquals(emptyList<String>(), read(blob, MapStore.RIVERS))
        // Cut inside the hole's points, and inside the first layer's header.
        assertEquals(listOf("[", "0,0,65535,0,0,65535"), read(blob.copyOf(blob.size - 4), MapStore.LAND))
        assertEquals(emptyList<String>(), read(blob.copyOf(8), MapStore.COAST))
    }

    @Test
    fun renderPaintsLandSeaAndTheRangeInTheChosenUnits() {
        val ppm = 2.5f
        fun frame(units: Units) = MapRenderer.render(store, 51.47, -0.36, 1920, 1080, 960f, 540f, ppm, 200, units).bitmap
        val metric = frame(Units.METRIC)
        val out = FloatArray(2)
        fun at(lat: Double, lon: Double): Int {
            LocalProjection(51.47, -0.36).toMiles(lat, lon, out)
            return metric.getPixel((960 + out[0] * ppm).toInt(), (540 - out[1] * ppm).toInt())
        }
        assertEquals(MapRenderer.LAND, at(51.0, -2.0))     // Dorset
        val sea = at(50.3, -1.0)                           // the Channel south of Wight
        assertNotEquals(MapRenderer.LAND, sea)
        assertTrue(Color.red(sea) < Color.red(MapRenderer.LAND))

        // The range label sits at the NE of the 500 px range circle, 26 px inside it.
        assertEquals("322 km", MapRenderer.distanceLabel(200f, Units.METRIC))
        val imperial = frame(Units.IMPERIAL)
        // At 2.5 px per mile the 200 mi range gives a 500 px radius. On the NE diagonal that is
        // 354 px along each axis, less 18 px for the 26 px inset, or 335. The 70 by 16 box there
        // must hold bright green label text that differs between the two units.
        val (tx, ty) = (960 + 335) to (540 - 335)
        fun box(b: Bitmap) = IntArray(70 * 16).also { b.getPixels(it, 0, 70, tx - 35, ty - 8, 70, 16) }
        assertTrue(box(metric).any { Color.green(it) > 150 })
        assertFalse(box(metric).contentEquals(box(imperial)))
    }

    @Test
    fun prefsKeepAChosenRangeAndFallBackTo200() {
        val prefs = Prefs(app)
        prefs.rangeMi = 50
        assertEquals(50, prefs.rangeMi)
        prefs.rangeMi = 123
        // 123 is not one of Prefs.RANGES, so the range reads back as 200. Every range stays within
        // 250 nm in miles, the radius FlightApi's paths are clamped to.
        assertEquals(200, prefs.rangeMi)
        assertTrue(200 in Prefs.RANGES && Prefs.RANGES.all { it <= 250 * Geo.MI_PER_NM })
    }
}
