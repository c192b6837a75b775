// The bundled Cordova suite has no JavaScript plugins: CommunicationPlugin is called through exec().
cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [];
  module.exports.metadata = {};
});
