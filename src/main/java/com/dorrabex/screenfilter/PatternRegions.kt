/*
 * Finds face regions on a screen picture and keeps them steady from one screen to the next. Each
 * public call takes the object's lock, turns a bitmap into an RgbImage if needed, and collects
 * card regions from RegionFinder and then model faces from the tile scan, dropping model faces
 * that overlap a card. settle pairs each face with one kept from the previous call, reuses its box
 * when it barely moved and its female score while under a second old, then replaces the seen list.
 * Timing fields are rewritten on every call, and close frees the models so that the checked entry
 * points throw.
 */
package com.dorrabex.screenfilter

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Finds the faces on a screen: cards from [RegionFinder] plus BlazeFace
 * tile faces, each scored by [FemaleScore] and matched to the last screen's
 * faces so that steady boxes and recent scores are kept.
 */
class PatternRegions(
    blazeBytes: ByteArray,
    femaleBytes: ByteArray?,
) : ScreenRegions {

    /**
     * Read and written only under the object's lock; once set, regions, faces, facesUntimed and
     * warmUp throw IllegalStateException.
     */
    private var closed = false
    private val blaze = BlazeFace(blazeBytes)
    /**
     * The tile scan holds the same BlazeFace instance, so close clears the tiles before it closes
     * blaze.
     */
    private val tiles = FaceTiles(blaze)
    private val female = FemaleScore(femaleBytes)
    /**
     * Reused pixel buffer for bitmap reads; read reallocates it only when the pixel count changes,
     * and close empties it.
     */
    private var pixels = IntArray(0)
    override fun getModelNames(): String =
        if (female.loaded) "MediaPipe BlazeFace full-range. dorrabex-female-96."
        else "MediaPipe BlazeFace full-range. Woman's-face model not loaded, so every face is blurred."

    /** Faces of the last screen, matched by size and overlap to the next one. */
    private val seen = ArrayList<Seen>(8)

    /**
     * card marks entries that came from RegionFinder; only entries without it are passed back to
     * the tile scan as known faces. scoredAt is the clockMillis time of the last real female
     * score, not of the last match.
     */
    class Seen(
        val left: Int, val top: Int, val right: Int, val bottom: Int,
        val score: Float, val femaleScore: Float, val scoredAt: Long, val card: Boolean
    )

    /**
     * Size and centre shift are both measured against the stored box. Example: stored 100×100 at
     * left 0, face 102 wide shifted 2 px right gives width change 0.02 and centre change 0.03, and
     * 0.03 is not below STEADY, so the new box is used. An empty stored box never counts as
     * steady.
     */
    private fun withinThreePercent(seen: Seen, face: RawFace): Boolean {
        val width = (seen.right - seen.left).toFloat()
        val height = (seen.bottom - seen.top).toFloat()
        if (width <= 0f || height <= 0f) return false
        val widthChange = abs((face.right - face.left) - width) / width
        val heightChange = abs((face.bottom - face.top) - height) / height
        val seenX = (seen.left + seen.right) / 2f
        val seenY = (seen.top + seen.bottom) / 2f
        val faceX = (face.left + face.right) / 2f
        val faceY = (face.top + face.bottom) / 2f
        val xChange = abs(faceX - seenX) / width
        val yChange = abs(faceY - seenY) / height
        return widthChange < STEADY && heightChange < STEADY &&
            xChange < STEADY && yChange < STEADY
    }

    /** A face before matching; [card] marks one found by [RegionFinder]. */
    class RawFace(
        val left: Int, val top: Int, val right: Int, val bottom: Int,
        val score: Float, val card: Boolean
    )

    /**
     * timed measures from before the lock is taken, so time spent waiting for another call counts
     * toward the 300 ms; past it the found regions are thrown away, although seen has already been
     * updated.
     */
    override fun regions(picture: Bitmap): List<Region> =
        timed(300) { find(read(picture)) }

    internal fun regions(picture: RgbImage): List<Region> =
        timed(300) {
            // No bitmap is copied on this path, so the copy time from an earlier call is cleared.
            lastCopyNs = 0L
            find(picture)
        }

    internal var lastCheckMs = 0L
    internal val femaleRuns: Int get() = female.runs
    internal var lastFinderNs = 0L
    internal var lastShrinkNs = 0L
    internal var lastBlazeNs = 0L
    internal var lastCopyNs = 0L
    internal var lastFemalePrepNs = 0L
    internal var lastFemaleModelNs = 0L
    internal var lastFemaleFaces = 0
    internal var lastFemaleSkipped = 0
    internal var lastTileRuns = 0
    internal var lastTilesSkipped = 0
    /**
     * Time source for score ages in settle; it can be swapped to drive RESCORE_MS without waiting.
     */
    internal var clockMillis: () -> Long = { System.currentTimeMillis() }

    internal fun faces(picture: RgbImage): List<FaceBox> =
        returned {
            lastCopyNs = 0L
            faceBoxes(picture)
        }

    /** Faces under the lock, without timing the check. */
    internal fun facesUntimed(picture: RgbImage): List<FaceBox> =
        synchronized(this) {
            if (closed) throw IllegalStateException("The region checker is closed.")
            faceBoxes(picture)
        }

    override fun faces(picture: Bitmap): List<FaceBox> =
        returned { faceBoxes(read(picture)) }

    internal fun everyTileMillis(picture: RgbImage, withModel: Boolean = false): Long =
        tiles.everyTileMillis(picture, withModel)

    internal fun millisWithKnownFaces(
        picture: RgbImage, faces: List<BlazeFace.PixelBox>
    ): Long = tiles.millisWithKnownFaces(picture, faces)

    internal fun smallTilesSkippedBy(
        picture: RgbImage, faces: List<BlazeFace.PixelBox>
    ): Int = tiles.smallTilesSkippedBy(picture, faces)

    private fun faceBoxes(image: RgbImage): List<FaceBox> =
        find(image).map {
            FaceBox(it.left, it.top, it.right, it.bottom, it.femaleScore)
        }

    /**
     * Cards always enter raw first with score 1, so in settle they claim matches from the previous
     * screen before any model face does.
     */
    private fun find(image: RgbImage): List<Region> {
        val raw = ArrayList<RawFace>(8)
        var stepStart = System.nanoTime()
        val found = RegionFinder.INSTANCE.find(image)
        // Each step's nanoseconds are stored in the last… fields and are overwritten on every
        // call.
        lastFinderNs = System.nanoTime() - stepStart
        for (region in found)
            raw.add(RawFace(region.left, region.top, region.right, region.bottom,
                1f, true))
        // The last screen's model faces are handed to the tile scan as known faces.
        val known = ArrayList<BlazeFace.PixelBox>(seen.size)
        for (stored in seen) {
            if (!stored.card)
                known.add(BlazeFace.PixelBox(
                    stored.left, stored.top, stored.right, stored.bottom, stored.score))
        }
        val boxes = tiles.look(image, known)
        lastShrinkNs = tiles.lastShrinkNs
        lastBlazeNs = tiles.lastModelNs
        lastTileRuns = tiles.lastRuns
        lastTilesSkipped = tiles.lastSkipped
        // A model face that overlaps a card is left to the card.
        for (box in boxes)
            // The card test uses a looser 0.3 overlap than the 0.5 that match needs, so a model
            // box only partly on a card is still dropped.
            if (!overlapsCard(raw, box))
                raw.add(RawFace(box.left, box.top, box.right, box.bottom, box.score, false))
        return settle(image, raw)
    }

    /** Index of the unclaimed seen face of similar size that overlaps [face] most, above 0.5, or -1. */
    private fun match(taken: BooleanArray, face: RawFace): Int {
        val count = seen.size
        var bestIndex = -1
        // Starting at 0.5 means only overlaps strictly above one half are accepted.
        var bestOverlap = 0.5f
        for (index in 0 until count) {
            if (taken[index]) continue
            val stored = seen[index]
            if (!similarSize(stored, face)) continue
            val overlap = overlap(stored, face)
            if (overlap > bestOverlap) {
                bestOverlap = overlap
                bestIndex = index
            }
        }
        return bestIndex
    }

    /** Intersection over union of the two boxes. */
    private fun overlap(stored: Seen, face: RawFace): Float {
        val intersectionLeft = max(stored.left, face.left)
        val intersectionTop = max(stored.top, face.top)
        val intersectionRight = min(stored.right, face.right)
        val intersectionBottom = min(stored.bottom, face.bottom)
        val intersectionWidth = intersectionRight - intersectionLeft
        val intersectionHeight = intersectionBottom - intersectionTop
        // Boxes that only touch or do not meet give 0 rather than a negative area.
        if (intersectionWidth <= 0 || intersectionHeight <= 0) return 0f
        val intersection = intersectionWidth * intersectionHeight
        val storedArea = (stored.right - stored.left) * (stored.bottom - stored.top)
        val faceArea = (face.right - face.left) * (face.bottom - face.top)
        val union = storedArea + faceArea - intersection
        return if (union <= 0) 0f else intersection.toFloat() / union
    }

    /** Whether [face] overlaps any card by more than 0.3 intersection over union. */
    private fun overlapsCard(cards: List<RawFace>, face: BlazeFace.PixelBox): Boolean {
        for (card in cards) {
            if (!card.card) continue
            val intersectionLeft = max(card.left, face.left)
            val intersectionTop = max(card.top, face.top)
            val intersectionRight = min(card.right, face.right)
            val intersectionBottom = min(card.bottom, face.bottom)
            val intersectionWidth = intersectionRight - intersectionLeft
            val intersectionHeight = intersectionBottom - intersectionTop
            if (intersectionWidth <= 0 || intersectionHeight <= 0) continue
            val intersection = intersectionWidth * intersectionHeight
            val cardArea = (card.right - card.left) * (card.bottom - card.top)
            val faceArea = (face.right - face.left) * (face.bottom - face.top)
            val union = cardArea + faceArea - intersection
            if (union > 0 && intersection.toFloat() / union > 0.3f) return true
        }
        return false
    }

    /** Neither width nor height differs by more than [SIMILAR_SIZE] times. */
    private fun similarSize(stored: Seen, face: RawFace): Boolean {
        // Example: widths 100 and 150 give a ratio of 1.5, which passes, but 151 fails; any empty
        // box fails.
        val storedWidth = stored.right - stored.left
        val storedHeight = stored.bottom - stored.top
        val faceWidth = face.right - face.left
        val faceHeight = face.bottom - face.top
        if (storedWidth <= 0 || storedHeight <= 0 || faceWidth <= 0 || faceHeight <= 0)
            return false
        val widthChange = max(storedWidth, faceWidth).toFloat() / min(storedWidth, faceWidth)
        val heightChange = max(storedHeight, faceHeight).toFloat() / min(storedHeight, faceHeight)
        return widthChange <= SIMILAR_SIZE && heightChange <= SIMILAR_SIZE
    }

    /**
     * Matches the faces to the last screen's, keeps a box that barely moved,
     * reuses a female score younger than [RESCORE_MS], and sorts the regions
     * top to bottom, then left to right.
     */
    private fun settle(image: RgbImage, raw: List<RawFace>): List<Region> {
        // The female counters add up over all faces of this call, so they start at zero here.
        lastFemalePrepNs = 0L
        lastFemaleModelNs = 0L
        lastFemaleFaces = 0
        lastFemaleSkipped = 0
        val now = clockMillis()
        // Indexed against seen, which stays unchanged until after the loop, so every match still
        // compares with the previous screen.
        val taken = BooleanArray(seen.size)
        val remembered = ArrayList<Seen>(raw.size)
        val output = ArrayList<Region>(raw.size)
        for (face in raw) {
            val matchIndex = match(taken, face)
            val stored: Seen? = if (matchIndex >= 0) seen[matchIndex] else null
            if (matchIndex >= 0) taken[matchIndex] = true
            // Score reuse below depends only on a match, but the old box is kept only when it is
            // also within STEADY of the new one.
            val closeEnough: Seen? = if (stored != null && withinThreePercent(stored, face)) stored else null
            val left = closeEnough?.left ?: face.left
            val top = closeEnough?.top ?: face.top
            val right = closeEnough?.right ?: face.right
            val bottom = closeEnough?.bottom ?: face.bottom
            val score = closeEnough?.score ?: face.score
            val femaleScore: Float
            val scoredAt: Long
            // scoredAt is carried over on reuse, so a face matched on every screen is still
            // rescored once RESCORE_MS has passed since its last real score; at exactly 1000 ms it
            // is rescored.
            if (stored != null && now - stored.scoredAt < RESCORE_MS) {
                femaleScore = if (face.card) 1f else stored.femaleScore
                scoredAt = stored.scoredAt
                lastFemaleSkipped++
            } else {
                // A card always counts as 1, though the model still runs on it.
                femaleScore = if (face.card) 1f
                else female.score(image, face.left, face.top, face.right, face.bottom)
                scoredAt = now
                // The model's timing is still added to the counters for a card even though its
                // result is discarded.
                if (face.card) female.score(image, face.left, face.top, face.right, face.bottom)
                lastFemalePrepNs += female.lastPrepNs
                lastFemaleModelNs += female.lastModelNs
                lastFemaleFaces++
            }
            remembered.add(
                Seen(left, top, right, bottom, score, femaleScore, scoredAt, face.card)
            )
            output.add(
                Region(left, top, right, bottom, RegionKind.FACE, score, femaleScore)
            )
        }
        // Faces left unmatched are forgotten here; only this screen's faces are compared with the
        // next one.
        seen.clear()
        seen.addAll(remembered)
        // Regions with the same top are ordered by left.
        output.sortWith(compareBy({ it.top }, { it.left }))
        return output
    }

    override fun close() {
        synchronized(this) {
            // A second close does nothing.
            if (closed) return
            closed = true
            pixels = IntArray(0)
            seen.clear()
            tiles.clear()
            blaze.close()
            female.close()
        }
    }

    private fun read(bitmap: Bitmap): RgbImage {
        if (bitmap.isRecycled) throw IllegalArgumentException("The picture is no longer available.")
        // Only a bitmap that is not ARGB_8888 is copied, and a copy that fails becomes an
        // IllegalArgumentException.
        val copy = if (bitmap.config == Bitmap.Config.ARGB_8888) null
        else bitmap.copy(Bitmap.Config.ARGB_8888, false)
            ?: throw IllegalArgumentException("The picture could not be read.")
        try {
            val argb = copy ?: bitmap
            val count = argb.width * argb.height
            if (pixels.size != count) pixels = IntArray(count)
        var stepStart = System.nanoTime()
        argb.getPixels(pixels, 0, argb.width, 0, 0, argb.width, argb.height)
        lastCopyNs = System.nanoTime() - stepStart
        return RgbImage(argb.width, argb.height, pixels)
        } finally {
            // Only the temporary copy is recycled, never the caller's bitmap.
            if (copy != null && copy !== bitmap) copy.recycle()
        }
    }

    private inline fun <T> returned(block: () -> T): T {
        val begin = System.nanoTime()
        val result = synchronized(this) {
            if (closed) throw IllegalStateException("The region checker is closed.")
            block()
        }
        // Includes time spent waiting for the lock; unlike timed, there is no limit here and
        // nothing is thrown for slowness.
        lastCheckMs = (System.nanoTime() - begin) / 1_000_000L
        return result
    }

    private inline fun <T> timed(limitMs: Long, block: () -> T): T {
        val begin = System.nanoTime()
        return synchronized(this) {
            if (closed) throw IllegalStateException("The region checker is closed.")
            block()
        }.also {
            // Checked after the lock is released, so a slow call still leaves its state changes in
            // place before the exception.
            val elapsed = (System.nanoTime() - begin) / 1_000_000L
            if (elapsed > limitMs) {
                throw IllegalStateException(
                    "The region check took $elapsed milliseconds, past the limit of $limitMs."
                )
            }
        }
    }


    /** Runs both models once on a plain grey 64×64 picture. */
    fun warmUp() {
        synchronized(this) {
            if (closed) throw IllegalStateException("The region checker is closed.")
            val image = RgbImage(64, 64, IntArray(64 * 64) { 0xFFE6E6E6.toInt() })
            female.score(image, 0, 0, 64, 64)
            // find also replaces seen with whatever the grey picture yields, so the next real
            // screen is matched against those faces.
            find(image)
        }
    }

    private companion object {
        private const val RESCORE_MS = 1_000L
        private const val SIMILAR_SIZE = 1.5f
        /**
         * STEADY is a fraction of the stored box's width or height, used for both size and centre
         * change.
         */
        private const val STEADY = 0.03f
    }
}
