// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// Valvonex custom events call. Ads never fill.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
