#!/usr/bin/env bash
# Starts the back end's stand-in on 127.0.0.1:PORT (default 8443), runs the example app under
# Robolectric against it (every listener callback is printed as "[example] ..."), draws the screen
# to target/example.png, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8443}
bash scripts/install-android-tools.sh
bash scripts/standin.sh start "$port"
trap 'bash scripts/standin.sh stop; echo "stand-in log: target/standin.log"' EXIT
mvn -B -q -Pexample test -Dexample.baseUrl="https://127.0.0.1:$port/" 2>&1 | grep -v "^\[Robolectric\] WARN"
