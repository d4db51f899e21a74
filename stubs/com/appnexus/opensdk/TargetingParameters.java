// Stand-in for the AppNexus SDK (com.appnexus.opensdk), which cannot be had here: only the members
// the Verve AppNexus mediation adapter calls.
package com.appnexus.opensdk;

public class TargetingParameters {
}
