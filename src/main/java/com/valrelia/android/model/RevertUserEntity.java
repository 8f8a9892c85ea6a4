/*
 * Holds a response made of a code, a message, a request id, a data string and a success flag, and
 * can move it between Android components as a Parcelable. writeToParcel and the protected Parcel
 * constructor must list the fields in the same order, and CREATOR uses that constructor to rebuild
 * instances. Callers can read only isSuccess and getMessage; the other fields appear only in the
 * parcel and in toString.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RevertUserEntity implements Parcelable {

		private int code;
		private String message;
		private String request_id;
		private String data;
		private boolean success;

		/**
		 * Leaves the defaults: code 0, all strings null and success false.
		 */
		public RevertUserEntity() {
		}

		public RevertUserEntity(int code, String message, String request_id, String data, boolean success) {
			this.code = code;
			this.message = message;
			this.request_id = request_id;
			this.data = data;
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(this.code);
			parcel.writeString(this.message);
			parcel.writeString(this.request_id);
			parcel.writeString(this.data);
			// The boolean travels as a byte, 1 or 0, and the reader treats any nonzero byte as
			// true.
			parcel.writeByte(this.success ? (byte) 1 : (byte) 0);
		}

		protected RevertUserEntity(Parcel in) {
			this.code = in.readInt();
			this.message = in.readString();
			this.request_id = in.readString();
			this.data = in.readString();
			this.success = in.readByte() != 0;
		}

		public static final Creator<RevertUserEntity> CREATOR = new Creator<RevertUserEntity>() {
			@Override
			public RevertUserEntity createFromParcel(Parcel source) {
				return new RevertUserEntity(source);
			}

			@Override
			public RevertUserEntity[] newArray(int size) {
				return new RevertUserEntity[size];
			}
		};

		@Override
		public String toString() {
			return "RevertUserEntity{" +
					"code=" + code +
					", message='" + message + '\'' +
					", request_id='" + request_id + '\'' +
					", data='" + data + '\'' +
					", success=" + success +
					'}';
		}
	}
