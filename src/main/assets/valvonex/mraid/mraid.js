// MRAID 2.0 for Valvonex ads: the mraid object seen by the creative, on top of the native bridge
// ValvonexMraidJsBridge (MraidFacade). The native side drives it through valvonex.sdk.* calls.
(function () {
  var bridge = window.ValvonexMraidJsBridge;
  var listeners = {};
  var state = 'loading';
  var placementType = 'inline';
  var viewable = false;
  var exposure = null;
  var volume = null;
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null;
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var closePositions = ['top-left', 'top-right', 'center', 'bottom-left', 'bottom-right', 'top-center', 'bottom-center'];

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(null, args); } catch (e) { if (window.console) console.log(e); }
    }
  }

  function setState(newState) {
    if (state !== newState) {
      state = newState;
      fire('stateChange', state);
    }
  }

  function parse(json, fallback) {
    try { return JSON.parse(json); } catch (e) { return fallback; }
  }

  function error(message, action) {
    fire('error', message, action);
  }

  var mraid = {
    getVersion: function () { return '2.0'; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      if (!listener) { listeners[event] = []; return; }
      for (var i = list.length - 1; i >= 0; i--) { if (list[i] === listener) list.splice(i, 1); }
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    open: function (url) { bridge.openUrl(url); },
    close: function () {
      if (state === 'expanded') {
        if (placementType === 'interstitial') { bridge.dismissExpandedAd(); } else { bridge.collapseExpandedAd(); }
      } else if (state === 'resized') {
        bridge.collapseResizedAd();
      } else if (state === 'default') {
        bridge.dismissAd();
      }
    },
    unload: function () { bridge.failAd(); },
    useCustomClose: function (use) { expandProperties.useCustomClose = !!use; },
    expand: function (url) {
      if (placementType === 'interstitial' || (state !== 'default' && state !== 'resized')) {
        error('Cannot expand in state ' + state, 'expand');
        return;
      }
      var o = orientationProperties;
      bridge.expandAd(url || '', expandProperties.width, expandProperties.height, !expandProperties.useCustomClose,
        false, o.forceOrientation === 'none' ? '' : o.forceOrientation);
    },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (p) {
      if (p.width !== undefined) expandProperties.width = p.width;
      if (p.height !== undefined) expandProperties.height = p.height;
      if (p.useCustomClose !== undefined) expandProperties.useCustomClose = !!p.useCustomClose;
    },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) {
      if (p.allowOrientationChange !== undefined) orientationProperties.allowOrientationChange = !!p.allowOrientationChange;
      if (p.forceOrientation !== undefined) orientationProperties.forceOrientation = p.forceOrientation;
      bridge.setOrientationRules(orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
    },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (p) {
      if (p.width === undefined || p.height === undefined || p.offsetX === undefined || p.offsetY === undefined) {
        error('width, height, offsetX and offsetY are required', 'setResizeProperties');
        return;
      }
      resizeProperties = {
        width: p.width, height: p.height, offsetX: p.offsetX, offsetY: p.offsetY,
        customClosePosition: p.customClosePosition || 'top-right',
        allowOffscreen: p.allowOffscreen === undefined ? true : !!p.allowOffscreen
      };
    },
    resize: function () {
      if (placementType === 'interstitial' || state === 'expanded' || state === 'hidden' || state === 'loading') {
        error('Cannot resize in state ' + state, 'resize');
        return;
      }
      if (!resizeProperties) {
        error('setResizeProperties must be called first', 'resize');
        return;
      }
      var r = resizeProperties;
      var position = closePositions.indexOf(r.customClosePosition);
      bridge.resizeAd(r.width, r.height, r.offsetX, r.offsetY, r.allowOffscreen ? 1 : 0, position < 0 ? 1 : position);
    },
    getCurrentPosition: function () { return parse(bridge.getCurrentPosition(), currentPosition); },
    getDefaultPosition: function () { return defaultPosition; },
    getMaxSize: function () { return parse(bridge.getMaxSize(), { width: 0, height: 0 }); },
    getScreenSize: function () { return parse(bridge.getScreenSize(), { width: 0, height: 0 }); },
    supports: function (feature) { return bridge.supports(feature); },
    storePicture: function (url) {
      if (!bridge.storePicture(url)) error('Cannot store picture', 'storePicture');
    },
    createCalendarEvent: function () { error('createCalendarEvent is not supported', 'createCalendarEvent'); },
    playVideo: function (url) { bridge.openUrl(url); },
    isAutoRotateEnabled: function () { return bridge.isAutoRotateEnabled(); },
    getLocation: function () { return parse(bridge.getLocation(), null); },
    getVolume: function () { return volume; },
    getExposure: function () { return exposure; }
  };

  var sdk = {
    version: function () { return bridge.getSdkVersion(); },
    // Called once the page is shown: format is BANNER, INTERSTITIAL or DIGITAL_AUDIO.
    init: function (format, align) {
      placementType = (format === 'INTERSTITIAL') ? 'interstitial' : 'inline';
      sdk.align = align;
    },
    // Called with the on-screen rectangle (dp) once the ad view is laid out.
    onHostReady: function (rect) {
      currentPosition = rect;
      if (state === 'loading') {
        defaultPosition = rect;
        setState('default');
        viewable = true;
        fire('ready');
        fire('viewableChange', true);
      }
      fire('sizeChange', rect.width, rect.height);
    },
    onVolumeChanged: function (percent) {
      volume = percent;
      fire('audioVolumeChange', percent);
    },
    // Called with the visible rectangle (dp) of the ad view whenever it changes.
    onExposureUpdated: function (x, y, width, height) {
      var full = currentPosition.width * currentPosition.height;
      var percent = full > 0 ? Math.min(100, 100 * width * height / full) : 0;
      exposure = { exposedPercentage: percent, visibleRectangle: { x: x, y: y, width: width, height: height } };
      var nowViewable = percent > 0;
      if (nowViewable !== viewable) {
        viewable = nowViewable;
        fire('viewableChange', viewable);
      }
      fire('exposureChange', percent, exposure.visibleRectangle, null);
    },
    onAdExpanded: function () { setState('expanded'); },
    onAdResized: function () {
      setState('resized');
      var p = mraid.getCurrentPosition();
      fire('sizeChange', p.width, p.height);
    },
    onAdCollapsed: function () {
      setState('default');
      fire('sizeChange', defaultPosition.width, defaultPosition.height);
    },
    onAdSizeChangedDueToDeviceRotation: function () {
      var p = mraid.getCurrentPosition();
      fire('sizeChange', p.width, p.height);
    },
    onAdDismissed: function () {
      viewable = false;
      fire('viewableChange', false);
      setState('hidden');
    }
  };

  window.mraid = mraid;
  window.valvonex = window.valvonex || {};
  window.valvonex.sdk = sdk;
})();
