package xyz.teltarix.skyboard

/**
 * Streams one layer's coordinate rings out of a binary cell blob straight into a
 * [Sink], without building any polygon objects.
 *
 * Layout after a 4-byte header: a layer count (u8), then per layer its id (u8), a
 * kind byte (u8) and a feature count (i32). Each feature holds a ring count (u16,
 * present only when the kind is 0; otherwise a single ring), and each ring a point
 * count (i32) followed by that many (x, y) pairs of big-endian u16.
 */
class CellReader(private val data: ByteArray) {

    private var pos = 0

    /**
     * Scratch buffer of interleaved (x, y) points — rings are assembled here before
     * being handed to the [Sink]. Grows when a ring needs more room.
     */
    private var buf = IntArray(4096)

    /** Receives a layer's features and coordinate rings as they are decoded. */
    interface Sink {
        fun beginFeature()

        fun endFeature()

        /**
         * One ring of interleaved (x, y) coordinates: exactly `2 * count` valid
         * entries at `buf[0 until 2 * count]`. The array is the reader's scratch
         * buffer — valid only for the duration of the call, so copy out anything kept.
         */
        fun ring(buf: IntArray, count: Int)
    }

    private fun u8(): Int = (data[pos++].toInt() and 0xFF)

    private fun u16(): Int {
        val h = (data[pos].toInt() and 0xFF) shl 8
        val v = h or (data[pos + 1].toInt() and 0xFF)
        pos += 2
        return v
    }

    private fun i32(): Int {
        val v = ((data[pos].toInt() and 0xFF) shl 24) or
            ((data[pos + 1].toInt() and 0xFF) shl 16) or
            ((data[pos + 2].toInt() and 0xFF) shl 8) or
            (data[pos + 3].toInt() and 0xFF)
        pos += 4
        return v
    }

    /**
     * Streams the rings of the layer [layerId] into [sink]. Nothing is streamed when
     * the layer is absent — the sink then simply receives no rings.
     */
    fun read(layerId: Int, sink: Sink) {
        try {
            pos = 4
            val layerCount = u8()
            repeat(layerCount) {
                val currentLayerId = u8()
                val kind = u8()
                val featureCount = i32()
                val isTargetLayer = currentLayerId == layerId

                repeat(featureCount) {
                    val ringCount = if (kind == 0) u16() else 1

                    if (isTargetLayer) sink.beginFeature()

                    repeat(ringCount) {
                        val pointCount = i32()
                        if (pointCount < 0) return

                        var p = pos
                        val byteCount = pointCount * 4
                        if (p + byteCount > data.size) {
                            // A truncated stream: abandon the read.
                            return
                        }

                        if (isTargetLayer) {
                            val needed = pointCount * 2
                            if (buf.size < needed) {
                                buf = IntArray(needed)
                            }
                            for (i in 0 until needed) {
                                buf[i] = ((data[p].toInt() and 0xFF) shl 8) or (data[p + 1].toInt() and 0xFF)
                                p += 2
                            }
                            sink.ring(buf, pointCount)
                        }
                        pos += byteCount
                    }

                    if (isTargetLayer) {
                        sink.endFeature()
                    }
                }

                // The requested layer has been streamed; the rest is not needed.
                if (isTargetLayer) return
            }
        } catch (e: IndexOutOfBoundsException) {
            // A malformed or truncated record: stop reading cleanly.
        }
    }
}
