package com.lge.jansky.connmngr.iface;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a short connection-manager call: the progress step reached and the error code. A
 * finished call is progress 1 with error 0, the same pair the progress callbacks report.
 */
public class ConnMngrResult implements Parcelable {
    private int mProgress;
    private int mError;

    public ConnMngrResult(int progress, int error) {
        mProgress = progress;
        mError = error;
    }

    public static ConnMngrResult getSuccessfulResult() {
        return new ConnMngrResult(1, 0);
    }

    public boolean isSuccessful() {
        return mProgress == 1 && mError == 0;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getError() {
        return mError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProgress);
        dest.writeInt(mError);
    }

    public static final Parcelable.Creator<ConnMngrResult> CREATOR = new Parcelable.Creator<ConnMngrResult>() {
        @Override
        public ConnMngrResult createFromParcel(Parcel in) {
            return new ConnMngrResult(in.readInt(), in.readInt());
        }

        @Override
        public ConnMngrResult[] newArray(int size) {
            return new ConnMngrResult[size];
        }
    };
}
