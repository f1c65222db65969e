/*
 * Finds rectangles filled with a two-colour chequer pattern in an RgbImage. find samples rows and
 * calls groups to split each row into runs of alternating colour and similar width. chequerFrom
 * then grows each new group up and down into a Box and tests it, using groupOverlapping to link a
 * row to its neighbours by recomputing that row's groups. Accepted boxes become FACE regions with
 * both float arguments set to 1.0, sorted by top and then by left. No state is kept between calls,
 * so INSTANCE can be shared.
 */
package com.dorrabex.screenfilter;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class RegionFinder {
    private static final int CHEQUER_DISTANCE = 40;
    private static final int MIN_SQUARE = 8;
    public static final RegionFinder INSTANCE = new RegionFinder();

    private RegionFinder() {
    }

    /**
     * Returns 0 for the yellow side, 1 for the cyan side, or -1, using the sum of absolute channel
     * differences. It returns -1 when green is below 215 or when the nearer colour is 40 or more
     * away, and a tie goes to 1. Example: red 250, green 250, blue 10 gives yellowDistance 5+5+10
     * = 20, so 0. Red 240, green 240, blue 16 gives 46, so -1.
     */
    private final int chequerColour(int pixel) {
        int green = (pixel >> 8) & 255;
        if (green < 215) {
            return -1;
        }
        int red = (pixel >> 16) & 255;
        int blue = pixel & 255;
        int yellowDistance = Math.abs(red - 255) + Math.abs(green - 255) + blue;
        int cyanDistance = red + Math.abs(green - 255) + Math.abs(blue - 255);
        int colour = yellowDistance < cyanDistance ? 0 : 1;
        int distance = colour != 0 ? cyanDistance : yellowDistance;
        if (distance < CHEQUER_DISTANCE) {
            return colour;
        }
        return -1;
    }

    /**
     * Starts from the anchor group's row and span, then grows the box upward and downward one row
     * at a time. Each step needs some group in the next row that overlaps the current horizontal
     * span, and that group widens the span. Growth stops at the first row without such a group.
     */
    private final Box chequerFrom(RgbImage image, int row, List<Run> anchor) {
        Box box = new Box(row, row + 1, CollectionsKt.first(anchor).getStart(), CollectionsKt.last(anchor).getEnd());
        for (int upward = row - 1; upward >= 0; upward--) {
            List<Run> above = groupOverlapping(image, upward, box.getLeft(), box.getRight());
            if (above == null) {
                break;
            }
            box.setTop(upward);
            box.setLeft(Math.min(box.getLeft(), CollectionsKt.first(above).getStart()));
            box.setRight(Math.max(box.getRight(), CollectionsKt.last(above).getEnd()));
        }
        for (int downward = row + 1; downward < image.getHeight(); downward++) {
            List<Run> below = groupOverlapping(image, downward, box.getLeft(), box.getRight());
            if (below == null) {
                break;
            }
            box.setBottom(downward + 1);
            box.setLeft(Math.min(box.getLeft(), CollectionsKt.first(below).getStart()));
            box.setRight(Math.max(box.getRight(), CollectionsKt.last(below).getEnd()));
        }
        // The square size is the median width of the anchor's runs.
        int unit = squareSize(anchor);
        if (unit < MIN_SQUARE) {
            return null;
        }
        int length = box.getBottom() - box.getTop();
        boolean crop = box.getTop() == 0 || box.getBottom() == image.getHeight();
        // A box at least two squares tall must show different colours at the first group of its
        // top row and of the row one square lower, as a chequer alternates vertically. Example:
        // unit 20 and height 50 compare row top with row top+20, which is still inside the box.
        if (length >= unit * 2) {
            List<Run> first = groupOverlapping(image, box.getTop(), box.getLeft(), box.getRight());
            if (first == null) {
                return null;
            }
            List<Run> second = groupOverlapping(image, box.getTop() + unit, box.getLeft(), box.getRight());
            if (second == null) {
                return null;
            }
            if (CollectionsKt.first(first).getColour() == CollectionsKt.first(second).getColour()) {
                return null;
            }
            return box;
        }
        // A box shorter than two squares is kept only when it touches the top or bottom image edge
        // and is at least 8 rows tall.
        if (!crop || length < 8 || anchor.size() < 3) {
            return null;
        }
        return box;
    }

    /**
     * Returns the first group in the row whose span, from its first run's start to its last run's
     * end, overlaps the open interval left..right, or null if there is none. Groups are recomputed
     * on every call, so each growth step rescans the whole row.
     */
    private final List<Run> groupOverlapping(RgbImage image, int row, int left, int right) {
        for (List<Run> group : groups(image, row)) {
            if (CollectionsKt.first(group).getStart() < right && CollectionsKt.last(group).getEnd() > left) {
                return group;
            }
        }
        return null;
    }

    /**
     * First collects runs, which are single-colour stretches at least 8 pixels wide with an
     * exclusive end. It then bundles adjacent runs into groups of four or three.
     */
    private final List<List<Run>> groups(RgbImage image, int row) {
        ArrayList<Run> runs = new ArrayList<>(8);
        int rowStart = image.getWidth() * row;
        int[] pixels = image.getPixels();
        int width = image.getWidth();
        for (int x = 0; x < width; x++) {
            int colour = chequerColour(pixels[rowStart + x]);
            if (colour >= 0) {
                int start = x;
                // Walking left recovers pixels passed over by the four-pixel skip, so a run's
                // start is exact even when the run was first hit in its middle.
                while (start > 0 && chequerColour(pixels[(rowStart + start) - 1]) == colour) {
                    start--;
                }
                // After the run's last pixel, the loop's own increment moves x past the run's end.
                while (x + 1 < width && chequerColour(pixels[rowStart + x + 1]) == colour) {
                    x++;
                }
                if ((x + 1) - start >= MIN_SQUARE) {
                    runs.add(new Run(colour, start, x + 1));
                }
            } else {
                // Together with the loop's increment this skips four pixels.
                x += 3;
            }
        }
        ArrayList<List<Run>> found = new ArrayList<>();
        boolean[] used = new boolean[runs.size()];
        // Groups of four are taken across the whole row first, and leftover runs may then form
        // groups of three. A run joins a group when it is unused, differs in colour from the run
        // before it, and has a width similar to the group's first run. Example: five alternating
        // runs of widths 20, 22, 19, 21, 20 give one four-group and leave the fifth run ungrouped.
        int[] sizes = {4, 3};
        for (int size : sizes) {
            int index = 0;
            while (index < runs.size()) {
                if (!used[index]) {
                    int count = 1;
                    while (index + count < runs.size() && !used[index + count] && count < size && runs.get(index + count).getColour() != runs.get((index + count) - 1).getColour() && similarWidth(runs.get(index).getEnd() - runs.get(index).getStart(), runs.get(index + count).getEnd() - runs.get(index + count).getStart())) {
                        count++;
                    }
                    if (count == size) {
                        List<Run> group = runs.subList(index, index + count);
                        Intrinsics.checkNotNullExpressionValue(group, "subList(...)");
                        found.add(CollectionsKt.toList(group));
                        int k = 0;
                        while (k < count) {
                            used[index + k] = true;
                            k++;
                        }
                        index += count;
                        continue;
                    }
                }
                index++;
            }
        }
        return found;
    }

    /**
     * True when an earlier box covers this row and overlaps the span, so find does not rebuild the
     * same chequer from every sampled row it crosses.
     */
    private final boolean inside(List<Box> boxes, int row, int left, int right) {
        for (Box box : boxes) {
            if (row >= box.getTop() && row < box.getBottom() && left < box.getRight() && right > box.getLeft()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the smaller width is at least half the larger: 10 and 20 pass, 10 and 21 fail.
     */
    private final boolean similarWidth(int first, int second) {
        int larger = Math.max(first, second);
        return Math.min(first, second) * 2 >= larger;
    }

    /**
     * With an even count the upper of the two middle values is chosen. Example: widths 24, 18, 22,
     * 20 sort to 18, 20, 22, 24, and index 2 gives 22.
     */
    private final int squareSize(List<Run> anchor) {
        ArrayList widths = new ArrayList(CollectionsKt.collectionSizeOrDefault(anchor, 10));
        for (Run run : anchor) {
            widths.add(Integer.valueOf(run.getEnd() - run.getStart()));
        }
        List sorted = CollectionsKt.sorted(widths);
        return ((Number) sorted.get(sorted.size() / 2)).intValue();
    }

    public final List<Region> find(RgbImage image) {
        Intrinsics.checkNotNullParameter(image, "image");
        ArrayList<Box> boxes = new ArrayList<>();
        // About 200 rows are sampled. Example: a 1000-row image checks every fifth row, and images
        // under 400 rows check every row.
        int step = Math.max(1, image.getHeight() / 200);
        for (int row = 0; row < image.getHeight(); row += step) {
            for (List<Run> group : groups(image, row)) {
                // Only the seed row is checked against earlier boxes, so a box grown from a new
                // seed may still overlap an earlier one.
                if (!inside(boxes, row, CollectionsKt.first(group).getStart(), CollectionsKt.last(group).getEnd())) {
                    Box box = chequerFrom(image, row, group);
                    if (box != null) {
                        boxes.add(box);
                    }
                }
            }
        }
        ArrayList regions = new ArrayList(CollectionsKt.collectionSizeOrDefault(boxes, 10));
        for (Box box : boxes) {
            regions.add(new Region(box.getLeft(), box.getTop(), box.getRight(), box.getBottom(), RegionKind.FACE, 1.0f, 1.0f));
        }
        return CollectionsKt.sortedWith(regions, ComparisonsKt.compareBy(RegionTopKey.INSTANCE, RegionLeftKey.INSTANCE));
    }

    /**
     * Colour is 0 or 1 as returned by chequerColour; start is inclusive and end exclusive.
     */
    public static final class Run {
        private final int colour;
        private final int end;
        private final int start;

        public Run(int colour, int start, int end) {
            this.colour = colour;
            this.start = start;
            this.end = end;
        }

        public final int getColour() {
            return this.colour;
        }

        public final int getEnd() {
            return this.end;
        }

        public final int getStart() {
            return this.start;
        }
    }

    /**
     * Top and left are inclusive, bottom and right exclusive; chequerFrom widens and extends the
     * box in place.
     */
    public static final class Box {
        private int bottom;
        private int left;
        private int right;
        private int top;

        public Box(int top, int bottom, int left, int right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        public final int getBottom() {
            return this.bottom;
        }

        public final int getLeft() {
            return this.left;
        }

        public final int getRight() {
            return this.right;
        }

        public final int getTop() {
            return this.top;
        }

        public final void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public final void setLeft(int left) {
            this.left = left;
        }

        public final void setRight(int right) {
            this.right = right;
        }

        public final void setTop(int top) {
            this.top = top;
        }
    }
}
