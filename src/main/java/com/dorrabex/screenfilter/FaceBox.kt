/*
 * Holds an integer face rectangle together with its femaleScore value.
 */
package com.dorrabex.screenfilter

data class FaceBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val femaleScore: Float,
)
