/*
 * Contract for a detector that finds faces in a bitmap, returns them as a list of FaceRecord, and
 * reports a name.
 */
package app.policy;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface FaceDetector {
    public ArrayList<FaceRecord> faces(Bitmap bitmap);

    public String getName();
}
