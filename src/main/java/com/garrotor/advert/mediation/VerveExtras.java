package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

/**
 * What the app hands the Verve adapters of MoPub mediation (as the "Verve Ad Network" local
 * extra): the partner keyword to use when the mediation setup gives none, the content category and
 * the ad request.
 */
public class VerveExtras {

	private String partnerKeyword;
	private Category category;
	private AdRequest adRequest = new AdRequest();

	public String getPartnerKeyword() {
		return partnerKeyword;
	}

	public void setPartnerKeyword(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setAdRequest(AdRequest adRequest) {
		// The request is never null, so getAdRequest can always set the category.
		this.adRequest = adRequest != null ? adRequest : new AdRequest();
	}

	/**
	 * @return the ad request, with the category of these extras
	 */
	public AdRequest getAdRequest() {
		// A non-null category overwrites the request's own on every get. A null category leaves it
		// as it is.
		if (category != null) {
			adRequest.setCategory(category);
		}
		return adRequest;
	}
}
