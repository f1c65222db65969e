/*
 * Finds rectangles where pixels of two classes, as sorted by a given classifier, appear close
 * together. findRegions shrinks the picture, reads its pixels, and passes them to groupBlocks.
 * groupBlocks marks 6x6 blocks and joins neighbouring marked blocks into regions. findRegions then
 * maps each region back to the size of the input, as int[]{left, top, right, bottom}.
 */
package app.policy;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RegionFinder {
    public static final RegionFinder INSTANCE = new RegionFinder();

    public static List findRegions(Bitmap bitmap, Function1 classifier) {
        Bitmap scaled = bitmap;
        Intrinsics.checkNotNullParameter(scaled, "picture");
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        // An empty or recycled bitmap yields an empty list; it is never read.
        if (width <= 0 || height <= 0 || scaled.isRecycled()) {
            return EmptyList.INSTANCE;
        }
        // The shrink factor is the short side divided by 270, using integer division. For example
        // 1080x2400 gives 4 and is scaled to 270x600. A picture whose short side is under 540
        // gives 1 and is not scaled.
        int factor = Math.max(1, Math.min(width, height) / 270);
        if (factor != 1) {
            // With filtering off, pixel colours are not blended, so the classifier's thresholds
            // still see real pixel values.
            scaled = Bitmap.createScaledBitmap(scaled, width / factor, height / factor, false);
            Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
        }
        Bitmap picture = scaled;
        try {
            int scaledWidth = picture.getWidth();
            int scaledHeight = picture.getHeight();
            int[] pixels = new int[scaledWidth * scaledHeight];
            picture.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
            Iterable blockRegions = groupBlocks(pixels, scaledWidth, scaledHeight, classifier);
            ArrayList regions = new ArrayList(CollectionsKt.collectionSizeOrDefault(blockRegions, 10));
            Iterator iterator = blockRegions.iterator();
            while (iterator.hasNext()) {
                int[] block = (int[]) iterator.next();
                // Each block is multiplied back by the factor, and right and bottom are capped at
                // the input size. For example {12, 18, 60, 54} with factor 4 becomes {48, 72, 240,
                // 216}.
                regions.add(new int[]{block[0] * factor, block[1] * factor, Math.min(width, block[2] * factor), Math.min(height, block[3] * factor)});
            }
            return regions;
        } finally {
            // Only the scaled copy made here is recycled, and this also happens if reading or
            // grouping throws. The caller's bitmap is never recycled.
            if (picture != bitmap) {
                picture.recycle();
            }
        }
    }

    // Marks each 6x6 block by its dominant pixel class, then flood-fills connected marked blocks;
    // a region is kept when it spans at least 9 blocks and each class covers at least a fifth of them.
    public static List groupBlocks(int[] pixels, int width, int height, Function1 classifier) {
        EmptyList emptyList = EmptyList.INSTANCE;
        // The array must hold at least width times height pixels in row-major order; otherwise the
        // result is an empty list.
        if (width <= 0 || height <= 0 || pixels.length < width * height) {
            return emptyList;
        }
        // Leftover pixels beyond a multiple of 6 are ignored. For example a width of 275 gives 45
        // columns, and its last 5 pixel columns are never read.
        int columns = width / 6;
        int rows = height / 6;
        if (columns == 0 || rows == 0) {
            return emptyList;
        }
        int blockCount = columns * rows;
        int[] blocks = new int[blockCount];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int firstCount = 0;
                int secondCount = 0;
                for (int y = row * 6; y < (row + 1) * 6; y++) {
                    int rowStart = y * width;
                    for (int x = column * 6; x < (column + 1) * 6; x++) {
                        int pixelClass = ((Number) classifier.invoke(Integer.valueOf(pixels[rowStart + x]))).intValue();
                        if (pixelClass == 1) {
                            firstCount++;
                        } else if (pixelClass == 2) {
                            secondCount++;
                        }
                    }
                }
                // A block is marked only when more than 18 of its 36 pixels, which is more than
                // half, are class 1 or 2. The larger class wins, and a tie goes to 1. For example
                // 12 and 10 give 22 and mark the block 1.
                blocks[(row * columns) + column] = firstCount + secondCount > 18 ? firstCount >= secondCount ? 1 : 2 : 0;
            }
        }
        boolean[] visited = new boolean[blockCount];
        ArrayList regions = new ArrayList();
        // A stack the size of the block count is enough, because a block is marked visited when it
        // is pushed and so is pushed at most once.
        int[] stack = new int[blockCount];
        for (int start = 0; start < blockCount; start++) {
            if (blocks[start] != 0 && !visited[start]) {
                stack[0] = start;
                visited[start] = true;
                int minColumn = columns;
                int maxColumn = -1;
                int size = 0;
                int stackSize = 1;
                int firstCount = 0;
                int secondCount = 0;
                int minRow = rows;
                int maxRow = -1;
                while (stackSize > 0) {
                    stackSize--;
                    int current = stack[stackSize];
                    size++;
                    if (blocks[current] == 1) {
                        firstCount++;
                    } else {
                        secondCount++;
                    }
                    int row = current / columns;
                    int column = current % columns;
                    if (column < minColumn) {
                        minColumn = column;
                    }
                    if (column > maxColumn) {
                        maxColumn = column;
                    }
                    if (row < minRow) {
                        minRow = row;
                    }
                    if (row > maxRow) {
                        maxRow = row;
                    }
                    // The up and down neighbours can fall outside the grid; the bounds check below
                    // removes them. Left and right become -1 at the edges, so a block never links
                    // to the end of the row next to it.
                    int[] neighbors = {current - columns, columns + current, column > 0 ? current - 1 : -1, column < columns + -1 ? current + 1 : -1};
                    for (int n = 0; n < 4; n++) {
                        int neighbor = neighbors[n];
                        if (neighbor >= 0 && neighbor < columns * rows && !visited[neighbor] && blocks[neighbor] != 0) {
                            visited[neighbor] = true;
                            stack[stackSize] = neighbor;
                            stackSize++;
                        }
                    }
                }
                // A region needs at least 9 blocks and at least a fifth of them in each class. For
                // example, with 10 blocks, 2 of class 1 is kept (2*5 = 10) while 1 is dropped. The
                // kept rectangle is the blocks' bounding box in pixels, with right and bottom
                // exclusive.
                if (size >= 9 && firstCount * 5 >= size && secondCount * 5 >= size) {
                    regions.add(new int[]{minColumn * 6, minRow * 6, (maxColumn + 1) * 6, (maxRow + 1) * 6});
                }
            }
        }
        return regions;
    }
}
