// The site's bridge client, added at document start to every site document beside the AGHost
// object. AGEngine.call(op, data) posts {id, op, data} to the app and returns a promise that
// settles on the app's {id, ok, result|error} reply with the same id.
(function () {
  if (window.AGEngine) return;
  var nextId = 0, pending = {};

  AGHost.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    // Replies with an unknown id are ignored.
    var p = reply && pending[reply.id];
    if (!p) return;
    delete pending[reply.id];
    if (reply.ok) p.resolve(reply.result); else p.reject(new Error(reply.error));
  });

  window.AGEngine = {
    call: function (op, data) {
      return new Promise(function (resolve, reject) {
        var id = ++nextId;
        pending[id] = { resolve: resolve, reject: reject };
        AGHost.postMessage(JSON.stringify({ id: id, op: op, data: data }));
      });
    }
  };
})();
