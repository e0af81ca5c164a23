#!/usr/bin/env bash
# Creates a self-signed server key (PKCS12) and a trust store holding its certificate.
# Idempotent: does nothing when both files exist. Usage: make-test-tls.sh DIR
set -euo pipefail
dir=${1:?usage: make-test-tls.sh DIR}
pass=changeit
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -rf "$dir"; mkdir -p "$dir"
"$keytool" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=mobile.adserver.example" \
  -ext "SAN=dns:mobile.adserver.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" 2>/dev/null
"$keytool" -exportcert -alias stand-in -rfc -file "$dir/server.crt" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null
"$keytool" -importcert -noprompt -alias stand-in -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null
