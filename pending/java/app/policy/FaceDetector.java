/*
 * Contract for a detector that finds faces in a bitmap, returns them as an untyped list, and
 * reports a name.
 */
package app.policy;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface FaceDetector {
    public ArrayList faces(Bitmap bitmap);

    public String getName();
}
