#!/usr/bin/env bash
# Runs the given command (the tests, or the start) with the Firebase stand-in up: installs
# stubs/package.json on first use, starts firebase-server.js, and stops it when the command ends.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --ignore-scripts --no-audit --no-fund
node firebase-server.js &
trap "kill $!" EXIT
cd ..
"$@"
