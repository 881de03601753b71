// The ad network's page library as the stand-in serves it: each call does nothing until the SDK
// routes it to the app.
window.AdvClientAPI = {
  click: function (params) {}, close: function (params) {}, open: function (url, params) {},
  track: function (event, params) {}, waitUntilLoaded: function () {}, bannerLoaded: function () {},
  setConfig: function (config) {}, setViewable: function (viewable) {}
};
