/*
 * The face check: the probability that a box really holds a face, whoever's it is. It crops a
 * square around the box (its larger side plus 5% on each side), resamples it to 96x96 RGB NCHW
 * float32 with (px/255 - 0.5)/0.5, runs [session] on input "input" and returns the softmax share
 * of the second class, or -1 when the box is too small or the bitmap is recycled.
 */
package app.policy

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max

/**
 * score is synchronized because inputBuffer and pixels are reused across calls, so concurrent
 * callers run one at a time; close releases only the session, not env.
 */
class FaceClassifier(
    private val env: OrtEnvironment,
    private val session: OrtSession,
) : AutoCloseable {
    /**
     * Three planes of 96*96 floats: red starts at index 0, green at 9216, blue at 18432.
     */
    private val inputBuffer = FloatArray(3 * 96 * 96)
    private val inputShape = longArrayOf(1L, 3L, 96L, 96L)
    /**
     * This grows only when a crop needs more room than any earlier one and is never shrunk.
     */
    private var pixels = IntArray(0)

    @Synchronized
    fun score(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Float {
        val w = (right - left).toFloat()
        val h = (bottom - top).toFloat()
        if (w < 8f || h < 8f || bitmap.isRecycled) return -1f
        val cropSide = max(w, h) * 1.1f
        val cropLeft = (left + right) / 2f - cropSide / 2f
        val cropTop = (top + bottom) / 2f - cropSide / 2f
        // The square can reach past the bitmap, so each edge is clamped to the bitmap bounds;
        // samples falling outside the clamped area become grey below.
        val clampedLeft = floor(cropLeft).toInt().coerceIn(0, bitmap.width)
        val clampedTop = floor(cropTop).toInt().coerceIn(0, bitmap.height)
        val clampedRight = ceil(cropLeft + cropSide).toInt().coerceIn(0, bitmap.width)
        val clampedBottom = ceil(cropTop + cropSide).toInt().coerceIn(0, bitmap.height)
        val clampedWidth = clampedRight - clampedLeft
        val clampedHeight = clampedBottom - clampedTop
        // False when the square lies entirely outside the bitmap, in which case every sample is
        // grey.
        val hasPixels = clampedWidth > 0 && clampedHeight > 0
        if (hasPixels) {
            if (pixels.size < clampedWidth * clampedHeight) pixels = IntArray(clampedWidth * clampedHeight)
            bitmap.getPixels(pixels, 0, clampedWidth, clampedLeft, clampedTop, clampedWidth, clampedHeight)
        }
        // Example: an 80x40 box gives cropSide 88, so each output pixel spans about 0.917 source
        // pixels.
        val scale = cropSide / 96f
        val planeSize = 96 * 96
        for (outY in 0 until 96) {
            for (outX in 0 until 96) {
                var red = 0f
                var green = 0f
                var blue = 0f
                for (sampleY in 0 until 3) {
                    // Each output pixel averages a 3x3 grid of points at offsets 1/6, 1/2 and 5/6
                    // of its cell; the division by 9 below completes the average.
                    val worldY = floor(cropTop + (outY + (sampleY + 0.5f) / 3) * scale).toInt()
                    for (sampleX in 0 until 3) {
                        val worldX = floor(cropLeft + (outX + (sampleX + 0.5f) / 3) * scale).toInt()
                        if (!hasPixels || worldX !in clampedLeft until clampedRight || worldY !in clampedTop until clampedBottom) {
                            // Grey 128 normalises to about 0.004, close to zero.
                            red += 128f; green += 128f; blue += 128f
                            continue
                        }
                        val argb = pixels[worldX - clampedLeft + (worldY - clampedTop) * clampedWidth]
                        red += ((argb shr 16) and 0xff).toFloat()
                        green += ((argb shr 8) and 0xff).toFloat()
                        blue += (argb and 0xff).toFloat()
                    }
                }
                val index = outY * 96 + outX
                // Nine samples of 255 give 1.0 and nine of 0 give -1.0.
                inputBuffer[index] = (red / (9 * 255f) - 0.5f) / 0.5f
                inputBuffer[planeSize + index] = (green / (9 * 255f) - 0.5f) / 0.5f
                inputBuffer[planeSize * 2 + index] = (blue / (9 * 255f) - 0.5f) / 0.5f
            }
        }
        // FloatBuffer.wrap does not copy, so the tensor reads inputBuffer directly; use closes the
        // tensor and the results after each run.
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(inputBuffer), inputShape).use { inputTensor ->
            session.run(mapOf("input" to inputTensor)).use { results ->
                val logits = (results[0].value as Array<*>)[0] as FloatArray
                // Subtracting the larger logit before exp keeps exp from overflowing without
                // changing the ratio.
                val m = max(logits[0], logits[1])
                val e0 = exp(logits[0] - m)
                val e1 = exp(logits[1] - m)
                e1 / (e0 + e1)
            }
        }
    }

    override fun close() {
        // A failure while closing the session is swallowed.
        runCatching { session.close() }
    }
}
