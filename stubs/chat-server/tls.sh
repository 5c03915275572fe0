#!/usr/bin/env bash
# Stub (stubs/): the TLS key of the stub chat server, with a self-signed certificate for
# chat-server.example, made once per build directory. The same PKCS12 file is the tests' trust
# store (pom.xml: chat.server.keystore). Usage: tls.sh KEYTOOL KEYSTORE PASSWORD
set -euo pipefail
keytool=$1 store=$2 password=$3
[ -f "$store" ] || "$keytool" -genkeypair -keystore "$store" -storetype PKCS12 -storepass "$password" \
  -alias chat-server -keyalg EC -dname CN=chat-server.example -ext SAN=dns:chat-server.example -validity 3650
