/*
 * Parcelable bundle of an IntentSender, an optional fill-in Intent, and the flag mask and values
 * to apply to that Intent. The Parcel constructor reads the four fields in exactly the order
 * writeToParcel writes them, so changing one side requires the same change on the other.
 */
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

/**
 * Parcelable request to launch an {@link IntentSender}.
 */
public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR =
            new ParcelCreator(2);

    /**
     * The IntentSender to launch.
     */
    public final IntentSender intentSender;

    /**
     * Intent to fill in when launching.
     */
    public final Intent fillInIntent;

    /**
     * Flag mask for the fill-in intent.
     */
    public final int flagsMask;

    /**
     * Flag values for the fill-in intent.
     */
    public final int flagsValues;

    public IntentSenderRequest(Parcel in) {
        // Each object is read with its own class's loader, matching writeParcelable below. That
        // call also records a null marker, so a null fillInIntent reads back as null.
        intentSender = in.readParcelable(IntentSender.class.getClassLoader());
        fillInIntent = in.readParcelable(Intent.class.getClassLoader());
        flagsMask = in.readInt();
        flagsValues = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(intentSender, i);
        parcel.writeParcelable(fillInIntent, i);
        // The two ints follow the objects, mask first and then values, matching the constructor's
        // reads.
        parcel.writeInt(flagsMask);
        parcel.writeInt(flagsValues);
    }
}
