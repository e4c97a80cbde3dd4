#!/usr/bin/env bash
# Runs stubs/apphost/NetworkApiExample: one call of each API group of com.xh.common.networkapi
# against the stand-in server (started in the same process on a free loopback port); prints the answers.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Drobolectric.usePreinstrumentedJars=false -cp "target/classes:$(cat target/classpath.txt)" apphost.NetworkApiExample
