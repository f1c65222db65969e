/*
 * Turns a box on a bitmap into one probability. score reads the clamped crop into a shared pixel
 * array, averages a 3x3 grid of samples per output pixel into the reused input buffer, then wraps
 * that buffer as a tensor for the session and applies a two-class softmax. Both buffers persist
 * across calls, so every call must hold the lock. close releases only the session.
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
 * On-device image scorer. Crops a square region around the given box (2.6x its larger side,
 * shifted down by 0.35x its height), resamples it to 96x96 RGB NCHW float32 with
 * (px/255 - 0.5)/0.5 normalization, runs it through [session], and returns the softmax
 * probability of the second output class, or -1 when the box is too small or the bitmap
 * is recycled.
 */
class HeadModel(
    private val env: OrtEnvironment,
    private val session: OrtSession,
) : AutoCloseable {
    // Reused NCHW float32 model input and pixel scratch buffer.
    private val inputBuffer = FloatArray(3 * 96 * 96)
    /**
     * Must match inputBuffer's length of 3 * 96 * 96 = 27648 floats, or tensor creation fails.
     */
    private val inputShape = longArrayOf(1L, 3L, 96L, 96L)
    /**
     * Only ever grows, to the largest crop read so far, and is never shrunk.
     */
    private var pixels = IntArray(0)

    /**
     * The lock keeps concurrent calls from overwriting each other's inputBuffer and pixels.
     */
    @Synchronized
    fun score(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Float {
        val w = (right - left).toFloat()
        val h = (bottom - top).toFloat()
        // Too small, or nothing to read
        if (w < 8f || h < 8f || bitmap.isRecycled) return -1f

        // Example: a 40x20 box gives cropSide 104 and half 52, and cy moves down by 20 * 0.35 = 7.
        val cropSide = max(w, h) * 2.6f
        val half = cropSide / 2f
        val cx = (left + right) / 2f
        val cy = (top + bottom) / 2f + h * 0.35f
        val cropLeft = cx - half
        val cropTop = cy - half

        val imgW = bitmap.width
        val imgH = bitmap.height
        // The unclamped cropLeft and cropTop still drive sampling below, so the crop stays
        // centered and any part past the image edge reads as gray. Example: cropLeft -10.4 clamps
        // to 0.
        val clampedLeft = floor(cropLeft).toInt().coerceIn(0, imgW)
        val clampedTop = floor(cropTop).toInt().coerceIn(0, imgH)
        val clampedRight = ceil(cropLeft + cropSide).toInt().coerceIn(0, imgW)
        val clampedBottom = ceil(cropTop + cropSide).toInt().coerceIn(0, imgH)
        val clampedWidth = clampedRight - clampedLeft
        val clampedHeight = clampedBottom - clampedTop
        // When the crop lies wholly off the image, nothing is read and every sample becomes gray.
        val hasPixels = clampedWidth > 0 && clampedHeight > 0
        if (hasPixels) {
            val required = clampedWidth * clampedHeight
            if (pixels.size < required) pixels = IntArray(required)
            // The stride equals clampedWidth, so rows are packed with no gaps.
            bitmap.getPixels(pixels, 0, clampedWidth, clampedLeft, clampedTop, clampedWidth, clampedHeight)
        }
        // Example: cropSide 104 gives about 1.083 source pixels per output pixel, sampled at 1/6,
        // 1/2 and 5/6 of each cell.
        val scale = cropSide / 96f
        val subSamples = 3
        // Nine samples of 0..255 each, so dividing by this maps the sum to 0..1.
        val subDenominator = subSamples * subSamples * 255f
        val planeSize = 96 * 96
        for (outY in 0 until 96) {
            for (outX in 0 until 96) {
                var redSum = 0f
                var greenSum = 0f
                var blueSum = 0f
                for (sampleY in 0 until subSamples) {
                    val worldY = floor(cropTop + (outY + (sampleY + 0.5f) / subSamples) * scale).toInt()
                    for (sampleX in 0 until subSamples) {
                        val worldX = floor(cropLeft + (outX + (sampleX + 0.5f) / subSamples) * scale).toInt()
                        // Samples outside the readable crop count as mid-gray
                        if (!hasPixels || worldX !in clampedLeft until clampedRight || worldY !in clampedTop until clampedBottom) {
                            redSum += 128f; greenSum += 128f; blueSum += 128f
                            continue
                        }
                        // The offset is taken from the clamped origin, because pixels holds only
                        // the clamped rectangle.
                        val argb = pixels[worldX - clampedLeft + (worldY - clampedTop) * clampedWidth]
                        redSum += ((argb shr 16) and 0xff).toFloat()
                        greenSum += ((argb shr 8) and 0xff).toFloat()
                        blueSum += (argb and 0xff).toFloat()
                    }
                }
                val index = outY * 96 + outX
                // The layout is planar, with all red values first, then green, then blue.
                inputBuffer[index] = (redSum / subDenominator - 0.5f) / 0.5f
                inputBuffer[planeSize + index] = (greenSum / subDenominator - 0.5f) / 0.5f
                inputBuffer[planeSize * 2 + index] = (blueSum / subDenominator - 0.5f) / 0.5f
            }
        }

        // wrap shares inputBuffer without copying, and use closes both the tensor and the results.
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(inputBuffer), inputShape).use { inputTensor ->
            session.run(mapOf("input" to inputTensor)).use { results ->
                val logits = ((results[0].value as Array<*>)[0] as FloatArray).copyOf()
                // Subtracting the max keeps exp from overflowing and leaves the ratio unchanged.
                // Example: logits [2, 0] give e0 = 1 and e1 ≈ 0.135, so the result is ≈ 0.119.
                val m = max(logits[0], logits[1])
                val e0 = exp(logits[0] - m)
                val e1 = exp(logits[1] - m)
                e1 / (e0 + e1)
            }
        }
    }

    /**
     * Errors from closing are swallowed, and env is left open.
     */
    override fun close() {
        runCatching { session.close() }
    }
}
