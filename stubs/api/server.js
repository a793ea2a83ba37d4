// Stand-in for the bike-sharing REST API the app talks to (the real server is not available here).
// Node's standard library only. All state lives in memory, seeded from stubs/api/data.json or from
// the JSON file named as the first argument:  node stubs/api/server.js [datafile]
// Port 8765, user bikeshare, password bikeshare-pass (as in config.xml). Every /api/ route needs
// Basic auth; /payment and /images/ do not (a browser opens them). Scalars in replies are strings,
// except "count", which is a number; a logical failure is HTTP 200 with count 0.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = 8765;
const USER = 'bikeshare';
const PASSWORD = 'bikeshare-pass';
const data = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'data.json'), 'utf8'));
const PLACEHOLDER = fs.readFileSync(path.join(__dirname, 'images', 'logo.png'));

const AVAILABLE = ['2', '4', '5', '6'];   // bike statuses that can be reserved or rented
const RESERVATION_MINUTES = 15;
const MIN_BALANCE = 100;                   // cents needed to start a rental
const NEAR = 100;                          // metres

// ---- state -----------------------------------------------------------------------------------
const str = (v) => (v === undefined || v === null ? '' : String(v));
const s = (v) => str(v).trim();
const stations = (data.stations || []).map((x) => ({ ...x, station_id: s(x.station_id), points: x.points || [] }));
const bikes = (data.bikes || []).map((x) => ({ ...x, bicycle_id: s(x.bicycle_id) }));
const coupons = data.coupons || [];
const bikers = (data.bikers || []).map((x) => ({
  mobile_verified: '0', payment_verified: '0', avatar: 'avatar.png', disabled: '0', ...x,
  id: s(x.id), balance: parseInt(x.balance, 10) || 0, usedCoupons: [], smsCode: null, uploads: 0,
}));
// Optional in the data file, in the shape the API returns them (times "YYYY-MM-DD HH:MM:SS").
const reservations = (data.reservations || []).map((x) => ({ ...x, id: s(x.id) }));
const rentals = (data.rentals || []).map((x) => ({ end_time: '', end_station: '', cost: '', ...x, id: s(x.id) }));
const avatars = new Map();                 // image name -> JPEG bytes

const nextId = (list, key) => String(list.reduce((m, x) => Math.max(m, parseInt(x[key], 10) || 0), 0) + 1);
const pad = (n) => String(n).padStart(2, '0');
const fmt = (ms) => {
  const d = new Date(ms);
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
    `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
};
const parseTime = (t) => new Date(str(t).replace(' ', 'T')).getTime();
const decode = (t) => { try { return decodeURIComponent(t); } catch { return ''; } };

// ---- helpers ---------------------------------------------------------------------------------
const findBiker = (id) => bikers.find((b) => b.id === s(id));
const findBike = (id) => bikes.find((b) => b.bicycle_id === s(id));
const byEmail = (email) => bikers.find((b) => b.email.toLowerCase() === s(email).toLowerCase());
const activeRental = (bikerId) => rentals.find((r) => r.biker_id === bikerId && !r.end_time);
const activeReservation = (bikerId) => reservations.find((r) => r.biker_id === bikerId && r.status === '0');

function position(o) {
  const lat = parseFloat(o.lat), lng = parseFloat(o.lng);
  return s(o.lat) === '' || s(o.lng) === '' || isNaN(lat) || isNaN(lng) ? null : [lat, lng];
}
function metres([lat1, lng1], [lat2, lng2]) {          // haversine
  const r = (d) => (d * Math.PI) / 180;
  const a = Math.sin(r(lat2 - lat1) / 2) ** 2 +
    Math.cos(r(lat1)) * Math.cos(r(lat2)) * Math.sin(r(lng2 - lng1) / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}
function nearestStation(pos) {
  if (!pos) return null;
  const list = stations.filter(position);
  list.sort((a, b) => metres(pos, position(a)) - metres(pos, position(b)));
  return list[0] || null;
}

// An active reservation older than 15 minutes expires and frees its bike.
function expireReservations() {
  const limit = Date.now() - RESERVATION_MINUTES * 60000;
  for (const r of reservations) {
    if (r.status !== '0' || !(parseTime(r.created_at) < limit)) continue;
    r.status = '3';
    const bike = findBike(r.bike_id);
    if (bike && bike.bicycle_status === '7') bike.bicycle_status = '2';
  }
}

const FAIL = { count: 0 };
const fullBiker = (b) => ({
  id: b.id, real_name: b.real_name, email: b.email, mobile: b.mobile, mobile_verified: b.mobile_verified,
  payment_verified: b.payment_verified, avatar: b.avatar, disabled: b.disabled, balance: String(b.balance),
});
const bikerReply = (b) => ({
  count: 1,
  bikers: [{
    user_id: b.id, real_name: b.real_name, email: b.email, mobile: b.mobile, mobile_verified: b.mobile_verified,
    payment_verified: b.payment_verified, avatar: b.avatar, balance: String(b.balance),
  }],
});
const bikeLabel = (id) => (findBike(id) || {}).bicycle_sn || '';

function rentalView(r) {
  const end = r.end_time ? parseTime(r.end_time) : Date.now();
  const minutes = Math.max(0, Math.floor((end - parseTime(r.start_time)) / 60000));
  return {
    id: r.id, biker_id: r.biker_id, bicycle_id: r.bicycle_id, bike_label: bikeLabel(r.bicycle_id),
    start_time: r.start_time, end_time: r.end_time, start_station: r.start_station, end_station: r.end_station,
    duration: String(isNaN(minutes) ? 0 : minutes), cost: r.end_time ? str(r.cost) : '',
  };
}

// ---- routes: [method, path pattern, handler(body, ...captures) -> JSON reply] -------------------
const routes = [
  ['GET', /^\/api\/biker\/([^/]+)$/, (body, id) => {
    const b = findBiker(id);
    return b ? { count: 1, bikers: [fullBiker(b)] } : { count: 0, bikers: [] };
  }],

  ['POST', /^\/api\/biker\/add$/, (body) => {
    const [realName, email, mobile, password, balance] =
      [s(body.real_name), s(body.email), s(body.mobile), str(body.password), s(body.balance) || '0'];
    if (!realName || !email || !mobile || !password || byEmail(email) || !/^\d+$/.test(balance)) return FAIL;
    const b = {
      id: nextId(bikers, 'id'), real_name: realName, email, password, mobile, mobile_verified: '0',
      payment_verified: '0', avatar: 'avatar.png', disabled: '0', balance: parseInt(balance, 10),
      usedCoupons: [], smsCode: null, uploads: 0,
    };
    bikers.push(b);
    return bikerReply(b);
  }],

  ['POST', /^\/api\/biker\/login$/, (body) => {
    const b = byEmail(body.email);
    return b && b.password === str(body.password) ? bikerReply(b) : FAIL;
  }],

  ['POST', /^\/api\/biker\/([^/]+)\/edit$/, (body, id) => {
    const b = findBiker(id);
    const [realName, email, mobile, password] = [s(body.real_name), s(body.email), s(body.mobile), str(body.password)];
    if (!b || !realName || !email || !mobile) return FAIL;
    const other = byEmail(email);
    if (other && other !== b) return FAIL;
    const jpeg = s(body.avatar) ? Buffer.from(s(body.avatar), 'base64') : null;   // base64 JPEG
    if (mobile !== b.mobile) { b.mobile_verified = '0'; b.smsCode = null; }
    Object.assign(b, { real_name: realName, email, mobile });
    if (password && password !== '******') b.password = password;
    if (jpeg) {
      b.uploads += 1;
      b.avatar = `avatar_${b.id}_${b.uploads}.jpg`;
      avatars.set(b.avatar, jpeg);
    }
    return bikerReply(b);
  }],

  ['POST', /^\/api\/biker\/([^/]+)\/sms$/, (body, id) => {
    const b = findBiker(id);
    if (!b || !b.mobile) return FAIL;
    b.smsCode = String(crypto.randomInt(1000, 10000));
    console.log(`SMS to ${b.mobile}: ${b.smsCode}`);   // the SMS gateway stand-in
    return { count: 1 };
  }],

  ['POST', /^\/api\/biker\/([^/]+)\/verify$/, (body, id) => {
    const b = findBiker(id);
    if (!b || !b.smsCode || s(body.code) !== b.smsCode) return FAIL;
    b.mobile_verified = '1';
    b.smsCode = null;
    return bikerReply(b);
  }],

  ['POST', /^\/api\/coupon$/, (body) => {
    const b = findBiker(body.biker_id);
    const c = coupons.find((x) => s(x.code).toUpperCase() === s(body.coupon).toUpperCase());
    if (!b || !c || !s(body.coupon) || b.usedCoupons.includes(c.code)) return FAIL;
    b.usedCoupons.push(c.code);
    b.balance += parseInt(c.value, 10) || 0;
    return bikerReply(b);
  }],

  ['POST', /^\/api\/geofence$/, (body) => {
    const geofences = [];
    for (const st of stations) {
      for (const p of st.points) geofences.push({ station_id: st.station_id, lat: s(p.lat), lng: s(p.lng) });
    }
    return { count: geofences.length, geofences };
  }],

  ['POST', /^\/api\/station\/info\/get_station_info$/, (body) => {
    const from = [parseFloat(body.lat) || 0, parseFloat(body.lng) || 0];
    const list = stations.map((st) => {
      const pos = position(st);
      const available = pos ? bikes.filter((k) => AVAILABLE.includes(k.bicycle_status) &&
        position(k) && metres(pos, position(k)) <= NEAR).length : 0;
      return { dist: pos ? metres(from, pos) : Infinity, station: {
        station_id: st.station_id, station_label: s(st.station_label), available_bikes: String(available),
        lat: s(st.lat), lng: s(st.lng) } };
    }).sort((a, b) => a.dist - b.dist).map((x) => x.station);
    return { count: list.length, stations: list };
  }],

  ['POST', /^\/api\/bike$/, () => ({
    count: bikes.length,
    bikes: bikes.map((k) => ({
      bicycle_id: k.bicycle_id, bicycle_sn: s(k.bicycle_sn), bicycle_tag: s(k.bicycle_tag),
      bicycle_status: s(k.bicycle_status), bicycle_battery: s(k.bicycle_battery), lat: s(k.lat), lng: s(k.lng),
    })),
  })],

  ['POST', /^\/api\/reserve\/([^/]+)$/, (body, bikeId) => {
    const b = findBiker(body.biker_id), bike = findBike(bikeId);
    if (!b || b.mobile_verified !== '1' || b.disabled === '1') return { count: 0, error: '4' };
    if (activeRental(b.id)) return { count: 0, error: '3' };
    if (activeReservation(b.id)) return { count: 0, error: '2' };
    if (!bike || !AVAILABLE.includes(bike.bicycle_status)) return { count: 0, error: '1' };
    bike.bicycle_status = '7';
    reservations.push({ id: nextId(reservations, 'id'), biker_id: b.id, bike_id: bike.bicycle_id,
      status: '0', created_at: fmt(Date.now()) });
    return { count: 1 };
  }],

  ['POST', /^\/api\/reservations$/, (body) => {
    const list = reservations.filter((r) => r.biker_id === s(body.biker_id)).reverse()
      .map((r) => ({ id: r.id, biker_id: r.biker_id, bike_id: r.bike_id, status: r.status,
        created_at: r.created_at, bike_label: bikeLabel(r.bike_id) }));
    return { count: list.length, reservations: list };
  }],

  ['GET', /^\/api\/reservations\/cancel\/([^/]+)$/, (body, id) => {
    const r = reservations.find((x) => x.id === s(id));
    if (!r || r.status !== '0') return FAIL;
    r.status = '2';
    const bike = findBike(r.bike_id);
    if (bike && bike.bicycle_status === '7') bike.bicycle_status = '2';
    return { count: 1 };
  }],

  ['POST', /^\/api\/rental$/, (body) => {
    const onlyActive = s(body.end_time) === '0';
    const list = rentals.filter((r) => r.biker_id === s(body.biker_id) && (!onlyActive || !r.end_time))
      .reverse().map(rentalView);
    return { count: list.length, rentals: list };
  }],

  ['POST', /^\/api\/rental\/add$/, (body) => {
    const b = findBiker(body.biker_id), bike = findBike(body.bike_id);
    const fail = (n) => ({ count: 0, response_value: n });
    if (!b || b.disabled === '1') return fail('7');
    if (b.mobile_verified !== '1') return fail('6');
    if (activeRental(b.id)) return fail('3');
    const held = reservations.find((r) => r.status === '0' && r.biker_id === b.id && bike && r.bike_id === bike.bicycle_id);
    if (!bike || !(AVAILABLE.includes(bike.bicycle_status) || (bike.bicycle_status === '7' && held))) return fail('2');
    if (b.balance < MIN_BALANCE) return fail('4');
    const bikePos = position(bike), riderPos = position(body);
    // A bike that reports no position cannot be checked against the rider's position.
    if (bikePos && (!riderPos || metres(bikePos, riderPos) > NEAR)) return fail('5');
    if (held) held.status = '1';
    bike.bicycle_status = '3';
    const station = nearestStation(bikePos || riderPos);
    rentals.push({ id: nextId(rentals, 'id'), biker_id: b.id, bicycle_id: bike.bicycle_id, start_time: fmt(Date.now()),
      end_time: '', start_station: station ? s(station.station_label) : '', end_station: '', cost: '' });
    return { count: 1 };
  }],
];

// ---- pages that a browser opens (no Basic auth) -----------------------------------------------
const escapeHtml = (t) => str(t).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
function paymentPage(q) {
  const cents = parseInt(q.get('amount'), 10);
  const amount = isNaN(cents) ? escapeHtml(q.get('amount')) : `&euro;${(cents / 100).toFixed(2)}`;
  return '<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>Payment</title>' +
    '<meta name="viewport" content="width=device-width, initial-scale=1"></head><body>\n' +
    '<h1>Payment not completed</h1>\n' +
    '<p>Payment not completed: online payments are not available here. Nothing was charged.</p>\n' +
    `<p>Amount: ${amount}<br>Account: ${escapeHtml(q.get('email'))}</p>\n</body></html>\n`;
}
function image(res, name) {
  const bytes = name === 'logo.png' || name === 'avatar.png' ? PLACEHOLDER : avatars.get(name);
  if (!bytes) return send(res, 404, 'application/json', JSON.stringify(FAIL));
  send(res, 200, name.endsWith('.png') ? 'image/png' : 'image/jpeg', bytes);
}

// ---- HTTP --------------------------------------------------------------------------------------
function send(res, status, type, payload, extra = {}) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(payload), ...extra });
  res.end(payload);
}
const json = (res, status, obj, extra) => send(res, status, 'application/json', JSON.stringify(obj), extra);

function authorised(req) {
  const m = /^Basic\s+(\S+)$/i.exec(req.headers.authorization || '');
  if (!m) return false;
  const text = Buffer.from(m[1], 'base64').toString('utf8');
  const i = text.indexOf(':');
  return i >= 0 && text.slice(0, i) === USER && text.slice(i + 1) === PASSWORD;
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const route = url.pathname.replace(/\/+$/, '') || '/';
  if (req.method === 'GET' && route === '/payment') {
    return send(res, 200, 'text/html; charset=utf-8', paymentPage(url.searchParams));
  }
  if (req.method === 'GET' && route.startsWith('/images/')) {
    return image(res, decode(route.slice('/images/'.length)));
  }
  if (!authorised(req)) return json(res, 401, FAIL, { 'WWW-Authenticate': 'Basic realm="bikeshare"' });
  let body = {};
  if (raw.trim()) {
    try { body = JSON.parse(raw); } catch { return json(res, 200, FAIL); }
  }
  if (!body || typeof body !== 'object' || Array.isArray(body)) return json(res, 200, FAIL);
  expireReservations();
  for (const [method, pattern, handler] of routes) {
    const m = pattern.exec(route);
    if (m && req.method === method) return json(res, 200, handler(body, ...m.slice(1).map(decode)));
  }
  json(res, 404, FAIL);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks).toString('utf8')); } catch (e) {
      console.error(e);
      if (!res.headersSent) json(res, 500, FAIL);
    }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`API replacement listening on http://127.0.0.1:${PORT}`));
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => {
    server.close(() => process.exit(0));
    server.closeAllConnections();
    setTimeout(() => process.exit(0), 1000).unref();
  });
}
