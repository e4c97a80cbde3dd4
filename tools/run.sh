#!/usr/bin/env bash
# Starts the stand-in server (stubs/stubserver) on loopback, then a host class of stubs/apphost in
# Robolectric: apphost.AppHost (the app, see tools/start.sh) or one of the README's examples.
# Usage: tools/run.sh <host class>
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
port=${AITUTOR_PORT:-18080}
java -cp "$cp" stubserver.StubServer "$port" > target/stubserver.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done
java -Drobolectric.usePreinstrumentedJars=false -Daitutor.server.url="http://127.0.0.1:$port" \
  -cp "$cp" "$1"
