/*
 * Implements a one-argument function in two ways, chosen by constructor. The byte-array form maps
 * an int position to the byte at offset plus that position, as an unsigned decimal string. The
 * label form turns a FaceRecord into a one-line bracketed summary. The summary shows size, shifted
 * top, score and optional flags and values; the label is used to ask FaceRules whether the box
 * is uncertain.
 */
package app.policy;

import android.graphics.Rect;

import app.work.impl.WorkUtils;

import faces.FaceRules;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.Serializable;
import java.util.Arrays;

public final class ReportFormatter extends Lambda implements Function1 {
    public final int index;
    public final Serializable source;
    public final int offset;

    public ReportFormatter(byte[] bytes, int offset) {
        super(1);
        this.index = 0;
        this.source = bytes;
        this.offset = offset;
    }

    public ReportFormatter(int offset, String label) {
        super(1);
        this.index = 1;
        this.offset = offset;
        this.source = label;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                int position = ((Number) obj).intValue();
                // Masking with 255 reads the byte as unsigned, so a stored -1 prints as "255". A
                // position outside the array throws ArrayIndexOutOfBoundsException.
                return String.valueOf(((byte[]) this.source)[this.offset + position] & 255);
            default:
                FaceRecord faceBox = (FaceRecord) obj;
                Intrinsics.checkNotNullParameter(faceBox, "f");
                int width = faceBox.right - faceBox.left;
                int height = faceBox.bottom - faceBox.top;
                // Only y is shifted by offset; width and height come from the box edges as they
                // are.
                int y = faceBox.top + this.offset;
                float score = faceBox.femaleScore;
                // String.format uses the default locale, so the decimal mark can be a comma on
                // some devices.
                String scoreText = String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(score)}, 1));
                String noFace = faceBox.faceless ? " no face" : "";
                // The man card tag appears only when the score is below 0.5.
                String manCard = faceBox.card && score < 0.5f ? " man card" : "";
                String label = (String) this.source;
                // Unsure means borderline for this label but not confirmed for it.
                String unsure = (FaceRules.matches(faceBox, label) && !FaceRules.coversImage(faceBox, label)) ? " unsure" : "";
                float cValue = faceBox.faceCheck;
                String body = "";
                // A negative cValue leaves the c field out.
                String checkText = cValue >= 0.0f ? " c".concat(String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(cValue)}, 1))) : "";
                float hValue = faceBox.headScore;
                // The f and h pair appears only when hValue is at least 0; fValue is printed
                // whatever its sign.
                String faceHeadText = hValue >= 0.0f ? WorkUtils.joinFour(" f", String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(faceBox.faceScore)}, 1)), " h", String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(hValue)}, 1))) : "";
                Rect rect = faceBox.body;
                // The built string is never null, so a box with a body rect always gets the body
                // segment, and no rect leaves it empty.
                if (rect != null && (body = " body " + rect.width() + "x" + rect.height() + " b"
                        + String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(faceBox.bodyWomanScore)}, 1))) == null) {
                    body = "";
                }
                // A 40x50 box with top 10, offset 5, score 0.8 and no optional parts yields
                // "[40x50 y15 s0.80]".
                return WorkUtils.appendTwoStrings(new StringBuilder("[").append(width).append("x").append(height).append(" y").append(y)
                        .append(" s").append(scoreText).append(noFace).append(manCard).append(unsure).append(checkText).append(faceHeadText), body, "]");
        }
    }
}
