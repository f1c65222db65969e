/*
 * Finds faces in a packed-RGB image with an ONNX Runtime detector. A region of an RgbImage is
 * letterboxed and bilinearly resampled into a reused 192x192 NCHW buffer and run through the
 * session. The per-anchor regressions and logits are then decoded back into image coordinates,
 * merged by weighted non-maximum suppression and clamped into integer PixelBoxes. The session,
 * anchor grid and buffers are built once and shared by every call, so calls on one instance must
 * not overlap. close must come last, since any detection after it throws.
 */
package com.dorrabex.screenfilter

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor

/**
 * The BlazeFace "full-range" detector (MediaPipe), as an ONNX model.
 */
class BlazeFace(modelBytes: ByteArray) : AutoCloseable {
    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    private var closed = false

    // Input and output buffers are reused across calls instead of being allocated per frame.
    private val nchw = FloatArray(3 * INPUT * INPUT)
    /**
     * Holds 16 floats per anchor; decode reads only the first four of each.
     */
    private val boxRaw = FloatArray(ANCHORS * 16)
    private val scoreRaw = FloatArray(ANCHORS)
    private val shape = longArrayOf(1, 3, INPUT.toLong(), INPUT.toLong())

    /**
     * Durations of the latest call, overwritten on every detectRegion; lastModelNs also covers
     * decoding and suppression.
     */
    internal var lastShrinkNs: Long = 0L
    internal var lastModelNs: Long = 0L

    private val anchorX = FloatArray(ANCHORS)
    private val anchorY = FloatArray(ANCHORS)

    init {
        // 2,304 anchors on a 48x48 feature map (stride 4), each placed at the center of its cell.
        var index = 0
        for (y in 0 until INPUT / STRIDE) {
            for (x in 0 until INPUT / STRIDE) {
                anchorX[index] = (x + 0.5f) / (INPUT / STRIDE)
                anchorY[index] = (y + 0.5f) / (INPUT / STRIDE)
                index++
            }
        }

        // The options are only needed to build the session, so the finally releases them whether
        // or not createSession throws.
        val options = OrtSession.SessionOptions()
        try {
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setIntraOpNumThreads(INTRA_OP_THREADS)
            options.setInterOpNumThreads(1)
            // Don't let worker threads spin while idle.
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addConfigEntry("session.inter_op.allow_spinning", "0")
            session = environment.createSession(modelBytes, options)
        } finally {
            options.close()
        }
    }

    fun detect(image: RgbImage): List<PixelBox> = detectRegion(image, 0, 0, image.width, image.height)

    /**
     * Run the detector on the [regionWidth x regionHeight] region at ([regionX], [regionY]),
     * letterboxed into the 192x192 input. Boxes come back in image coordinates. [wholePicture]
     * selects the stricter score threshold.
     */
    fun detectRegion(
        image: RgbImage,
        regionX: Int,
        regionY: Int,
        regionWidth: Int,
        regionHeight: Int,
        wholePicture: Boolean = false,
    ): List<PixelBox> {
        // Any call after close fails here, before the released session is touched.
        if (closed) throw IllegalStateException("The face finder is closed.")
        // Regions under 2 pixels on a side return no boxes without running the model.
        if (regionWidth < 2 || regionHeight < 2) return emptyList()

        val shrinkStart = System.nanoTime()
        fillInput(image, regionX, regionY, regionWidth, regionHeight)
        lastShrinkNs = System.nanoTime() - shrinkStart
        // Wraps the shared nchw array; closing the tensor through use frees the native tensor even
        // if run throws.
        val tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(nchw), shape)
        return tensor.use { input ->
            val modelStart = System.nanoTime()
            session.run(
                mapOf("input" to input)
            ).use { output ->
                val boxTensor = output["reshaped_regressor_face_4"].get() as OnnxTensor
                val scoreTensor = output["reshaped_classifier_face_4"].get() as OnnxTensor
                // The buffers are rewound so the bulk gets below copy from the first element.
                val boxData = boxTensor.floatBuffer.also { it.rewind() }
                val scoreData = scoreTensor.floatBuffer.also { it.rewind() }
                boxData.get(boxRaw)
                scoreData.get(scoreRaw)
                val found = decode(image, boxRaw, scoreRaw, regionX, regionY, regionWidth, regionHeight, wholePicture)
                lastModelNs = System.nanoTime() - modelStart
                found
            }
        }
    }

    /** Letterbox to a square, then shrink to 192x192 RGB in the NCHW layout these models use. */
    private fun fillInput(image: RgbImage, regionX: Int, regionY: Int, regionWidth: Int, regionHeight: Int) {
        // Example: a 640x480 region gives side 640, scale 0.3, offsetX 0 and offsetY 24, so the
        // picture fills rows 24 to 167 and grey pads the rest.
        val side = maxOf(regionWidth, regionHeight)
        val scale = INPUT / side.toFloat()
        val offsetX = (INPUT - regionWidth * scale) / 2f
        val offsetY = (INPUT - regionHeight * scale) / 2f

        val pixels = image.pixels
        val width = image.width
        val height = image.height
        val planeSize = INPUT * INPUT
        for (y in 0 until INPUT) {
            // Maps the output pixel center back through the letterbox to a source-pixel
            // coordinate, using the pixel-center convention.
            val sourceYf = (y + 0.5f - offsetY) / scale + regionY - 0.5f
            val y0 = floor(sourceYf).toInt()
            val y1 = y0 + 1
            val fy1 = sourceYf - y0
            val fy0 = 1f - fy1
            val outBase = y * INPUT
            // A row outside the image is marked -1, which channel turns into grey.
            val row0 = if (y0 in 0 until height) y0 * width else -1
            val row1 = if (y1 in 0 until height) y1 * width else -1
            for (x in 0 until INPUT) {
                // Sample the letterboxed image on the fly, bilinearly; outside the image is mid-grey.
                val sourceXf = (x + 0.5f - offsetX) / scale + regionX - 0.5f
                val x0 = floor(sourceXf).toInt()
                val x1 = x0 + 1
                val fx1 = sourceXf - x0
                val fx0 = 1f - fx1
                val r = sample(pixels, width, row0, row1, x0, x1, fx0, fx1, fy0, fy1, 16) / 255f
                val g = sample(pixels, width, row0, row1, x0, x1, fx0, fx1, fy0, fy1, 8) / 255f
                val b = sample(pixels, width, row0, row1, x0, x1, fx0, fx1, fy0, fy1, 0) / 255f
                // Maps 0..1 to -1..1; grey padding of 127.5 becomes exactly 0.
                nchw[outBase + x] = (r - 0.5f) / 0.5f
                nchw[planeSize + outBase + x] = (g - 0.5f) / 0.5f
                nchw[2 * planeSize + outBase + x] = (b - 0.5f) / 0.5f
            }
        }
    }

    /**
     * Shift 16, 8 or 0 selects the red, green or blue byte of a packed pixel; any out-of-image tap
     * reads as 127.5.
     */
    private fun channel(pixels: IntArray, rowOffset: Int, x: Int, width: Int, shift: Int): Float {
        if (rowOffset < 0 || x < 0 || x >= width) return 127.5f
        return ((pixels[rowOffset + x] shr shift) and 0xFF).toFloat()
    }

    private fun sample(
        pixels: IntArray,
        width: Int,
        row0: Int,
        row1: Int,
        x0: Int,
        x1: Int,
        fx0: Float,
        fx1: Float,
        fy0: Float,
        fy1: Float,
        shift: Int,
    ): Float {
        // Blends the four neighbors by their distance weights; for example, at fx1 0.25 the left
        // tap gets 0.75 of the weight.
        val top = channel(pixels, row0, x0, width, shift) * fx0 +
            channel(pixels, row0, x1, width, shift) * fx1
        val bottom = channel(pixels, row1, x0, width, shift) * fx0 +
            channel(pixels, row1, x1, width, shift) * fx1
        return top * fy0 + bottom * fy1
    }

    private fun decode(
        image: RgbImage,
        boxes: FloatArray,
        scores: FloatArray,
        regionX: Int,
        regionY: Int,
        regionWidth: Int,
        regionHeight: Int,
        wholePicture: Boolean,
    ): List<PixelBox> {
        // Must use the same scale and offsets as fillInput so that the letterbox is undone
        // exactly.
        val minScore = if (wholePicture) WHOLE_PICTURE_SCORE else MIN_SCORE
        val side = maxOf(regionWidth, regionHeight).toFloat()
        val scale = INPUT / side
        val offsetX = (INPUT - regionWidth * scale) / 2f
        val offsetY = (INPUT - regionHeight * scale) / 2f

        val candidates = ArrayList<RawBox>(8)
        for (i in 0 until ANCHORS) {
            val score = sigmoid(scores[i])
            // Scores are logits, so they pass through sigmoid before the threshold test.
            if (score < minScore) continue

            val o = i * 16
            // Offsets are relative to the anchor center and relative to the input image size.
            val cx = anchorX[i] + boxes[o] / INPUT
            // The first offset moves the center horizontally and the second vertically; the third
            // and fourth are the full width and height.
            val cy = anchorY[i] + boxes[o + 1] / INPUT
            val halfWidth = boxes[o + 2] / INPUT / 2f
            val halfHeight = boxes[o + 3] / INPUT / 2f

            // Undo the letterbox and the crop, so boxes land in image coordinates.
            val left = (cx - halfWidth) * INPUT - offsetX
            val top = (cy - halfHeight) * INPUT - offsetY
            val right = (cx + halfWidth) * INPUT - offsetX
            val bottom = (cy + halfHeight) * INPUT - offsetY
            val squareToRegionX = regionX.toFloat()
            val squareToRegionY = regionY.toFloat()
            val x1 = left / scale + squareToRegionX
            val y1 = top / scale + squareToRegionY
            val x2 = right / scale + squareToRegionX
            val y2 = bottom / scale + squareToRegionY
            // Only boxes lying wholly outside the image are dropped; partly visible ones are
            // clamped later in toPixels.
            if (x2 <= 0f || y2 <= 0f || x1 >= image.width || y1 >= image.height) continue

            candidates += RawBox(
                left = x1,
                top = y1,
                right = x2,
                bottom = y2,
                score = score,
            )
        }

        // Suppression merges candidates in float coordinates before toPixels rounds and clamps
        // them and drops empty results.
        return suppress(candidates).mapNotNull { it.toPixels(image) }
    }

    /** Weighted non-maximum suppression: overlapping detections of one face are averaged. */
    private fun suppress(candidates: List<RawBox>): List<RawBox> {
        // Zero or one candidate needs no merging.
        if (candidates.size < 2) return candidates
        // Descending order makes each seed the strongest candidate not yet grouped.
        val sorted = candidates.sortedByDescending { it.score }
        val used = BooleanArray(sorted.size)
        val kept = ArrayList<RawBox>(sorted.size)

        for (i in sorted.indices) {
            if (used[i]) continue
            val seed = sorted[i]
            var weight = seed.score
            var left = seed.left * weight
            var top = seed.top * weight
            var right = seed.right * weight
            var bottom = seed.bottom * weight
            var best = seed.score
            used[i] = true

            for (j in i + 1 until sorted.size) {
                if (used[j]) continue
                val other = sorted[j]
                // Only overlap strictly above NMS_OVERLAP joins the seed's group; a candidate is
                // compared with the seed, not with the running average.
                if (iou(seed, other) <= NMS_OVERLAP) continue
                used[j] = true
                weight += other.score
                left += other.left * other.score
                top += other.top * other.score
                right += other.right * other.score
                bottom += other.bottom * other.score
                if (other.score > best) best = other.score
            }

            // Each edge is the score-weighted mean; scores 0.9 and 0.6 with lefts 100 and 110 give
            // (90 + 66) / 1.5 = 104.
            kept += RawBox(
                left = left / weight,
                top = top / weight,
                right = right / weight,
                bottom = bottom / weight,
                score = best,
            )
        }
        return kept
    }

    /**
     * Intersection over union of two float boxes, 0 when they do not overlap; for example, two
     * 10x10 boxes offset by 5 in x give 50 / 150 = 0.33.
     */
    private fun iou(a: RawBox, b: RawBox): Float {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        if (right <= left || bottom <= top) return 0f
        val intersection = (right - left) * (bottom - top)
        val union = (a.right - a.left) * (a.bottom - a.top) +
            (b.right - b.left) * (b.bottom - b.top) - intersection
        // Returning 0 for a non-positive union avoids dividing by zero on degenerate boxes.
        return if (union <= 0f) 0f else intersection / union
    }

    /**
     * Clamping to ±100 keeps the exp argument bounded, so extreme logits give results at or near 0
     * or 1.
     */
    private fun sigmoid(value: Float): Float =
        1f / (1f + exp(-value.coerceIn(-100f, 100f)))

    /**
     * A second close returns early without closing the session again.
     */
    override fun close() {
        if (closed) return
        closed = true
        session.close()
    }

    /**
     * A candidate box in floating-point image coordinates before rounding.
     */
    class RawBox(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val score: Float,
    ) {
        /**
         * floor and ceil round outward; for example, left 3.7 and right 9.2 give columns 3 to 10,
         * clamped to 0..width, and null if the result is empty.
         */
        fun toPixels(image: RgbImage): PixelBox? {
            val x1 = floor(left).toInt().coerceIn(0, image.width)
            val y1 = floor(top).toInt().coerceIn(0, image.height)
            val x2 = ceil(right).toInt().coerceIn(0, image.width)
            val y2 = ceil(bottom).toInt().coerceIn(0, image.height)
            if (x2 - x1 < 1 || y2 - y1 < 1) return null
            return PixelBox(x1, y1, x2, y2, score)
        }
    }

    /**
     * right and bottom may equal the image width and height, so they act as exclusive edges.
     */
    class PixelBox(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val score: Float,
    )

    companion object {
        const val ASSET = "blaze-face-full-range.onnx"
        const val MODEL_NAME = "MediaPipe BlazeFace full-range"
        private const val INPUT = 192
        private const val STRIDE = 4
        /**
         * One anchor per cell of the INPUT / STRIDE grid, 48 per side.
         */
        private const val ANCHORS = 48 * 48
        private const val INTRA_OP_THREADS = 3

        private const val MIN_SCORE = 0.4f

        // Stricter threshold used when scanning a whole picture rather than a crop.
        private const val WHOLE_PICTURE_SCORE = 0.6f
        /**
         * Overlap above which suppress merges two detections.
         */
        private const val NMS_OVERLAP = 0.3f
    }
}
