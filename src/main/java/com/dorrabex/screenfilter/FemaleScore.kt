/*
 * Estimates how likely a face box shows a woman by running an ONNX model on a 96x96 crop of the
 * image; with no or empty model bytes nothing is loaded and every score is 1. score first checks
 * state and box, then writeInput resamples the widened box through mix and pixelAt into the reused
 * nchw buffer. The buffer becomes a tensor, the model runs, and softmaxSecond turns its two logits
 * into a probability. The timing fields and runs are set only after a run completes, and any score
 * call after close throws.
 */
package com.dorrabex.screenfilter

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max

/**
 * Family Shield's own "is there a woman's face here" model, run on a 96x96
 * crop around a face box.
 *
 * The crop is taken by bilinear sampling.
 *
 * Errors from the model are deliberately not caught: a model that fails
 * mid-flight throws and takes the whole run with it.
 */
class FemaleScore(bytes: ByteArray?) : AutoCloseable {

    /**
     * The runtime environment is fetched only when there are model bytes, so an absent or empty
     * model never touches ONNX Runtime.
     */
    private val environment = if (bytes == null || bytes.isEmpty()) null else OrtEnvironment.getEnvironment()

    private var closed = false

    /**
     * session is null exactly when bytes are missing or empty, and loaded reports this.
     */
    private val session: OrtSession? = if (bytes == null || bytes.isEmpty() || environment == null) {
        null
    } else {
        val options = OrtSession.SessionOptions()
        try {
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setIntraOpNumThreads(INTRA_OP_THREADS)
            options.setInterOpNumThreads(1)
            // Threads wait for work instead of spinning.
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addConfigEntry("session.inter_op.allow_spinning", "0")
            environment.createSession(bytes, options)
        } finally {
            // The options are closed whether createSession succeeds or throws; a failure
            // propagates out of the constructor.
            options.close()
        }
    }

    /** Input buffer, reused for every call. */
    private val nchw = FloatArray(3 * INPUT * INPUT)

    /**
     * Batch of one with three 96x96 channel planes, matching the 27,648-float nchw layout.
     */
    private val shape = longArrayOf(1, 3, INPUT.toLong(), INPUT.toLong())

    val loaded: Boolean get() = session != null

    /**
     * P(woman) for the face box from ([fromX], [fromY]) to ([toX], [toY]).
     * Without a model or without a non-empty box the answer is 1.
     */
    fun score(image: RgbImage, fromX: Int, fromY: Int, toX: Int, toY: Int): Float {
        // The closed check comes before the model check, so a closed instance throws even when no
        // model was loaded.
        if (closed) throw IllegalStateException("The woman's-face model is closed.")
        val running = session ?: return 1f
        val env = environment ?: return 1f
        if (toX <= fromX || toY <= fromY) return 1f

        val prepStart = System.nanoTime()
        // writeInput overwrites every slot of nchw, so values from the previous call never leak
        // into this one.
        writeInput(image, fromX, fromY, toX, toY, nchw)
        lastPrepNs = System.nanoTime() - prepStart

        return OnnxTensor.createTensor(env, FloatBuffer.wrap(nchw), shape).use { tensor ->
            val inferenceStart = System.nanoTime()
            running.run(mapOf("input" to tensor)).use { result ->
                val byName = result.get("logits")
                // Uses the output named "logits" when present and otherwise the first output.
                val value = (if (byName.isPresent) byName.get() else result.get(0)).value
                // Reads row 0 of a batch-of-one output holding two class values.
                val score = softmaxSecond((value as Array<*>)[0] as FloatArray)
                // The model time covers the run and the softmax, but not tensor creation.
                lastModelNs = System.nanoTime() - inferenceStart
                runs += 1
                return score
            }
        }
    }

    /** Number of completed model runs. */
    internal var runs: Int = 0

    /**
     * Nanoseconds for the last ONNX call alone, and for writing the 27,648
     * input floats before it.
     */
    internal var lastModelNs = 0L

    internal var lastPrepNs = 0L

    override fun close() {
        if (closed) return
        closed = true
        session?.close()
    }

    companion object {
        const val ASSET = "dorrabex-female-96.onnx"

        private const val INPUT = 96

        private const val INTRA_OP_THREADS = 3

        private fun pixelAt(image: RgbImage, x: Int, y: Int, shift: Int): Float {
            // Clamping repeats edge pixels, because the widened box and the bilinear neighbours
            // can fall outside the image.
            val px = x.coerceIn(0, image.width - 1)
            val py = y.coerceIn(0, image.height - 1)
            // Pixels are packed row-major one int each; shift 16, 8 or 0 selects the red, green or
            // blue byte.
            return ((image.pixels[py * image.width + px] shr shift) and 0xFF).toFloat()
        }

        /** Bilinear sample of one channel between the four neighbouring pixels. */
        private fun mix(
            image: RgbImage,
            x0: Int,
            y0: Int,
            x1: Int,
            y1: Int,
            wx: Float,
            wy: Float,
            shift: Int,
        ): Float {
            val top = pixelAt(image, x0, y0, shift) * (1f - wx) + pixelAt(image, x1, y0, shift) * wx
            val bottom = pixelAt(image, x0, y1, shift) * (1f - wx) + pixelAt(image, x1, y1, shift) * wx
            // Blends horizontally, then vertically; with wx = 0.25 the left pixel gets 75% of the
            // weight.
            return bottom * wy + top * (1f - wy)
        }

        // Two logits out, the second is the one that matters. Subtracted by
        // their own maximum before exponentiating.
        private fun softmaxSecond(pair: FloatArray): Float {
            val p0 = pair[0]
            val p1 = pair[1]
            // Subtracting the larger logit keeps exp from overflowing: logits 2 and 0 give
            // exp(0)=1 and exp(-2)≈0.135, so the result is 0.135/1.135≈0.119.
            val reference = max(p0, p1)
            val z0 = exp(p0 - reference)
            val z1 = exp(p1 - reference)
            return z1 / (z0 + z1)
        }

        /**
         * Writes the box, widened by 5% on every side, into [dest] as a
         * 96x96 NCHW crop with every channel mapped to [-1, 1].
         */
        internal fun writeInput(
            image: RgbImage,
            fromX: Int,
            fromY: Int,
            toX: Int,
            toY: Int,
            dest: FloatArray,
        ) {
            require(dest.size == 3 * INPUT * INPUT)

            val boxW = (toX - fromX).toFloat()
            val boxH = (toY - fromY).toFloat()
            // A box from x=200 to 300 gives boxW=100, ox=195 and sw=110, i.e. 5 pixels added on
            // each side.
            val ox = fromX - boxW * 0.05f
            val oy = fromY - boxH * 0.05f
            val sw = boxW * 1.10f
            val sh = boxH * 1.10f

            for (outY in 0 until INPUT) {
                // Maps the centre of output row outY into source coordinates; with oy=195 and
                // sh=110, row 0 samples at about 195.07, giving iy=195 and wy≈0.07.
                val sy = oy + (outY + 0.5f) / INPUT * sh - 0.5f
                val iy = floor(sy).toInt()
                val wy = sy - iy

                val row = outY * INPUT
                for (outX in 0 until INPUT) {
                    val sx = ox + (outX + 0.5f) / INPUT * sw - 0.5f
                    val ix = floor(sx).toInt()
                    val wx = sx - ix

                    // Each channel is sampled on its own.
                    val r = mix(image, ix, iy, ix + 1, iy + 1, wx, wy, 16)
                    val g = mix(image, ix, iy, ix + 1, iy + 1, wx, wy, 8)
                    val b = mix(image, ix, iy, ix + 1, iy + 1, wx, wy, 0)

                    // Maps 0 to -1, 127.5 to 0 and 255 to 1.
                    dest[row + outX] = (r / 255f - 0.5f) / 0.5f
                    // Each channel is a separate plane INPUT*INPUT floats after the previous one.
                    dest[INPUT * INPUT + row + outX] = (g / 255f - 0.5f) / 0.5f
                    dest[2 * INPUT * INPUT + row + outX] = (b / 255f - 0.5f) / 0.5f
                }
            }
        }
    }
}
