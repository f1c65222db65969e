/*
 * Finds the drawn pictures of the face test page in a screen picture and gives each the scores the
 * page announces: 4x4 boards in red/blue, blue/black, red/black, orange/black and green/black, the
 * flat purple block (no face showing) and the orange block of the large picture as its body.
 */
package testing;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.policy.FaceRecord;
import app.policy.RegionFinder;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * find runs five two-colour board searches and two single-colour block searches. Blue/black boards
 * are then given any orange block that touches them as a body.
 */
public final class TestFaces {
    /**
     * The colours are 24-bit RGB values. near compares only the three colour bytes, so a pixel's
     * alpha never matters.
     */
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int BLACK = 0x000000;
    private static final int ORANGE = 0xFF8000;
    private static final int GREEN = 0x00C800;
    private static final int PURPLE = 0x9900CC;
    private static final int BODY = 0xCC6400;

    private TestFaces() {
    }

    /**
     * The sum of the three channel differences must be under 45. For 0xFFF01010 against RED it is
     * 15+16+16=47, so it does not match, while 0xFFF80808 gives 7+8+8=23 and does.
     */
    private static boolean near(int pixel, int rgb) {
        return Math.abs(((pixel >> 16) & 255) - ((rgb >> 16) & 255)) + Math.abs(((pixel >> 8) & 255) - ((rgb >> 8) & 255))
                + Math.abs((pixel & 255) - (rgb & 255)) < 45;
    }

    private static List<int[]> boards(Bitmap picture, int colorA, int colorB) {
        // Pixels near colorA get 1 and pixels near colorB get 2; colorA is tested first, and every
        // other pixel gets 0.
        Function1<Integer, Integer> classifier = pixel -> near(pixel, colorA) ? 1 : near(pixel, colorB) ? 2 : 0;
        return (List<int[]>) RegionFinder.findRegions(picture, classifier);
    }

    private static List<int[]> blocks(Bitmap picture, int rgb) {
        List<int[]> found = new ArrayList<>();
        int width = picture.getWidth();
        int height = picture.getHeight();
        // An empty or recycled picture gives an empty list before any pixels are read.
        if (width <= 0 || height <= 0 || picture.isRecycled()) {
            return found;
        }
        // Scales by the shorter side divided by 270, never below 1. A 1080x2400 picture gets
        // factor 4 and is read as 270x600, while 500x800 gets factor 1 and is read as it is.
        int factor = Math.max(1, Math.min(width, height) / 270);
        // filter=false samples the nearest pixel, so block colours are not blended at their edges.
        Bitmap small = factor == 1 ? picture : Bitmap.createScaledBitmap(picture, width / factor, height / factor, false);
        try {
            int w = small.getWidth();
            int h = small.getHeight();
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            // The picture is split into 6x6 cells, and any pixels beyond the last full cell are
            // dropped. At 270 pixels wide that gives 45 columns.
            int columns = w / 6;
            int rows = h / 6;
            boolean[] marked = new boolean[columns * rows];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int count = 0;
                    for (int y = row * 6; y < row * 6 + 6; y++) {
                        for (int x = column * 6; x < column * 6 + 6; x++) {
                            if (near(pixels[y * w + x], rgb)) {
                                count++;
                            }
                        }
                    }
                    // A cell is marked when more than half of its 36 pixels are near the colour.
                    marked[row * columns + column] = count > 18;
                }
            }
            boolean[] visited = new boolean[marked.length];
            // The stack is as long as the cell count, which is enough because a cell is marked
            // visited before it is pushed, so it is pushed at most once.
            int[] stack = new int[marked.length];
            for (int start = 0; start < marked.length; start++) {
                if (!marked[start] || visited[start]) {
                    continue;
                }
                int size = 0;
                int top = 0;
                int minColumn = columns;
                int maxColumn = -1;
                int minRow = rows;
                int maxRow = -1;
                stack[top++] = start;
                visited[start] = true;
                while (top > 0) {
                    int current = stack[--top];
                    size++;
                    int row = current / columns;
                    int column = current % columns;
                    minColumn = Math.min(minColumn, column);
                    maxColumn = Math.max(maxColumn, column);
                    minRow = Math.min(minRow, row);
                    maxRow = Math.max(maxRow, row);
                    // Neighbours are the four cells above, below, left and right, and -1 stands
                    // for a cell off the grid.
                    int[] neighbours = {row > 0 ? current - columns : -1, row < rows - 1 ? current + columns : -1,
                            column > 0 ? current - 1 : -1, column < columns - 1 ? current + 1 : -1};
                    for (int neighbour : neighbours) {
                        if (neighbour >= 0 && marked[neighbour] && !visited[neighbour]) {
                            visited[neighbour] = true;
                            stack[top++] = neighbour;
                        }
                    }
                }
                // Groups of fewer than 9 cells are dropped. For factor 4, columns 10 to 12 and
                // rows 5 to 7 give the box 240,120 to 312,192, clipped to the picture's size.
                if (size >= 9) {
                    found.add(new int[]{minColumn * 6 * factor, minRow * 6 * factor, Math.min(width, (maxColumn + 1) * 6 * factor),
                            Math.min(height, (maxRow + 1) * 6 * factor)});
                }
            }
        } finally {
            // Only the scaled copy is recycled, and the caller's bitmap is left alone.
            if (small != picture) {
                small.recycle();
            }
        }
        return found;
    }

    private static void add(List<FaceRecord> faces, List<int[]> regions, float score, float faceScore, float headScore, float faceCheck) {
        for (int[] r : regions) {
            // Every region in one search gets the same scores, no body rect and both flags false.
            faces.add(new FaceRecord(r[0], r[1], r[2], r[3], score, null, -1.0f, false, faceScore, headScore, faceCheck, false));
        }
    }

    public static List<FaceRecord> find(Bitmap picture) {
        List<FaceRecord> faces = new ArrayList<>();
        add(faces, boards(picture, RED, BLUE), 0.86f, 0.9f, 0.8f, -1.0f);
        add(faces, boards(picture, RED, BLACK), 0.45f, 0.8f, 0.1f, 0.95f);
        add(faces, boards(picture, ORANGE, BLACK), 0.05f, 0.05f, -1.0f, 0.95f);
        add(faces, boards(picture, GREEN, BLACK), 0.6f, 0.7f, 0.45f, -1.0f);
        List<int[]> bodies = blocks(picture, BODY);
        for (int[] r : boards(picture, BLUE, BLACK)) {
            Rect body = null;
            for (int[] b : bodies) {
                // No break follows a match, so when several orange blocks touch a board, the last
                // one in the list becomes its body.
                if (Rect.intersects(new Rect(b[0], b[1], b[2], b[3]), new Rect(r[0], r[1], r[2], r[3]))) {
                    body = new Rect(b[0], b[1], b[2], b[3]);
                }
            }
            faces.add(new FaceRecord(r[0], r[1], r[2], r[3], 0.86f, body, body != null ? 0.9f : -1.0f, false, 0.9f, 0.8f, -1.0f, false));
        }
        for (int[] r : blocks(picture, PURPLE)) {
            // A purple block is passed its own rect as the body, and its flag argument is true.
            faces.add(new FaceRecord(r[0], r[1], r[2], r[3], 0.9f, new Rect(r[0], r[1], r[2], r[3]), 0.9f, true, 0.9f, -1.0f, -1.0f, false));
        }
        return faces;
    }
}
