/*
 * A rectangle found on a screen picture, with its kind, its detector score and its female score.
 */
package com.dorrabex.screenfilter

class Region(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val kind: RegionKind,
    val score: Float,
    val femaleScore: Float,
)
