// agengine.js and agtab.js, each loaded into node:vm contexts with a minimal fake window.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const asset = name => fs.readFileSync(path.join(__dirname, '../../main/assets', name), 'utf8');
const settle = () => new Promise(r => setTimeout(r, 20));

function site() {
  const posted = [], listeners = [];
  const AGHost = { postMessage: m => posted.push(JSON.parse(m)), addEventListener: (type, f) => listeners.push(f) };
  const ctx = vm.createContext({ AGHost });
  ctx.window = ctx;
  vm.runInContext(asset('agengine.js'), ctx);
  vm.runInContext(asset('agengine.js'), ctx);
  return { ctx, posted, listeners, reply: r => listeners.forEach(f => f({ data: JSON.stringify(r) })) };
}

test('AGEngine.call posts {id, op, data} and settles on the reply with the same id', async () => {
  const s = site();
  assert.strictEqual(s.listeners.length, 1);
  const first = s.ctx.AGEngine.call('tabsQuery', { url: '*' });
  const second = s.ctx.AGEngine.call('fly');
  assert.deepStrictEqual(s.posted[0], { id: 1, op: 'tabsQuery', data: { url: '*' } });
  s.reply({ id: 9, ok: true, result: 'unknown id' });
  s.reply({ id: 2, ok: false, error: 'The Fernhill app cannot do "fly" yet.' });
  s.reply({ id: 1, ok: true, result: [{ id: 100 }] });
  assert.strictEqual(JSON.stringify(await first), '[{"id":100}]');
  await assert.rejects(second, { message: 'The Fernhill app cannot do "fly" yet.' });
});

// A window running `code`; child windows answer their parent through postMessage.
function win(name, code, parent) {
  const listeners = [];
  const w = vm.createContext({ name, setTimeout, clearTimeout, URL, location: { href: 'https://www.tiktok.com/' } });
  Object.assign(w, { window: w, frames: [], parent: parent || w, top: parent ? parent.top : w });
  w.addEventListener = (type, f) => listeners.push(f);
  w.postMessage = data => {
    const source = parent && data.agAnswer === undefined ? parent : w.frames[0];
    setTimeout(() => listeners.forEach(f => f({ data: JSON.parse(JSON.stringify(data)), source })), 0);
  };
  if (parent) parent.frames.push(w);
  if (code) vm.runInContext(code, w);
  return w;
}
const run = (w, rid, frames, src, args) => vm.runInContext(
  `window.__agX.run(${JSON.stringify(rid)}, ${JSON.stringify(frames)}, ${JSON.stringify(src)}, ${JSON.stringify(args)})`, w);
const result = (w, rid) => JSON.parse(JSON.stringify(w.__agX.res[rid]));

test('__agX.run keeps a value, an awaited promise or the error under its request id', async () => {
  const top = win('top', asset('agtab.js'));
  run(top, 'r1', { all: false }, 'function(a, b){ return a + b }', [1, 2]);
  run(top, 'r2', { all: false }, 'function(){ return new Promise(r => setTimeout(() => r("later"), 5)) }', []);
  run(top, 'r3', { all: false }, 'function(){ throw new Error("bad") }', []);
  await settle();
  assert.deepStrictEqual(result(top, 'r1'), { done: true, out: [{ frameId: 0, result: 3 }] });
  assert.deepStrictEqual(result(top, 'r2'), { done: true, out: [{ frameId: 0, result: 'later' }] });
  assert.deepStrictEqual(result(top, 'r3'), { done: true, error: 'bad' });
});

test('frames.all collects the child frames, frames.ids picks them, and a frame without agent is waited for', async () => {
  const top = win('top', asset('agtab.js'));
  win('child', asset('agtab.js'), top);
  run(top, 'r1', { all: true }, 'function(){ return window.name }', []);
  run(top, 'r2', { all: false, ids: [1] }, 'function(){ return window.name }', []);
  await settle();
  assert.deepStrictEqual(result(top, 'r1').out, [{ frameId: 0, result: 'top' }, { frameId: 1, result: 'child' }]);
  assert.deepStrictEqual(result(top, 'r2').out, [{ frameId: 1, result: 'child' }]);
  const lone = win('lone', asset('agtab.js'));
  win('bare', null, lone);
  run(lone, 'r1', { all: true }, 'function(){ return window.name }', []);
  await settle();
  assert.strictEqual(lone.__agX.res.r1, undefined);
  await new Promise(r => setTimeout(r, 1600));
  assert.deepStrictEqual(result(lone, 'r1').out, [{ frameId: 0, result: 'lone' }]);
});

test("AgHost's cut leaves the agent alone, and the popup handler keeps window.open in the tab", async () => {
  const js = asset('agtab.js'), marker = '(function(){\n  if (window.__agPopups)';
  assert.strictEqual(js.split(marker).length, 2);
  const agentOnly = js.substring(0, js.indexOf(marker));
  const bare = win('bare');
  // As AgHost's exec injects it.
  vm.runInContext('(function(){if(!window.__agX){' + agentOnly + '}window.__agX.run("r1",{"all":false},'
    + JSON.stringify('function(){ return 1 }') + ',[]);return 1})()', bare);
  await settle();
  assert.deepStrictEqual(result(bare, 'r1'), { done: true, out: [{ frameId: 0, result: 1 }] });
  assert.strictEqual(bare.__agPopups, undefined);
  const tab = win('tab', js);
  vm.runInContext('window.open("/@fernhill")', tab);
  assert.strictEqual(tab.location.href, 'https://www.tiktok.com/@fernhill');
});
