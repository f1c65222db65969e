/*
 * Immutable pairing of a result code and an optional Intent that can be sent through a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, and toString
 * prints the two standard codes by name.
 */
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

/**
 * Static value of the final/complete state of a result.
 */
public final class ActivityResult implements Parcelable {

    public static final Parcelable.Creator<ActivityResult> CREATOR =
            new ParcelCreator(1);
    /** The result code. Typically {@link android.app.Activity#RESULT_OK} or
     * {@link android.app.Activity#RESULT_CANCELED}. */
    public final int resultCode;
    /** The returned data, if provided. */
    public final Intent data;

    public ActivityResult(Intent data, int resultCode) {
        this.resultCode = resultCode;
        this.data = data;
    }


    public ActivityResult(Parcel in) {
        resultCode = in.readInt();
        // A leading int says whether an Intent follows: 0 gives null and nothing more is read,
        // while any other value makes Intent.CREATOR read the Intent from the bytes that follow.
        data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // Writes the presence flag that the Parcel constructor checks before reading an Intent, so
        // resultCode, flag and Intent must keep this order.
        dest.writeInt(this.data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        return "ActivityResult{"
                + "resultCode=" + resultCodeToString(resultCode)
                + ", data=" + data
                + '}';
    }

    private static String resultCodeToString(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case Activity.RESULT_OK:
                return "RESULT_OK";
            default:
                // Any code other than the two named ones prints as its number, e.g. 5 prints as
                // "5".
                return String.valueOf(resultCode);
        }
    }
}
