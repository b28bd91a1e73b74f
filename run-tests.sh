#!/usr/bin/env bash
# One step on a clean Debian machine with Java 17 and Maven: installs Debian's aapt and framework-res.apk
# when missing, then builds the app and runs every Robolectric test.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
exec mvn -B -ntp clean test "$@"
