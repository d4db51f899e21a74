package com.garrotor.advert;

/**
 * The ad server an {@link AdView} requests its ads from. The default one follows the SDK setting
 * ({@link VerveAdSDK#setAdServerUrl(String)}).
 */
public class VerveAdApi {

	private final String adServerUrl;

	/**
	 * The ad server set in the SDK settings.
	 */
	public VerveAdApi() {
		this(null);
	}

	/**
	 * @param adServerUrl the url of the ad server, null for the one set in the SDK settings
	 */
	public VerveAdApi(String adServerUrl) {
		this.adServerUrl = adServerUrl;
	}

	public String getAdServerUrl() {
		// Read on every call, so a later VerveAdSDK.setAdServerUrl still applies to an instance
		// built with null.
		return adServerUrl != null ? adServerUrl : VerveAdSDK.instance().getAdServerUrl();
	}
}
