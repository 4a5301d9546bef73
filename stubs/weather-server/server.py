#!/usr/bin/env python3
"""Stand-in for the two weather servers the app calls and that cannot be reached here.

A small HTTPS server (standard library only) answering, on one port for both host names:
  GET https://api.open-meteo.com/v1/forecast            a forecast computed from the query (position,
      requested variables, hours and units, the current time): a plain deterministic weather model,
      not the real service's data
  GET https://danepubliczne.imgw.pl/api/data/warningsmeteo   the warnings it was given:
      --warnings FILE at start, or PUT of a JSON array to the same path
  PUT /_control/failures   a JSON object {path: HTTP status} that makes those paths fail ({} clears)
On start it makes, when missing, a self-signed certificate for both host names and a PKCS12 trust
store (password "changeit") in --dir, then prints "ready". Clients point the host names at this
machine (the JDK: -Djdk.net.hosts.file=stubs/weather-server/hosts) and trust the certificate
(-Djavax.net.ssl.trustStore=DIR/truststore.p12).
"""
import argparse
import datetime as dt
import json
import math
import os
import shutil
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOSTS = ("api.open-meteo.com", "danepubliczne.imgw.pl")
VARIABLES = {"temperature_2m", "precipitation", "precipitation_probability", "weather_code", "visibility",
             "surface_pressure", "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m"}
WIND_UNITS = {"kmh": 1.0, "ms": 1 / 3.6, "mph": 1 / 1.609344, "kn": 1 / 1.852}
RAIN_UNITS = {"mm": 1.0, "inch": 1 / 25.4}


def model(lat, lon, t):
    """Weather at a position and UTC time (epoch seconds): wind in km/h rises with latitude, the
    temperature follows the season and the local solar hour, showers pass every 30 hours."""
    hour = (t / 3600 + lon / 15) % 24
    day = dt.datetime.fromtimestamp(t, dt.timezone.utc).timetuple().tm_yday
    diurnal = math.cos(2 * math.pi * (hour - 15) / 24)
    season = -math.cos(2 * math.pi * (day + 10) / 365.25) * (1 if lat >= 0 else -1)
    wind = max(0.0, 1.2 * abs(lat) - 40 + 5 * diurnal)
    shower = max(0.0, math.sin(2 * math.pi * (t / 3600 + lon * 7) / 30))
    rain = 2.5 * shower ** 3
    code = 63 if rain >= 2 else 61 if rain >= 0.5 else 51 if rain > 0.05 else 3 if shower > 0 else 1
    return {
        "temperature_2m": round(27 - 0.45 * abs(lat) + 9 * season + 4 * diurnal, 1),
        "wind_speed_10m": wind,
        "wind_gusts_10m": wind * 1.45,
        "wind_direction_10m": round((270 + lon + 40 * math.sin(2 * math.pi * t / 172800)) % 360),
        "surface_pressure": round(1013 + 0.3 * (45 - abs(lat)) + 3 * math.sin(2 * math.pi * t / 259200), 1),
        "precipitation": rain,
        "precipitation_probability": round(100 * shower),
        "weather_code": code,
        "visibility": round(24000 - 8000 * rain, 1),
    }


def sun(lat, lon, date, rising):
    """Sunrise or sunset (UTC, "YYYY-MM-DDTHH:MM") by the NOAA approximation; None without one."""
    n = date.timetuple().tm_yday
    g = 2 * math.pi / 365 * (n - 1)
    eqtime = 229.18 * (0.000075 + 0.001868 * math.cos(g) - 0.032077 * math.sin(g)
                       - 0.014615 * math.cos(2 * g) - 0.040849 * math.sin(2 * g))
    decl = (0.006918 - 0.399912 * math.cos(g) + 0.070257 * math.sin(g) - 0.006758 * math.cos(2 * g)
            + 0.000907 * math.sin(2 * g) - 0.002697 * math.cos(3 * g) + 0.00148 * math.sin(3 * g))
    phi = math.radians(lat)
    cos_ha = math.cos(math.radians(90.833)) / (math.cos(phi) * math.cos(decl)) - math.tan(phi) * math.tan(decl)
    if abs(cos_ha) > 1:
        return None
    ha = math.degrees(math.acos(cos_ha)) * (-1 if rising else 1)
    minutes = 720 - 4 * (lon - ha) - eqtime
    at = dt.datetime.combine(date, dt.time(), dt.timezone.utc) + dt.timedelta(minutes=minutes)
    return at.strftime("%Y-%m-%dT%H:%M")


def forecast(query, now):
    def one(name, default=None):
        return query.get(name, [default])[0]

    def names(name, allowed):
        listed = [v for v in (one(name) or "").split(",") if v]
        unknown = [v for v in listed if v not in allowed]
        if unknown:
            raise ValueError(f"Cannot initialize {name} variables from {unknown[0]}")
        return listed

    try:
        lat, lon = float(one("latitude")), float(one("longitude"))
    except (TypeError, ValueError):
        raise ValueError("Parameters latitude and longitude are required numbers")
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        raise ValueError("Latitude must be in range of -90 to 90°, longitude -180 to 180°")
    if one("timezone", "GMT") not in ("UTC", "GMT"):
        raise ValueError("Only the timezones UTC and GMT are served here")
    wind_unit, rain_unit = one("wind_speed_unit", "kmh"), one("precipitation_unit", "mm")
    if wind_unit not in WIND_UNITS or rain_unit not in RAIN_UNITS:
        raise ValueError("Unknown wind_speed_unit or precipitation_unit")
    days = int(one("forecast_days", "7"))
    if not 0 <= days <= 16:
        raise ValueError("forecast_days must be in range 0 to 16")
    current, hourly = names("current", VARIABLES), names("hourly", VARIABLES)
    daily = names("daily", {"sunrise", "sunset"})

    def values(t, variables):
        raw = model(lat, lon, t)
        for v in variables:
            if v.startswith("wind_speed") or v.startswith("wind_gusts"):
                raw[v] = round(raw[v] * WIND_UNITS[wind_unit], 1)
            elif v == "precipitation":
                raw[v] = round(raw[v] * RAIN_UNITS[rain_unit], 2 if rain_unit == "inch" else 1)
        return {v: raw[v] for v in variables}

    stamp = lambda t: dt.datetime.fromtimestamp(t, dt.timezone.utc).strftime("%Y-%m-%dT%H:%M")
    midnight = now - now % 86400
    body = {"latitude": lat, "longitude": lon, "timezone": "GMT", "utc_offset_seconds": 0}
    if current:
        slot = now - now % 900
        body["current"] = {"time": stamp(slot), "interval": 900, **values(slot, current)}
    if hourly:
        hours = one("forecast_hours")
        start, count = (now - now % 3600, int(hours)) if hours else (midnight, days * 24)
        times = [start + 3600 * i for i in range(count)]
        rows = [values(t, hourly) for t in times]
        body["hourly"] = {"time": [stamp(t) for t in times], **{v: [r[v] for r in rows] for v in hourly}}
    if daily:
        dates = [dt.datetime.fromtimestamp(midnight + 86400 * i, dt.timezone.utc).date() for i in range(days)]
        body["daily"] = {"time": [d.isoformat() for d in dates],
                         **{v: [sun(lat, lon, d, v == "sunrise") for d in dates] for v in daily}}
    return body


class Handler(BaseHTTPRequestHandler):
    warnings = []
    failures = {}

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        served = {"/v1/forecast": HOSTS[0], "/api/data/warningsmeteo": HOSTS[1]}
        if url.path not in served or host not in (served[url.path], "localhost", "127.0.0.1"):
            return url, None
        return url, url.path

    def do_GET(self):
        url, path = self.route()
        if path is None:
            return self.reply(404, {"error": True, "reason": "Not found"})
        failure = Handler.failures.get(path)
        if failure:
            return self.reply(failure, {"error": True, "reason": "Failure set through /_control/failures"})
        if path == "/api/data/warningsmeteo":
            return self.reply(200, Handler.warnings)
        try:
            now = int(dt.datetime.now(dt.timezone.utc).timestamp())
            self.reply(200, forecast(parse_qs(url.query), now))
        except ValueError as e:
            self.reply(400, {"error": True, "reason": str(e)})

    def do_PUT(self):
        url, path = self.route()
        try:
            given = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            return self.reply(400, {"error": True, "reason": "Body is not JSON"})
        if url.path == "/_control/failures" and isinstance(given, dict):
            Handler.failures = {k: int(v) for k, v in given.items() if int(v)}
        elif path == "/api/data/warningsmeteo" and isinstance(given, list):
            Handler.warnings = given
        else:
            return self.reply(400, {"error": True, "reason": "PUT a JSON object of failures or an array of warnings"})
        self.reply(200, given)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def certificate(directory, keytool):
    """Self-signed certificate for both host names and a trust store holding it, made once."""
    os.makedirs(directory, exist_ok=True)
    cert, key, store = (os.path.join(directory, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key) and os.path.exists(store)):
        for f in (cert, key, store):
            if os.path.exists(f):
                os.remove(f)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=weather stand-in", "-keyout", key, "-out", cert,
                        "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS + ("localhost",))],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "weather-stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Open-Meteo forecast and IMGW warnings servers")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--dir", default="target/weather-server", help="certificate and trust store")
    parser.add_argument("--keytool", default=shutil.which("keytool") or "keytool")
    parser.add_argument("--warnings", help="JSON file with the warnings to serve")
    parser.add_argument("--exit-on-eof", action="store_true", help="stop when standard input closes")
    parser.add_argument("--cert-only", action="store_true", help="make the certificate and trust store, then exit")
    args = parser.parse_args()
    if args.cert_only:
        certificate(args.dir, args.keytool)
        return
    if args.warnings:
        with open(args.warnings, encoding="utf-8") as f:
            Handler.warnings = json.load(f)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate(args.dir, args.keytool))
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    if args.exit_on_eof:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
