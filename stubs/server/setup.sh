#!/usr/bin/env bash
# Makes what the stand-in management server (StandInServer.java beside this file) and the app's JVM
# need, into a generated folder (default target/stand-in): server.p12, a keytool-made self-signed
# RSA-2048 certificate for dev-us.service.example and telemetry.example (names on ApiClient's
# list), also the stand-in's job-signing key; truststore.p12 holding that certificate; hosts,
# mapping both names to 127.0.0.1 (for -Djdk.net.hosts.file), and the pinset download host too, so
# that ApiClient's own host list is what refuses it; classes/, the compiled server.
# Usage: bash stubs/server/setup.sh [dir]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${1:-target/stand-in}"
mkdir -p "$dir"
quiet() { local out; out=$("$@" 2>&1) || { echo "$out" >&2; return 1; }; }
if [ ! -f "$dir/server.p12" ]; then
  rm -f "$dir/truststore.p12" "$dir/server.crt"
  quiet keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=dev-us.service.example" -ext "SAN=dns:dev-us.service.example,dns:telemetry.example" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/truststore.p12" ]; then
  quiet keytool -exportcert -rfc -alias stand-in -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
  quiet keytool -importcert -noprompt -alias stand-in -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
fi
printf '127.0.0.1 localhost dev-us.service.example telemetry.example downloads.vendor.example\n' > "$dir/hosts"
javac -d "$dir/classes" "$here/StandInServer.java"
