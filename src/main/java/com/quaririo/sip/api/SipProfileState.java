package com.quaririo.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration state of one account, as the service reports it over ISipService.
 */
public class SipProfileState implements Parcelable {
    private final int accountId;
    private final String displayName;
    private final int statusCode;
    private final String statusText;
    private final int expires;

    public SipProfileState(int accountId, String displayName, int statusCode, String statusText, int expires) {
        this.accountId = accountId;
        this.displayName = displayName;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.expires = expires;
    }

    private SipProfileState(Parcel in) {
        accountId = in.readInt();
        displayName = in.readString();
        statusCode = in.readInt();
        statusText = in.readString();
        expires = in.readInt();
    }

    /**
     * Calls can go out only while the registrar holds a live registration: the last REGISTER
     * got 200 and it has not expired or been withdrawn.
     */
    public boolean isValidForCall() {
        return statusCode == 200 && expires > 0;
    }

    public CharSequence getDisplayName() {
        return displayName != null ? displayName : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeString(displayName);
        dest.writeInt(statusCode);
        dest.writeString(statusText);
        dest.writeInt(expires);
    }

    public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
        public SipProfileState createFromParcel(Parcel in) {
            return new SipProfileState(in);
        }

        public SipProfileState[] newArray(int size) {
            return new SipProfileState[size];
        }
    };
}
