package com.bridatra.socialapi;

import android.content.Context;

import com.bridatra.socialapi.stream.twitter.ConnectionStatusListener;

import co.tophe.HttpMimeException;
import co.tophe.log.LoggerTagged;

/**
 * What the social layer reads of its host app: context, logger, accounts, settings. The app calls
 * {@link #init(Context, SocialApi.SocialProvider, ConnectionStatusListener)} once at start, which also
 * sets {@link SocialApi#instance}, then hands the optional parts with the setters.
 */
public final class TouitContext {

	/**
	 * Gives the color the user chose for a friend or an account.
	 */
	public interface UserColorSource {
		int getFriendColor(Class<? extends Account> network, String username);
	}

	/**
	 * Keeps the streaming service running and tells monitors about its state.
	 */
	public interface StreamManager {
		interface StreamServiceMonitor {
			void onStreamServiceConnecting(TouitStreamService service);
			void onStreamServiceConnected(TouitStreamService service);
			void onStreamServiceDisconnected(TouitStreamService service);
		}

		boolean registerStreamServiceMonitor(StreamServiceMonitor monitor);
		boolean unregisterStreamServiceMonitor(StreamServiceMonitor monitor);
	}

	/**
	 * Stores a loaded list under a name so it can be opened again (saved searches).
	 */
	public interface ListStorage {
		void storeList(TouitListThreaded list, String name);
	}

	private static final LoggerTagged logger = new BasicLoggerTagged("PlumeSocial");

	private static ListStorage listStorage;
	private static Class<?> serviceClass;

	private TouitContext() {
	}

	public static void init(Context context, SocialApi.SocialProvider provider, ConnectionStatusListener streamCallback) {
		SocialApi.instance = new SocialApi(context.getApplicationContext() != null ? context.getApplicationContext() : context, provider, streamCallback);
	}

	public static Context getContext() {
		return SocialApi.getContext();
	}

	public static LoggerTagged getLogger() {
		return logger;
	}

	/**
	 * @return the color of the "RRGGBB" string, or transparent if it can't be read
	 */
	public static int getColor(String colorString) {
		return SocialApi.parseHexColor(colorString);
	}

	public static String generateTimeFromNow(boolean absolute, long timeStamp) {
		return SocialApi.formatTouitTime(absolute, timeStamp);
	}

	public static String generateTimeFull(long timeStamp) {
		Context context = getContext();
		if (timeStamp == 0 || context == null)
			return "";
		return android.text.format.DateUtils.formatDateTime(context, timeStamp,
				android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
	}

	/**
	 * @return the connection settings of the host app ({@link SocialApi#appSettings}), or null
	 */
	public static ConnectionSettings getConnSettings() {
		if (SocialApi.instance == null || SocialApi.instance.appSettings == null)
			return null;
		final AppSettings appSettings = SocialApi.instance.appSettings;
		return new ConnectionSettings() {
			@Override
			public boolean useAutoExpand() {
				return appSettings.isAutoExpandEnabled();
			}

			@Override
			public void handleHttpMimeException(HttpMimeException error) {
				appSettings.onHttpMimeError(error);
			}
		};
	}

	public static ListStorage getListStorage() {
		return listStorage;
	}

	public static void setListStorage(ListStorage storage) {
		listStorage = storage;
	}

	public static SocialApi.TouitFilter getMutes() {
		return SocialApi.getFilterHelper();
	}

	public static Class<?> getServiceClass() {
		return serviceClass;
	}

	public static void setServiceClass(Class<?> service) {
		serviceClass = service;
	}

	public static String getUserLanguage() {
		return SocialApi.getAccountName();
	}
}
