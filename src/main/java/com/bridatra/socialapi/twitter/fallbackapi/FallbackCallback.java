package com.bridatra.socialapi.twitter.fallbackapi;

public interface FallbackCallback {
  /**
   * Called with the status information received from the fallback server
   */
  void onTwitterStatusReceived(TwitterFallbackApi pFallbackWebservice, TwitterFallbackInformation mInfo);
  
  /**
   * Launch the fallback website
   * @param url   The url to launch
   */
  public void launchFallbackWebsite(String url);
  
}
