#!/usr/bin/env bash
# Starts the program: the stand-in server (stubs/server) on 127.0.0.1:443 with a certificate made
# here, then the app under Robolectric through the stand-in host (stubs/host): prints the entries
# the gallery shows, saves the screen as target/screen.png and stops the server on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v openssl >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssl
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

D=target/stub-server PW=changeit
rm -rf "$D" && mkdir -p "$D"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=cdn.example -keyout "$D/key.pem" -out "$D/cert.pem" \
  -addext "subjectAltName=DNS:cdn.example,DNS:cdn.wallpaper-ads.example,DNS:localhost,IP:127.0.0.1" 2>/dev/null
openssl pkcs12 -export -name cdn -in "$D/cert.pem" -inkey "$D/key.pem" -passout "pass:$PW" -out "$D/server.p12"
keytool -importcert -noprompt -alias cdn -file "$D/cert.pem" -keystore "$D/trust.p12" -storetype PKCS12 \
  -storepass "$PW" >/dev/null 2>&1

if up; then echo "127.0.0.1:443 is in use" >&2; exit 1; fi
java stubs/server/CdnServer.java stubs/server/data "$D/server.p12" "$PW" >"$D/server.log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 600); do
  if up || ! kill -0 "$server" 2>/dev/null; then break; fi
  sleep 0.1
done
if ! up; then cat "$D/server.log" >&2; echo "the stand-in server did not start" >&2; exit 1; fi
echo "Stand-in server: https://cdn.example, https://cdn.wallpaper-ads.example (log: $D/server.log)"

trust="-Djavax.net.ssl.trustStore=$PWD/$D/trust.p12 -Djavax.net.ssl.trustStorePassword=$PW"
if ! mvn -B -q test -Dtest=AndroidHost -Dsurefire.failIfNoSpecifiedTests=false \
    "-DhostArgs=$trust -Djavax.net.ssl.trustStoreType=PKCS12"; then
  cat target/surefire-reports/*AndroidHost.txt >&2 || true; exit 1
fi
sed -n '/^Gallery entries shown:/,/^Screen saved:/p' target/surefire-reports/*AndroidHost-output.txt
