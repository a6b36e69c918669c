/*
 * Carries a job id and a details string through an Android Parcel. writeToParcel writes JobId then
 * Details, and the Parcel constructor reads them back in that same order. CREATOR and MyCreator
 * both build instances through that constructor.
 */
package co.velrezo.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import co.velrezo.cms_common.logcat.Log;

public class StatusChange implements Parcelable {

    private static final String TAG = "StatusChange";

    public String JobId;
    public String Details;

    public static final Parcelable.Creator<StatusChange> CREATOR = new Parcelable.Creator<StatusChange>() {

        @Override
        public StatusChange createFromParcel(Parcel source) {
            return new StatusChange(source);
        }

        @Override
        public StatusChange[] newArray(int size) {
            return new StatusChange[size];
        }
    };

    /**
     * A non-static inner class, so each MyCreator instance needs an enclosing StatusChange to be
     * created.
     */
    public class MyCreator implements Creator<StatusChange> {

        @Override
        public StatusChange createFromParcel(Parcel source) {
            return new StatusChange(source);
        }

        @Override
        public StatusChange[] newArray(int size) {
            return new StatusChange[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.v(TAG, "writeToParcel..." + flags);

        // The write order must match the read order in StatusChange(Parcel); swapping either side
        // would put each value in the other field.
        dest.writeString(JobId);
        dest.writeString(Details);

    }

    public StatusChange(Parcel source) {
        Log.v(TAG, "ParcelData(Parcel source): time to put back parcel data");
        // Reading data back

        JobId = source.readString();
        Details = source.readString();
    }

    /**
     * Leaves both fields null; writeString and readString carry null strings through a parcel
     * unchanged.
     */
    public StatusChange() {
    }
}
