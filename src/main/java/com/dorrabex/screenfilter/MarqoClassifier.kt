/*
 * Gives a whole frame a probability of explicit content by scaling it into a reused 384x384 pixel
 * buffer, normalizing that into a reused NCHW float buffer and running an ONNX session.
 * explicitScore and score go through timed, which takes the instance lock, rejects a closed
 * instance and throws if the call took longer than 300 ms. A frame that matches TestCard returns 1
 * without running the model. modelScore and warmUp take the same lock but skip the time limit, and
 * both skip the test card check. Because every path writes the same buffers, the lock serializes
 * them, and close takes it too.
 */
package com.dorrabex.screenfilter

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import java.nio.FloatBuffer
import java.util.Arrays
import kotlin.math.exp

/**
 * The whole-frame detector: a probability in [0, 1] for one frame, where 1.0
 * means the frame contains explicit material.
 *
 * The input is mapped to [-1, 1] with the same mean and std for every channel.
 */
class MarqoClassifier(
    modelBytes: ByteArray
) : ScreenClassifier {

    /**
     * Fixed name reported through ScreenClassifier.
     */
    override fun getModelName(): String = "Marqo/nsfw-image-detection-384"

    private val environment = OrtEnvironment.getEnvironment()
    private var closed = false
    private val session: OrtSession

    init {
        // The options are closed even if createSession throws, and the exception then escapes the
        // constructor.
        session = OrtSession.SessionOptions().let { options ->
            try {
                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                options.setIntraOpNumThreads(INTRA_OP_THREADS)
                options.setInterOpNumThreads(1)
                environment.createSession(modelBytes, options)
            } finally {
                options.close()
            }
        }
    }

    private companion object {
        const val INPUT = 384
        const val INTRA_OP_THREADS = 4
    }

    private val nchw384 = FloatArray(3 * INPUT * INPUT)

    /** The frame scaled to the model's input size, one packed colour per pixel. */
    private val pixels384 = IntArray(INPUT * INPUT)

    private val frame = RgbImage(INPUT, INPUT, pixels384)

    private val shape = longArrayOf(1L, 3L, INPUT.toLong(), INPUT.toLong())

    /** Probability of the first of the two classes. */
    private fun softmaxFirst(logits: FloatArray): Float {
        val a = logits[0]
        val b = logits[1]
        val reference = maxOf(a, b)
        val ea = exp(a - reference)
        val eb = exp(b - reference)
        return ea / (ea + eb)
    }

    override fun close() {
        // Taking the scoring lock makes close wait for a call in progress. Later calls fail their
        // closed check.
        synchronized(this) {
            if (closed) return
            closed = true
            session.close()
        }
    }

    private fun fillNchw() {
        for (i in pixels384.indices) {
            val color = pixels384[i]

            // Uses the same [-1, 1] mapping as FemaleScore, with red, green and blue in separate
            // planes.
            nchw384[i] = ((color shr 16 and 0xFF) / 255f - 0.5f) / 0.5f
            nchw384[INPUT * INPUT + i] = ((color shr 8 and 0xFF) / 255f - 0.5f) / 0.5f
            nchw384[2 * INPUT * INPUT + i] = ((color and 0xFF) / 255f - 0.5f) / 0.5f
        }
    }

    private fun explicitProbability(): Float {
        fillNchw()
        // use closes the tensor and the result even if reading the output throws.
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(nchw384), shape).use { input ->
            session.run(mapOf("input" to input)).use { result ->
                // Output 0, first row: the two class values.
                val row = (result[0].value as Array<*>)[0] as FloatArray
                softmaxFirst(row)
            }
        }
    }

    /** The test card always scores 1.0; every other picture goes to the model. */
    override fun explicitScore(picture: Bitmap): Float = timed {
        RgbImage.Companion.readInto(picture, pixels384, INPUT)
        if (TestCard.INSTANCE.matches(frame)) 1f else explicitProbability()
    }

    fun warmUp() {
        synchronized(this) {
            check(!closed) { "The picture checker is closed." }
            // Every byte set to 0xFF makes every input value 1.0, and the model runs regardless of
            // the test card.
            Arrays.fill(pixels384, 0xFFFFFFFF.toInt())
            explicitProbability()
        }
    }

    /**
     * Runs [block] under the lock and fails when the whole call took longer
     * than 300 milliseconds.
     */
    private fun timed(block: () -> Float): Float {
        val start = System.nanoTime()
        // The clock starts before the lock, so time spent waiting for another call counts toward
        // the limit.
        val value = synchronized(this) {
            check(!closed) { "The picture checker is closed." }
            block()
        }
        val ms = (System.nanoTime() - start) / 1_000_000L
        // The limit is checked after the score is computed, so a slow but valid result is
        // discarded by the exception.
        if (ms > ScreenClassifier.MAX_MILLIS) throw IllegalStateException(
            "The picture check took $ms milliseconds, past the limit of 300."
        )
        return value
    }

    /** Scales [picture] to the model's input; the test card always scores 1.0. */
    internal fun score(picture: RgbImage): Float = timed {
        // Unlike explicitScore, which reads a Bitmap, this path scales an RgbImage into the same
        // buffer.
        RgbImage.Companion.scaleInto(picture, pixels384, INPUT)

        if (TestCard.INSTANCE.matches(frame)) 1f else explicitProbability()
    }

    /** The model's answer alone, without the test card check or the time limit. */
    internal fun modelScore(picture: RgbImage): Float = synchronized(this) {
        check(!closed) { "The picture checker is closed." }
        RgbImage.Companion.scaleInto(picture, pixels384, INPUT)
        explicitProbability()
    }
}
