#!/usr/bin/env bash
# Builds Key and runs every test. Installs Debian's aapt and framework-res.apk where missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
if [ "${1:-}" = start ]; then
    mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
else
    mvn -B -ntp test
fi
