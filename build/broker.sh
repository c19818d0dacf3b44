#!/usr/bin/env bash
# Starts a mosquitto broker on this machine for the SDK's MQTT parts: TLS on port 8883 (the port
# the SDK's code connects to) with a certificate for localhost made here, a truststore for the
# JVM, and user/password auth (sdk / sdk-secret). A broker it started before (the pid in its
# mosquitto.pid, which `mvn clean` keeps) is stopped first.
set -euo pipefail
dir=${1:-target/broker}
mkdir -p "$dir" && cd "$dir" && dir=$PWD
[ -f mosquitto.pid ] && kill "$(cat mosquitto.pid)" 2>/dev/null && sleep 0.5 || true
rm -f ./*.pem ./*.p12 ./*.srl mosquitto.pid
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=sdk-test-ca" -keyout ca.key.pem -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout server.key.pem -out server.csr.pem 2>/dev/null
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > san.ext
openssl x509 -req -in server.csr.pem -CA ca.pem -CAkey ca.key.pem -CAcreateserial -days 30 -extfile san.ext -out server.pem 2>/dev/null
keytool -importcert -noprompt -alias sdk-test-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
mosquitto_passwd -b -c passwords sdk sdk-secret 2>/dev/null
cat > mosquitto.conf <<CONF
user root
pid_file $dir/mosquitto.pid
listener 8883 127.0.0.1
cafile $dir/ca.pem
certfile $dir/server.pem
keyfile $dir/server.key.pem
allow_anonymous false
password_file $dir/passwords
CONF
mosquitto -c "$dir/mosquitto.conf" -d 2>/dev/null
for _ in $(seq 50); do [ -f mosquitto.pid ] && break; sleep 0.1; done
[ -f mosquitto.pid ] || { echo "mosquitto did not start (is port 8883 in use?)" >&2; exit 1; }
