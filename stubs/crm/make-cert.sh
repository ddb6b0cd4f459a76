#!/bin/sh
# Makes what the JVM needs to reach the stand-ins: a hosts file mapping every host of hosts.txt
# to the stand-in's address, and a certificate for those hosts (a PKCS12 key store for the
# stand-in, a trust store for the app). Usage: make-cert.sh <out dir> [ip, default 127.0.0.1]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
ip=${2:-127.0.0.1}
mkdir -p "$out"
{
    echo "127.0.0.1 localhost"
    grep -v '^#' "$here/hosts.txt" | grep . | sed "s/^/$ip /"
} > "$out/hosts"
if [ -f "$out/truststore.jks" ] && [ "$out/truststore.jks" -nt "$here/hosts.txt" ] && [ -f "$out/ip" ] && [ "$(cat "$out/ip")" = "$ip" ]; then
    exit 0
fi
rm -f "$out/standin.p12" "$out/truststore.jks" "$out/standin.crt"
san="ip:$ip,ip:127.0.0.1,dns:localhost$(grep -v '^#' "$here/hosts.txt" | grep . | sed 's/^/,dns:/' | tr -d '\n')"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
    -ext "SAN=$san" -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
echo "$ip" > "$out/ip"
