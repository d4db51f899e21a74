package com.garrotor.advert.mediation;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

/**
 * What the app hands the Verve adapters of Google mediation (as the "Verve Ad Network" extra):
 * the partner keyword to use when the mediation setup gives none, and the ad request.
 */
public class DFPExtras implements Parcelable {

	public static final Parcelable.Creator<DFPExtras> CREATOR = new Parcelable.Creator<DFPExtras>() {
		@Override
		public DFPExtras createFromParcel(Parcel parcel) {
			return new DFPExtras(parcel);
		}

		@Override
		public DFPExtras[] newArray(int size) {
			return new DFPExtras[size];
		}
	};

	private String partnerKeyword;
	private AdRequest adRequest;

	/**
	 * A new instance always carries a request, so setCategory works. An unparcelled or set value
	 * may be null.
	 */
	public DFPExtras() {
		adRequest = new AdRequest();
	}

	private DFPExtras(Parcel parcel) {
		partnerKeyword = parcel.readString();
		// The AdRequest class loader is needed to unparcel it. The read order must match
		// writeToParcel: string, then parcelable.
		adRequest = parcel.readParcelable(AdRequest.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(partnerKeyword);
		parcel.writeParcelable(adRequest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getPartnerKeyword() {
		return partnerKeyword;
	}

	public void setPartnerKeyword(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
	}

	public AdRequest getAdRequest() {
		return adRequest;
	}

	public void setAdRequest(AdRequest adRequest) {
		this.adRequest = adRequest;
	}

	public void setCategory(Category category) {
		// Needs a non-null ad request.
		adRequest.setCategory(category);
	}
}
