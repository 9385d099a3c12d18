// The TikTok tab agent, added at document start to every frame of the TikTok origins. The app's
// exec calls window.__agX.run(rid, frames, src, args): src is a function's source and args its
// JSON arguments. It runs in the top document (frame 0) and, with frames.all, in every child frame
// (window.frames, numbered from 1), or only in the frames listed in frames.ids, and leaves
// res[rid] = {done, out: [{frameId, result}]} or {done, error} for the app to read and delete.
// AgHost cuts this file where the popup handler starts, to inject the agent alone.
(function () {
  if (window.__agX) return;
  var seq = 0, waiting = {};

  // Calls the function with the args, awaiting a returned promise; answers {result} or {error}.
  function settle(src, args, answer) {
    new Promise(function (ok) { ok((0, eval)('(' + src + ')').apply(null, args)); }).then(
      function (r) { answer({ result: r === undefined ? null : r }); },
      function (e) { answer({ error: String(e && e.message || e) }); });
  }

  // A parent's agent asks this frame to run a call; a child frame answers one of ours.
  window.addEventListener('message', function (e) {
    var m = e.data;
    if (!m || typeof m !== 'object') return;
    if (m.agCall && e.source === window.parent && window.parent !== window)
      settle(m.src, m.args, function (a) { a.agAnswer = m.agCall; e.source.postMessage(a, '*'); });
    else if (m.agAnswer && waiting[m.agAnswer] && e.source === waiting[m.agAnswer].frame)
      waiting[m.agAnswer].answer(m);
  });

  window.__agX = {
    res: {},
    run: function (rid, frames, src, args) {
      var res = this.res, out = [], error = null, done = false, left = 0, timer;
      var ids = frames && frames.ids, all = frames && frames.all;
      function finish() {
        if (done) return;
        done = true; clearTimeout(timer);
        out.sort(function (a, b) { return a.frameId - b.frameId; });
        res[rid] = error !== null ? { done: true, error: error } : { done: true, out: out };
      }
      function answer(frameId, a) {
        if (done) return;
        if ('error' in a) { if (error === null) error = a.error; }
        else out.push({ frameId: frameId, result: a.result });
        if (--left === 0) finish();
      }
      var targets = [];
      for (var n = 0; n <= window.frames.length; n++)
        if (ids ? ids.indexOf(n) >= 0 : n === 0 || all) targets.push(n);
      left = targets.length;
      if (!left) return finish();
      // A frame that has no agent never answers: the call is done with the answers that came.
      timer = setTimeout(finish, 1500);
      targets.forEach(function (n) {
        if (n === 0) return settle(src, args, function (a) { answer(0, a); });
        var key = rid + ':' + n + ':' + (++seq), frame = window.frames[n - 1];
        waiting[key] = { frame: frame, answer: function (a) { delete waiting[key]; answer(n, a); } };
        frame.postMessage({ agCall: key, src: src, args: args }, '*');
      });
    }
  };
})();
(function(){
  if (window.__agPopups) return;
  window.__agPopups = true;
  // The tab WebViews allow no second window: window.open loads its URL in this tab instead.
  window.open = function (url) {
    if (url) window.top.location.href = new URL(url, location.href).href;
    return window.top;
  };
})();
