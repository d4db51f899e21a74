// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// Valvonex custom events call. Ads never fill.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
}
