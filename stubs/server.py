#!/usr/bin/env python3
"""Stand-in server for the internet services that Skyboard calls, on 127.0.0.1.

It replaces the ADS-B feeds (adsb.fi, adsb.lol), the IP-location services (ipwho.is, GeoJS,
ipapi.co), the geocoding search (open-meteo.com) and the route lookup (adsbdb.com). The app
reaches it through the system property skyboard.api=http://127.0.0.1:PORT, which turns
https://HOST/PATH into /HOST/PATH here. Every answer is computed from the request and the data
files beside this one (traffic.tsv, routes.tsv, airports.tsv, places.tsv, ipranges.tsv) and
src/main/assets/airports.tsv.

    python3 stubs/server.py [--port 8765] [--down HOST,...]

--down makes the named hosts (e.g. opendata.adsb.fi,ipwho.is) answer 503.
"""
import argparse
import ipaddress
import json
import math
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
EARTH_NM = 3440.065
START = time.time()


def table(path):
    """Rows of a tab-separated file as dicts; lines starting with # are skipped, the next one names the columns."""
    with open(path, encoding='utf-8') as f:
        lines = [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]
    head = lines[0].split('\t')
    return [dict(zip(head, l.split('\t'))) for l in lines[1:]]


TRAFFIC = table(os.path.join(HERE, 'traffic.tsv'))
ROUTES = {r['callsign']: r for r in table(os.path.join(HERE, 'routes.tsv'))}
AIRPORTS = {a['icao']: a for p in (os.path.join(HERE, '..', 'src', 'main', 'assets', 'airports.tsv'),
                                   os.path.join(HERE, 'airports.tsv')) for a in table(p)}
PLACES = table(os.path.join(HERE, 'places.tsv'))
RANGES = [(ipaddress.ip_network(r['cidr']), r) for r in table(os.path.join(HERE, 'ipranges.tsv'))]


def distance_nm(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * EARTH_NM * math.asin(min(1.0, math.sqrt(h)))


def travel(lat, lon, track, nm):
    """The point nm nautical miles from (lat, lon) along the great circle that starts on track."""
    d, b = nm / EARTH_NM, math.radians(track)
    p1, l1 = math.radians(lat), math.radians(lon)
    p2 = math.asin(math.sin(p1) * math.cos(d) + math.cos(p1) * math.sin(d) * math.cos(b))
    l2 = l1 + math.atan2(math.sin(b) * math.sin(d) * math.cos(p1), math.cos(d) - math.sin(p1) * math.sin(p2))
    return math.degrees(p2), (math.degrees(l2) + 540) % 360 - 180


def aircraft(row, t):
    """Where one aircraft of traffic.tsv is t seconds after the server's start, in the feeds' layout."""
    # Positions arrive once a second, each aircraft at its own moment in that second.
    seen = (t + int(row['hex'], 16) % 1000 / 1000) % 1
    gs, leg, track = float(row['gs']), float(row['leg']), float(row['track'])
    flown = gs * max(0.0, t - seen) / 3600
    if row['mode'] == 'back':
        d = flown % (2 * leg)
        if d > leg:
            d, track = 2 * leg - d, (track + 180) % 360
    else:
        d = flown % leg
    since = d / gs * 3600
    lat, lon = travel(float(row['lat']), float(row['lon']), float(row['track']), d)
    rate = int(row['rate'])
    ac = {'hex': row['hex'], 'type': 'adsb_icao', 'category': row['category'],
          'lat': round(lat, 5), 'lon': round(lon, 5), 'gs': gs, 'track': round(track, 1),
          'dbFlags': int(row['dbFlags'])}
    if row['flight']:
        ac['flight'] = row['flight'].ljust(8)
    for key in ('r', 't', 'desc', 'ownOp', 'squawk'):
        if row[key]:
            ac[key] = row[key]
    if row['alt'] == 'ground':
        ac['alt_baro'] = 'ground'
    else:
        alt = min(39000, max(1500, int(row['alt']) + rate * since / 60))
        ac['alt_baro'] = int(alt) // 25 * 25
        ac['alt_geom'] = ac['alt_baro'] + 175
        ac['baro_rate'] = rate if 1500 < alt < 39000 else 0
    ac['seen_pos'] = round(seen, 1)
    return ac


def feed(lat, lon, nm):
    t = time.time() - START
    ac = [a for a in (aircraft(r, t) for r in TRAFFIC) if distance_nm(lat, lon, a['lat'], a['lon']) <= nm]
    return 200, {'ac': ac, 'msg': 'No error', 'now': int(time.time() * 1000), 'total': len(ac)}


def located(ip):
    addr = ipaddress.ip_address(ip)
    return next((r for net, r in RANGES if addr.version == net.version and addr in net), None)


def ip_answer(host, ip):
    r = located(ip)
    if host == 'ipwho.is':
        if r is None:
            return 200, {'ip': ip, 'success': False, 'message': 'Reserved range'}
        return 200, {'ip': ip, 'success': True, 'latitude': float(r['lat']), 'longitude': float(r['lon']),
                     'city': r['city'], 'region': r['region'], 'country': r['country'],
                     'country_code': r['country_code']}
    if host == 'get.geojs.io':
        if r is None:
            return 200, {'ip': ip}
        return 200, {'ip': ip, 'latitude': r['lat'], 'longitude': r['lon'], 'city': r['city'],
                     'region': r['region'], 'country': r['country'], 'country_code': r['country_code']}
    if r is None:
        return 200, {'ip': ip, 'error': True, 'reason': 'Reserved IP Address'}
    return 200, {'ip': ip, 'latitude': float(r['lat']), 'longitude': float(r['lon']), 'city': r['city'],
                 'region': r['region'], 'country_name': r['country'], 'country_code': r['country_code']}


def search(query):
    started = time.time()
    name = query.get('name', [''])[0].strip().casefold()
    count = int(query.get('count', ['10'])[0])
    hits = sorted((p for p in PLACES if name and p['name'].casefold().startswith(name)),
                  key=lambda p: -int(p['population']))[:count]
    body = {'generationtime_ms': round((time.time() - started) * 1000, 3)}
    if hits:
        body['results'] = [{'id': PLACES.index(p) + 1, 'name': p['name'], 'latitude': float(p['lat']),
                            'longitude': float(p['lon']), 'country_code': p['country_code'],
                            'admin1': p['admin1'], 'population': int(p['population'])} for p in hits]
    return 200, body


def airport(icao):
    a = AIRPORTS[icao]
    return {'icao_code': icao, 'iata_code': a['iata'], 'name': a['name'], 'municipality': a['city'],
            'latitude': float(a['lat']), 'longitude': float(a['lon'])}


def route(callsign):
    r = ROUTES.get(callsign.upper())
    if r is None:
        return 404, {'response': 'unknown callsign'}
    return 200, {'response': {'flightroute': {'callsign': r['callsign'], 'origin': airport(r['origin']),
                                              'destination': airport(r['destination'])}}}


class Handler(BaseHTTPRequestHandler):
    down = set()

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip('/').split('/')
        host, rest = parts[0], parts[1:]
        if host in self.down:
            return self.reply(503, {'error': host + ' is down'})
        try:
            if host == 'opendata.adsb.fi' and len(rest) == 8 and rest[:2] == ['api', 'v3']:
                answer = feed(float(rest[3]), float(rest[5]), float(rest[7]))
            elif host == 'api.adsb.lol' and len(rest) == 5 and rest[:2] == ['v2', 'point']:
                answer = feed(float(rest[2]), float(rest[3]), float(rest[4]))
            elif host in ('ipwho.is', 'ipapi.co') or url.path == '/get.geojs.io/v1/ip/geo.json':
                answer = ip_answer(host, self.client_address[0])
            elif url.path == '/geocoding-api.open-meteo.com/v1/search':
                answer = search(parse_qs(url.query))
            elif host == 'api.adsbdb.com' and len(rest) == 3 and rest[:2] == ['v0', 'callsign']:
                answer = route(rest[2])
            else:
                answer = 404, {'error': 'no such path'}
        except ValueError as e:
            answer = 400, {'error': str(e)}
        self.reply(*answer)

    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the flight, location, geocoding and route services.')
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--down', default='', help='comma-separated hosts that answer 503')
    args = ap.parse_args()
    Handler.down = {h.strip() for h in args.down.split(',') if h.strip()}
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'stand-in on http://127.0.0.1:{args.port}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
