// Injected shortly after the page asks for mraid.js: when the creative kept no mraid object, a
// limited one still lets it open links and close through the native bridge.
(function () {
  if (typeof window.mraid !== 'undefined' || typeof window.ValvonexMraidJsBridge === 'undefined') {
    return;
  }
  var bridge = window.ValvonexMraidJsBridge;
  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return 'default'; },
    getPlacementType: function () { return 'inline'; },
    isViewable: function () { return true; },
    addEventListener: function () {},
    removeEventListener: function () {},
    open: function (url) { bridge.openUrl(url); },
    close: function () { bridge.dismissAd(); },
    supports: function (feature) { return bridge.supports(feature); }
  };
})();
