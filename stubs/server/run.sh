#!/usr/bin/env bash
# Starts the replacement for the shop's back-end API (stubs/server: ApiServer over loja.json) on
# 127.0.0.1, as the README describes; the tests start the same server in-process instead.
# Usage: stubs/server/run.sh [port, default 8099] [data file, default stubs/server/loja.json]
# It needs only a JDK and Gson 2.10.1 (taken from the local Maven repository, fetched if missing).
set -euo pipefail
cd "$(dirname "$0")/../.."
GSON="${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}"
if [ ! -f "$GSON" ]; then
    mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:get -Dartifact=com.google.code.gson:gson:2.10.1
fi
SAIDA=target/stub-server
mkdir -p "$SAIDA"
javac -d "$SAIDA" -cp "$GSON" stubs/server/br/com/zenrebex/hipcontagem/stubs/*.java
exec java -cp "$SAIDA:$GSON" br.com.zenrebex.hipcontagem.stubs.ApiServer "${1:-8099}" "${2:-stubs/server/loja.json}"
