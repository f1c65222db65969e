/*
 * How much of the screen a window's content spans: the covered height, the share of the width,
 * the node rects, the merged rows and the leaf rects.
 */
package shield

import android.graphics.Rect

class WindowLayout(
    val coveredHeight: Int,
    val widthShare: Float,
    val rects: List<Rect>,
    val rows: List<IntArray>,
    val leaves: List<Rect>,
)
