/*
 * Carries one login answer between the API, the tasks and the activities. CalravikAuthApi.auth
 * fills it from the server, and mergeMyUserinfoCacheWithUser fills it from a cached
 * UserParcelable. As a Parcelable it can travel in a Bundle, which is how WelcomeActivity reads it
 * under "auth". All fields are public strings, and the expiries are kept as text.
 */
package com.valrelia.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelia.android.model.UserParcelable;

/**
 * Account answered by a login: uid, nickname, avatars, token and its expiry (epoch ms as text).
 */
public class ValreLiaAuth implements Parcelable {

    public String mMid;
    public String mUName;
    public String mAvatar;
    public String mBig_Avatar;
    public String third_accessKey;
    public String mAccessKey;
    public String mExpires;
    public String mLongExpires;

    public ValreLiaAuth() {
    }

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them. Adding or moving a
     * field means changing both places in step.
     */
    protected ValreLiaAuth(Parcel in) {
        mMid = in.readString();
        mUName = in.readString();
        mAvatar = in.readString();
        mBig_Avatar = in.readString();
        third_accessKey = in.readString();
        mAccessKey = in.readString();
        mExpires = in.readString();
        mLongExpires = in.readString();
    }

    /** Auth built from a cached user, for the offline login. */
    public static ValreLiaAuth mergeMyUserinfoCacheWithUser(UserParcelable user) {
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.mMid = user.uid;
        auth.mUName = user.nickname;
        auth.mAvatar = user.avatar;
        auth.mBig_Avatar = user.s_avatar;
        auth.third_accessKey = user.third_accessKey;
        auth.mAccessKey = user.access_token;
        // String.valueOf gives decimal text, so an expire_in of 3600 becomes "3600". That is the
        // form TouristActivity parses back with Long.valueOf.
        auth.mExpires = String.valueOf(user.expire_in);
        auth.mLongExpires = String.valueOf(user.long_expire_in);
        return auth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mMid);
        parcel.writeString(mUName);
        parcel.writeString(mAvatar);
        parcel.writeString(mBig_Avatar);
        parcel.writeString(third_accessKey);
        parcel.writeString(mAccessKey);
        parcel.writeString(mExpires);
        parcel.writeString(mLongExpires);
    }

    public static final Creator<ValreLiaAuth> CREATOR = new Creator<ValreLiaAuth>() {
        @Override
        public ValreLiaAuth createFromParcel(Parcel source) {
            return new ValreLiaAuth(source);
        }

        @Override
        public ValreLiaAuth[] newArray(int size) {
            return new ValreLiaAuth[size];
        }
    };

    @Override
    public String toString() {
        // Prints only the uid, nickname and expiry; none of the token fields appear.
        return "ValreLiaAuth{mMid='" + mMid + "', mUName='" + mUName + "', mExpires='" + mExpires + "'}";
    }
}
