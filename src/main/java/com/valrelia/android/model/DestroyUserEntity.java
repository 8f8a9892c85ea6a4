/*
 * Holds a response made of a numeric code, a message, a request id, a data string and a voucher
 * number, and can move it between Android components as a Parcelable. CREATOR rebuilds an instance
 * through the protected Parcel constructor. That constructor reads the fields in exactly the order
 * writeToParcel writes them. Only code, message and voucher number have getters; request id and
 * data leave the object only through the parcel and toString.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DestroyUserEntity implements Parcelable {

		private int code;
		private String message;
		private String request_id;
		private String data;
		private String voucher_no;

		public DestroyUserEntity(int code, String message, String request_id, String data, String voucher_no) {
			this.code = code;
			this.message = message;
			this.request_id = request_id;
			this.data = data;
			this.voucher_no = voucher_no;
		}

		/**
		 * Leaves request_id, data and voucher_no null, so getVoucher_no returns null for objects
		 * built this way.
		 */
		public DestroyUserEntity(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
		public String getVoucher_no() {
			return voucher_no;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// The write order must match the read order in the Parcel constructor: the int first,
			// then the four strings in this sequence. Changing one side alone would shift every
			// later field.
			parcel.writeInt(this.code);
			parcel.writeString(this.message);
			parcel.writeString(this.request_id);
			parcel.writeString(this.data);
			parcel.writeString(this.voucher_no);
		}

		protected DestroyUserEntity(Parcel in) {
			this.code = in.readInt();
			this.message = in.readString();
			this.request_id = in.readString();
			this.data = in.readString();
			this.voucher_no = in.readString();
		}

		public static final Parcelable.Creator<DestroyUserEntity> CREATOR = new Parcelable.Creator<DestroyUserEntity>() {
			@Override
			public DestroyUserEntity createFromParcel(Parcel source) {
				return new DestroyUserEntity(source);
			}

			@Override
			public DestroyUserEntity[] newArray(int size) {
				return new DestroyUserEntity[size];
			}
		};

		@Override
		public String toString() {
			return "DestroyUserEntity{" +
					"code=" + code +
					", message='" + message + '\'' +
					", request_id='" + request_id + '\'' +
					", data='" + data + '\'' +
					", voucher_no='" + voucher_no + '\'' +
					'}';
		}
	}
