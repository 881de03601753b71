/*
 * marshall writes with no flags and recycles its own parcel. unmarshall rewinds to position zero
 * so reading starts at the first byte, and it leaves recycling the returned parcel to the caller.
 */
package com.zalvotix.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes and back into a Parcel that is ready to be read.
 */
class ParcelableUtil {
	static byte[] marshall(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	static Parcel unmarshall(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}
}
