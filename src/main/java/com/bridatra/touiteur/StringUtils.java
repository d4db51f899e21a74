/*
 * Converts strings to upper or lower case using the locale from the app's resource configuration,
 * or the JVM default locale when resources, configuration or locale is null. A null string gives
 * null.
 */
package com.bridatra.touiteur;

import java.util.Locale;

public class StringUtils {
	public static String stringToUppercase(String str){
		if(str == null)
			return null;
		// The locale matters because case mapping is locale-sensitive; Turkish, for example, maps
		// dotted and dotless i differently.
		if(Touiteur.appContext.getResources()!= null && Touiteur.appContext.getResources().getConfiguration() != null && 
				Touiteur.appContext.getResources().getConfiguration().locale != null){
			return str.toUpperCase(Touiteur.appContext.getResources().getConfiguration().locale);
		} else {
			return str.toUpperCase(Locale.getDefault());
		}
	}

	public static String stringToLowercase(String str){
		if(str == null)
			return null;
		if(Touiteur.appContext.getResources()!= null && Touiteur.appContext.getResources().getConfiguration() != null && 
				Touiteur.appContext.getResources().getConfiguration().locale != null){
			return str.toLowerCase(Touiteur.appContext.getResources().getConfiguration().locale);
		} else {
			return str.toLowerCase(Locale.getDefault());
		}
	}
}
