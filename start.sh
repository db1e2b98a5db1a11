#!/usr/bin/env bash
# The start: builds what is needed, starts radicale, and runs the app in Robolectric with the
# stand-in mail server (lv.inbox.start.Start); screens are printed and drawn to app/target/start/.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/radicale/start.sh
mvn -B verify -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -E '^\[start\]|ERROR|BUILD'
