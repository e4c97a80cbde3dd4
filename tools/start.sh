#!/usr/bin/env bash
# Starts the stand-in server (stubs/stubserver) on loopback, then the app in its Robolectric host
# (stubs/apphost), which starts the launcher activity. Usage: tools/start.sh
set -euo pipefail
exec bash "$(dirname "$0")/run.sh" apphost.AppHost
