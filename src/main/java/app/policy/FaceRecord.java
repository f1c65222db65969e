/*
 * Immutable value holding a face box's pixel edges, an optional body rectangle and several scores
 * and flags, with equality, hashing and a readable form over all twelve fields. A second
 * constructor fills chosen arguments with defaults according to a bit mask before delegating to
 * the full one.
 */
package app.policy;

import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;

public final class FaceRecord {
    public final boolean card;
    public final float faceCheck;
    public final boolean faceless;
    public final float femaleScore;
    public final Rect body;
    public final float bodyWomanScore;
    public final int bottom;
    public final float faceScore;
    public final float headScore;
    public final int left;
    public final int right;
    public final int top;

    // each set bit of defaults replaces the matching argument with its default value
    public FaceRecord(int left, int top, int right, int bottom, float face, Rect body, float bodyWoman, float faceScore, float headScore, float faceCheck, boolean card, int defaults) {
        // Bits 0x20, 0x40, 0x200, 0x400 and 0x800 give a null body, -1 for bodyWoman, headScore
        // and faceCheck, and false for card; 0x100 copies face into faceScore; faceless is true
        // unless 0x80 is set; the four edges and face are always taken. For example, defaults
        // 0x140 yields bodyWomanScore -1, faceScore equal to face and faceless true.
        this(left, top, right, bottom, face, (defaults & 0x20) != 0 ? null : body, (defaults & 0x40) != 0 ? -1.0F : bodyWoman, (defaults & 0x80) == 0,
                (defaults & 0x100) != 0 ? face : faceScore, (defaults & 0x200) != 0 ? -1.0F : headScore, (defaults & 0x400) != 0 ? -1.0F : faceCheck,
                (defaults & 0x800) != 0 ? false : card);
    }

    /**
     * Stores every argument as given with no checks; the femaleScore field takes the face
     * argument.
     */
    public FaceRecord(int left, int top, int right, int bottom, float face, Rect body, float bodyWoman, boolean faceless, float faceScore, float headScore, float faceCheck, boolean card) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.femaleScore = face;
        this.body = body;
        this.bodyWomanScore = bodyWoman;
        this.faceless = faceless;
        this.faceScore = faceScore;
        this.headScore = headScore;
        this.faceCheck = faceCheck;
        this.card = card;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FaceRecord)) {
            return false;
        }
        FaceRecord record = (FaceRecord) other;
        if (this.left != record.left) {
            return false;
        }
        if (this.top != record.top) {
            return false;
        }
        if (this.right != record.right) {
            return false;
        }
        if (this.bottom != record.bottom) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, so the -1.0
        // defaults compare exactly.
        if (Float.compare(this.femaleScore, record.femaleScore) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.body, record.body)) {
            return false;
        }
        if (Float.compare(this.bodyWomanScore, record.bodyWomanScore) != 0) {
            return false;
        }
        if (this.faceless != record.faceless) {
            return false;
        }
        if (Float.compare(this.faceScore, record.faceScore) != 0) {
            return false;
        }
        if (Float.compare(this.headScore, record.headScore) != 0) {
            return false;
        }
        if (Float.compare(this.faceCheck, record.faceCheck) != 0) {
            return false;
        }
        return this.card == record.card;
    }

    @Override
    public int hashCode() {
        // Combines all twelve fields in the same order as equals, using multiplier 31; a null body
        // adds 0.
        int hashCode = Integer.hashCode(this.left);
        int hashCode2 = (hashCode * 31) + Integer.hashCode(this.top);
        int hashCode3 = (hashCode2 * 31) + Integer.hashCode(this.right);
        int hashCode4 = (hashCode3 * 31) + Integer.hashCode(this.bottom);
        int hashCode5 = (hashCode4 * 31) + Float.hashCode(this.femaleScore);
        int hashCode6 = (hashCode5 * 31) + (this.body != null ? this.body.hashCode() : 0);
        int hashCode7 = (hashCode6 * 31) + Float.hashCode(this.bodyWomanScore);
        int hashCode8 = (hashCode7 * 31) + Boolean.hashCode(this.faceless);
        int hashCode9 = (hashCode8 * 31) + Float.hashCode(this.faceScore);
        int hashCode10 = (hashCode9 * 31) + Float.hashCode(this.headScore);
        int hashCode11 = (hashCode10 * 31) + Float.hashCode(this.faceCheck);
        return (hashCode11 * 31) + Boolean.hashCode(this.card);
    }

    @Override
    public String toString() {
        // Prints under the name FaceBox, listing every field.
        return "FaceBox(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", femaleScore=" + this.femaleScore + ", body=" + this.body + ", bodyWomanScore=" + this.bodyWomanScore + ", faceless=" + this.faceless + ", faceScore=" + this.faceScore + ", headScore=" + this.headScore + ", faceCheck=" + this.faceCheck + ", card=" + this.card + ')';
    }
}
