/*
 * Finds faces in a frame larger than the detector's input by running the detector on overlapping
 * square tiles and on mirrored edge slices, then merging boxes that several runs found. look is
 * the entry point. It first compares a coarse luminance thumbnail with the one kept from the
 * previous call to estimate a vertical scroll. It then runs the big tiles, the small tiles no
 * large face already covers, and the edge slices. Finally it moves the caller's previous faces by
 * the scroll and merges them with the fresh ones. The thumbnail and edge staging buffers persist
 * across calls, so calls must not overlap, and the last* counters describe the most recent look.
 */
package com.dorrabex.screenfilter

/**
 * Tiled face detection for frames larger than the model's input.
 *
 * [FaceTiles] runs the detector on square 1080 and 720 px tiles of a frame,
 * plus mirrored slices at the top and bottom edges, maps the tile boxes back
 * to frame coordinates and merges near-duplicates. When the frame has only
 * scrolled vertically, faces from the previous look are carried over and only
 * the newly exposed band is detected afresh.
 */
internal class FaceTiles(private val blaze: BlazeFace) {
    /**
     * Top-left corner and side, in frame pixels, of one square detector region.
     */
    class Tile(val x: Int, val y: Int, val side: Int)

    /**
     * Luminance of one sampled pixel per 8x8 cell from the previous call, row-major and thumbW
     * cells wide; null before the first call and after clear.
     */
    private var thumb: IntArray? = null
    private var thumbW = 0
    private var thumbH = 0
    /**
     * Size of the frame the thumbnail came from; if the next frame's size differs, no shift is
     * measured for that frame.
     */
    private var thumbImageW = 0
    private var thumbImageH = 0
    /**
     * Number of tiles tilesOf produced for the last look, before any gating.
     */
    var lastAvailable = 0
    /**
     * Tiles the last look did not run, because of the band, the content gate or a covering large
     * face; it is all of them when the frame was judged unchanged.
     */
    var lastSkipped = 0
    /**
     * Detector runs in the last look, counting tiles and edge slices together; the two timings
     * below sum the detector's own figures over those runs.
     */
    var lastRuns = 0
    var lastShrinkNs: Long = 0
    var lastModelNs: Long = 0

    /**
     * Without a thumbnail the next measureShift returns null, so the next look detects everywhere
     * and ignores its carried faces.
     */
    fun clear() {
        thumb = null
    }

    /**
     * Estimates the vertical shift in pixels between the previous frame and this
     * one by comparing 8-px luminance thumbnails. Returns null when there is no
     * comparable previous frame or no shift matches well enough.
     */
    private fun measureShift(bitmap: RgbImage): Int? {
        val cell = THUMB
        // Rounding up gives a partial cell at the right or bottom its own sample; a 1080x2400
        // frame gives 135x300 cells.
        val width = (bitmap.width + cell - 1) / cell
        val height = (bitmap.height + cell - 1) / cell
        val now = IntArray(width * height)
        var index = 0
        for (row in 0 until height) {
            // Samples the cell's centre, clamped to the last row for a partial cell.
            val y = minOf(row * cell + cell / 2, bitmap.height - 1)
            val base = y * bitmap.width
            for (col in 0 until width) {
                val x = minOf(col * cell + cell / 2, bitmap.width - 1)
                val pixel = bitmap.pixels[base + x]
                val r = pixel shr 16 and 0xFF
                val g = pixel shr 8 and 0xFF
                val b = pixel and 0xFF
                // Integer luma weighted 3:6:1, so white stays at 255.
                now[index++] = (r * 3 + g * 6 + b) / 10
            }
        }
        val prev = thumb
        val pw = thumbW
        val ph = thumbH
        val previousWidth = thumbImageW
        val previousHeight = thumbImageH
        // The new thumbnail is stored before any early return, so the next call always compares
        // against this frame.
        thumb = now
        thumbW = width
        thumbH = height
        thumbImageW = bitmap.width
        thumbImageH = bitmap.height
        if (prev == null ||
            previousWidth != bitmap.width ||
            previousHeight != bitmap.height ||
            pw != width ||
            ph != height
        ) {
            return null
        }

        // Tries every shift up to half the thumbnail height each way, e.g. ±150 cells (±1200 px)
        // for 300 rows; because the test is strict, the first and most negative shift wins a tie.
        val maxShift = ph / 2
        var best = 0
        var bestCost = Float.MAX_VALUE
        for (shift in -maxShift..maxShift) {
            // Compared per overlapping row, as larger shifts sum fewer rows.
            val cost = sad(prev, now, width, height, shift).toFloat() / (height - kotlin.math.abs(shift))
            if (cost < bestCost) {
                bestCost = cost
                best = shift
            }
        }
        val overlap = height - kotlin.math.abs(best)
        if (overlap < ph / 3 || width == 0) return null
        // Mean absolute difference per overlapping cell. At 14 or less the page counts as moved,
        // and the shift is returned in pixels, e.g. 30 cells gives 240 px. A positive result means
        // content moved down.
        val average = (bestCost / width).toInt()
        return if (average <= SAME_PAGE) best * cell else null
    }

    /** Sum of absolute differences between the thumbnails, `now` compared [shift] rows down. */
    private fun sad(prev: IntArray, now: IntArray, width: Int, height: Int, shift: Int): Int {
        var total = 0
        // With a positive shift, now row y is compared with prev row y-shift, so only rows both
        // thumbnails share are summed; with shift -2 and 5 rows, now rows 0..2 meet prev rows
        // 2..4.
        val start = maxOf(0, shift)
        val end = minOf(height, height + shift)
        for (y in start until end) {
            val oldBase = (y - shift) * width
            val nowBase = y * width
            for (x in 0 until width) {
                total += kotlin.math.abs(prev[oldBase + x] - now[nowBase + x])
            }
        }
        return total
    }

    private class Band(val top: Int, val bottom: Int)

    /** The part of the current frame that must receive a fresh DNN this frame. */
    private fun bandFor(height: Int, shift: Int): Band =
        if (shift > 0) Band(0, minOf(height, shift + 180)) else Band(maxOf(0, shift + height - 180), height)

    /** Frames under 720 px on their short side are detected in strict mode. */
    private fun strictPicture(bitmap: RgbImage): Boolean = minOf(bitmap.width, bitmap.height) < 720

    /** Square tiles at 1080 and 720 px, largest scale first, without duplicates. */
    private fun tilesOf(bitmap: RgbImage): List<Tile> {
        val tiles = ArrayList<Tile>(16)
        val seen = HashSet<Long>()
        // For a 1080x2400 frame this yields 4 tiles of side 1080 at y 0, 540, 1080 and 1320, plus
        // 12 tiles of side 720 in two columns of six rows; the half-side step makes each tile
        // overlap half of its neighbour.
        for (requested in intArrayOf(1_080, 720)) {
            // The side is clamped to the short side, so on a frame narrower than 1080 both passes
            // can give the same tiles, and the seen set drops the repeats; short sides under 64
            // give no tiles.
            val side = minOf(requested, minOf(bitmap.width, bitmap.height))
            if (side < 64) continue
            val step = maxOf(1, side / 2)
            for (y in starts(bitmap.height, side, step)) {
                for (x in starts(bitmap.width, side, step)) {
                    // Packs x, y and side into 21-bit fields of one key.
                    val key = (x.toLong() shl 42) or (y.toLong() shl 21) or side.toLong()
                    if (seen.add(key)) tiles.add(Tile(x, y, side))
                }
            }
        }
        return tiles
    }

    /**
     * Adds starts a step apart while a tile would still end short of length, then one start flush
     * with the end. The loop's strict test means that last start never repeats; 2400, 720, 360
     * gives 0, 360, 720, 1080, 1440, 1680.
     */
    private fun starts(length: Int, tile: Int, step: Int): List<Int> {
        if (length <= tile) return listOf(0)
        val out = ArrayList<Int>()
        var value = 0
        while (value + tile < length) {
            out.add(value)
            value += step
        }
        out.add(length - tile)
        return out
    }

    /** Cheap content gate: enough sampled pixels must be colourful, pure caption colours aside. */
    private fun looksLikePhoto(bitmap: RgbImage, x: Int, y: Int, side: Int): Boolean {
        if (side < 8) return false
        // Samples roughly a 40x40 grid, starting half a step in.
        val step = maxOf(1, side / SAMPLE)
        var total = 0
        var red = 0
        var green = 0
        var blue = 0
        var py = y + step / 2
        while (py < minOf(y + side, bitmap.height)) {
            val base = py * bitmap.width
            var px = x + step / 2
            while (px < minOf(x + side, bitmap.width)) {
                val pixel = bitmap.pixels[base + px]
                val r = pixel shr 16 and 0xFF
                val g = pixel shr 8 and 0xFF
                val b = pixel and 0xFF
                val spread = maxOf(r, g, b) - minOf(r, g, b)
                // Saturated yellow, cyan, magenta and green are treated as caption colours and not
                // counted.
                val pureCaption = (r > 200 && g > 200 && b < 80) ||
                    (g > 200 && b > 200 && r < 80) ||
                    (r > 200 && b > 200 && g < 80) ||
                    (g > 200 && r < 80 && b < 80)
                // A sample counts when its channels differ by at least 36, and it is credited to
                // its dominant channel.
                if (spread >= 36 && !pureCaption) {
                    total++
                    when {
                        r >= g && r >= b -> red++
                        g >= r && g >= b -> green++
                        else -> blue++
                    }
                }
                px += step
            }
            py += step
        }
        // Twelve counted samples are enough and fewer than four never are; in between, two
        // dominant channels need at least two samples each, so a single-hue graphic is rejected.
        if (total >= 12) return true
        if (total < 4) return false
        val familiesWithSupport =
            (if (red >= 2) 1 else 0) + (if (green >= 2) 1 else 0) + (if (blue >= 2) 1 else 0)
        return familiesWithSupport >= 2
    }

    /** True when more than half of some large face's area lies inside the tile. */
    private fun coveredByLargeFace(tile: Tile, largeFaces: List<BlazeFace.PixelBox>): Boolean {
        val tx1 = tile.x
        val ty1 = tile.y
        val tx2 = tile.x + tile.side
        val ty2 = tile.y + tile.side
        for (box in largeFaces) {
            // Only faces whose long side exceeds 200 px can cover a tile.
            if (longSide(box) <= LARGE_FACE) continue
            val ix = maxOf(0, minOf(box.right, tx2) - maxOf(box.left, tx1))
            val iy = maxOf(0, minOf(box.bottom, ty2) - maxOf(box.top, ty1))
            val area = 1L * (box.right - box.left) * (box.bottom - box.top)
            // More than half of the face's area must lie inside the tile; the Long arithmetic
            // keeps the products from overflowing.
            if (area > 0 && 2L * ix * iy > area) return true
        }
        return false
    }

    /** Reused staging buffers for the mirrored edge slices. */
    private val edge1080 = IntArray(1_080 * 1_080)
    private val edge720 = IntArray(720 * 720)

    /**
     * Detects faces at the top or bottom edge of the frame. A square slice at
     * that edge is staged with its outer third mirrored from the frame, so that
     * faces touching the edge sit inside the model's view; only boxes centred in
     * the real part of the slice are kept. Slices that don't look like a picture
     * are not run.
     */
    private fun edgePad(bitmap: RgbImage, top: Boolean): List<BlazeFace.PixelBox> {
        // Slices run only when the short side is at least 1080 or exactly 720; every other frame
        // returns nothing.
        val root = minOf(1_080, minOf(bitmap.width, bitmap.height))
        if (root != 1_080 && root != 720) return emptyList()
        // For a root of 1080, the outer 360 rows are mirrored and 720 rows are real.
        val band = root / 3
        val visible = root - band
        if (visible >= bitmap.height) return emptyList()
        val stage = if (root == 1_080) edge1080 else edge720
        // One slice at the left and, on wider frames, one flush with the right edge; x plus root
        // never passes the width.
        val xs = if (bitmap.width <= root) listOf(0) else listOf(0, bitmap.width - root)
        val out = ArrayList<BlazeFace.PixelBox>(2)
        for (x in xs) {
            // The content gate looks at a square of the real edge rows, at most visible pixels on
            // a side.
            if (!looksLikePhoto(bitmap, x, if (top) 0 else bitmap.height - visible, minOf(root, minOf(bitmap.width - x, visible)))) {
                continue
            }
            // At the top, stage rows 0..band-1 read frame rows band-1..0 and later rows read
            // row-band. At the bottom, the first visible rows are the frame's last visible rows,
            // then they reflect back: with visible 720, stage row 720 reads real row 719.
            for (row in 0 until root) {
                val mirrored = if (top) {
                    if (row >= band) row - band else band - 1 - row
                } else {
                    if (row < visible) row else visible - 1 - (row - visible)
                }
                val y = mirrored.coerceIn(0, visible - 1) + if (top) 0 else bitmap.height - visible
                System.arraycopy(bitmap.pixels, y * bitmap.width + x, stage, row * root, root)
            }
            val found = blaze.detectRegion(RgbImage(root, root, stage), 0, 0, root, root, false)
            lastShrinkNs += blaze.lastShrinkNs
            lastModelNs += blaze.lastModelNs
            lastRuns++
            val dy = if (top) -band else bitmap.height - visible
            for (box in found) {
                val midY = (box.top + box.bottom) / 2
                // Boxes centred in the mirrored third are dropped, so a face seen only through its
                // reflection is not reported.
                if (if (top) midY < band else midY >= visible) continue
                val left = x + box.left
                val right = x + box.right
                val boxTop = dy + box.top
                val bottom = dy + box.bottom
                // Boxes wholly outside the frame are dropped and the rest are clamped to it.
                if (right <= 0 || bottom <= 0 || left >= bitmap.width || boxTop >= bitmap.height) continue
                out.add(
                    BlazeFace.PixelBox(
                        left.coerceIn(0, bitmap.width),
                        boxTop.coerceIn(0, bitmap.height),
                        right.coerceIn(0, bitmap.width),
                        bottom.coerceIn(0, bitmap.height),
                        box.score,
                    ),
                )
            }
        }
        return out
    }

    private fun longSide(box: BlazeFace.PixelBox) =
        maxOf(box.right - box.left, box.bottom - box.top)

    /**
     * Run the carried-plus-patch tiling on one frame and return the faces for it.
     *
     * @param carried the last full look's faces, to carry over the bands a pan has
     *   left behind.
     */
    fun look(image: RgbImage, carried: List<BlazeFace.PixelBox>): List<BlazeFace.PixelBox> {
        lastShrinkNs = 0
        lastModelNs = 0
        lastRuns = 0
        val tiles = tilesOf(image)
        lastAvailable = tiles.size
        // Measured on every call, even when it goes unused, so the stored thumbnail always matches
        // the latest frame.
        val shift = measureShift(image)
        // A zero shift means the page looks unchanged: the carried faces are returned as they are
        // and no detector runs.
        if (shift == 0) {
            lastSkipped = tiles.size
            return carried
        }
        // A null shift gives no band, so every tile is considered and the carried faces are not
        // used.
        val band = shift?.let { bandFor(image.height, it) }
        val fresh = ArrayList<BlazeFace.PixelBox>(8)
        val largeFaces = ArrayList<BlazeFace.PixelBox>(4)
        // Big tiles first, so the large faces they find can spare the small tiles they cover.
        val big = tiles.filter { it.side >= LARGE_SIDE }
        val small = tiles.filter { it.side < LARGE_SIDE }
        var skipped = 0
        for (tile in big) {
            if (!wanted(image, tile, band)) {
                skipped++
                continue
            }
            val found = runTile(image, tile.x, tile.y, tile.side)
            // Large faces from big tiles let the small-tile loop below skip what they cover.
            found.forEach { if (longSide(it) > LARGE_FACE) largeFaces.add(it) }
            fresh.addAll(found)
        }
        for (tile in small) {
            if (!wanted(image, tile, band) || coveredByLargeFace(tile, largeFaces)) {
                skipped++
                continue
            }
            fresh.addAll(runTile(image, tile.x, tile.y, tile.side))
        }
        // Edge slices only where the fresh band reaches the frame's top or
        // bottom, or at both edges when there is no band.
        if (band == null || band.top == 0) fresh.addAll(edgePad(image, top = true))
        if (band == null || band.bottom == image.height) fresh.addAll(edgePad(image, top = false))
        lastSkipped = skipped
        if (shift == null) return merge(fresh)
        val carry = ArrayList<BlazeFace.PixelBox>(carried.size)
        for (box in carried) {
            // Carried faces are moved by the measured shift, and boxes now wholly off the frame
            // are dropped.
            val top = box.top + shift
            val bottom = box.bottom + shift
            if (bottom <= 0 || top >= image.height) continue
            val centre = (top + bottom) / 2
            // The band covers the exposed rows, so this drops carried boxes centred in the newly
            // exposed rows, where only fresh detections count; the others are kept, clipped to the
            // frame height.
            val exposed = if (shift > 0) centre >= 0 && centre < shift else centre >= image.height + shift && centre < image.height
            val conflicted = centre >= band!!.top && centre < band.bottom
            if (!(exposed && conflicted)) {
                carry.add(
                    BlazeFace.PixelBox(
                        box.left,
                        maxOf(0, top),
                        box.right,
                        minOf(image.height, bottom),
                        box.score,
                    ),
                )
            }
        }
        // Fresh boxes go after the carried ones, but merge orders by score, so an overlap resolves
        // to the stronger box whichever list it came from.
        carry.addAll(fresh)
        return merge(carry)
    }

    private fun wanted(bitmap: RgbImage, tile: Tile, band: Band?): Boolean {
        // With a known shift, only tiles that touch the fresh band are run.
        if (band != null && (tile.y + tile.side <= band.top || tile.y >= band.bottom)) return false
        return looksLikePhoto(bitmap, tile.x, tile.y, tile.side)
    }

    private fun runTile(bitmap: RgbImage, x: Int, y: Int, side: Int): List<BlazeFace.PixelBox> {
        // The detector's per-call timings are added into this look's totals.
        val found = blaze.detectRegion(bitmap, x, y, side, side, strictPicture(bitmap))
        lastShrinkNs += blaze.lastShrinkNs
        lastModelNs += blaze.lastModelNs
        lastRuns++
        return found
    }

    /** Duplicate boxes between tiles: keep the strongest, drop anything overlapping it. */
    private fun merge(boxes: List<BlazeFace.PixelBox>): List<BlazeFace.PixelBox> {
        // Greedy merge: boxes are taken by descending score, and each is kept unless its IoU with
        // a kept box exceeds 0.3 or its centre lies in one. Two 100x100 boxes 50 px apart
        // horizontally overlap 5000 of a 15000 union, an IoU of 0.33, so the weaker is dropped.
        if (boxes.size < 2) return boxes
        val ordered = boxes.sortedByDescending { it.score }
        val kept = ArrayList<BlazeFace.PixelBox>(ordered.size)
        for (box in ordered) {
            val duplicate = kept.any { iou(it, box) > 0.3f || centreInside(box, it) }
            if (!duplicate) kept.add(box)
        }
        return kept
    }

    private fun iou(a: BlazeFace.PixelBox, b: BlazeFace.PixelBox): Float {
        val ix = maxOf(0, minOf(a.right, b.right) - maxOf(a.left, b.left))
        val iy = maxOf(0, minOf(a.bottom, b.bottom) - maxOf(a.top, b.top))
        val intersection = ix * iy
        if (intersection <= 0) return 0f
        val union = (a.right - a.left) * (a.bottom - a.top) +
            (b.right - b.left) * (b.bottom - b.top) - intersection
        return if (union <= 0) 0f else intersection.toFloat() / union
    }

    /**
     * Tests a's centre against b with inclusive edges, which catches a small box nested in a large
     * one even when their IoU is low.
     */
    private fun centreInside(a: BlazeFace.PixelBox, b: BlazeFace.PixelBox): Boolean {
        val cx = (a.left + a.right) / 2f
        val cy = (a.top + a.bottom) / 2f
        return cx >= b.left && cx <= b.right && cy >= b.top && cy <= b.bottom
    }

    // --- timing helpers -------------------------------------------------------

    /** How long a full tiling of this frame takes, with no skipping. */
    fun everyTileMillis(image: RgbImage, largeOnly: Boolean = false): Long {
        // Runs every tile with no content gate, band or edge slices, discards the boxes and leaves
        // the last* counters untouched; it returns wall time in whole milliseconds.
        val tiles = tilesOf(image).filter { !largeOnly || it.side >= LARGE_SIDE }
        val start = System.nanoTime()
        for (tile in tiles) blaze.detectRegion(image, tile.x, tile.y, tile.side, tile.side)
        return (System.nanoTime() - start) / 1_000_000
    }

    /** How long a tiling takes when small tiles covered by the given large faces are skipped. */
    fun millisWithKnownFaces(image: RgbImage, faces: List<BlazeFace.PixelBox>): Long {
        val tiles = tilesOf(image)
        val start = System.nanoTime()
        for (tile in tiles) {
            // Big tiles always run; small tiles covered by the given faces are skipped.
            if (tile.side < LARGE_SIDE && coveredByLargeFace(tile, faces)) continue
            blaze.detectRegion(image, tile.x, tile.y, tile.side, tile.side)
        }
        return (System.nanoTime() - start) / 1_000_000
    }

    /**
     * Counts the same skips without running the detector.
     */
    fun smallTilesSkippedBy(image: RgbImage, faces: List<BlazeFace.PixelBox>): Int =
        tilesOf(image).count { it.side < LARGE_SIDE && coveredByLargeFace(it, faces) }

    private companion object {
        const val SAME_PAGE = 14
        const val LARGE_SIDE = 1_000
        const val LARGE_FACE = 200
        const val SAMPLE = 40
        const val THUMB = 8
    }
}
