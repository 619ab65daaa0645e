#!/bin/bash
# TLS stores for the server stand-in (stubs/): <target>/stub-tls/keystore.p12 holds its key and
# certificate for 127.0.0.1 and localhost; truststore.p12 holds the certificate, for the JVM that
# runs the app (javax.net.ssl.trustStore). PKCS12, password changeit. Made once, never committed.
# Args: target directory, java home (optional; keytool from PATH otherwise).
set -euo pipefail
dir="$1/stub-tls"
keytool="${2:+$2/bin/}keytool"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.crt"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/keystore.p12" \
  -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.crt"
"$keytool" -importcert -noprompt -alias stub -file "$dir/stub.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
