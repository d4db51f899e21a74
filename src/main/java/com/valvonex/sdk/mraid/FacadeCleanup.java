/*
 * Detaches a facade while holding its lock: it unregisters the activity listener, then nulls the
 * contexts, WebView and renderer that the facade's null checks guard.
 */
package com.valvonex.sdk.mraid;

final class FacadeCleanup implements Runnable {
	
	final MraidFacade facade;
	
	FacadeCleanup(MraidFacade facade) {
		this.facade = facade;
	}

	@Override
	public void run() {
		synchronized(facade.lock) {
			// This must run before the field is nulled, because unregistering needs the same
			// listener instance that was registered.
			ListenerRegistry.unregister(facade.requestId, facade.activityListener);
			facade.activityListener = null;
			facade.context = null;
			facade.baseContext = null;
			facade.webView = null;
			facade.adRenderer = null;
		}
	}
	
}
