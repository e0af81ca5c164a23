#!/usr/bin/env bash
# Installs Debian's aapt and framework-res.apk, needed by the Maven build to generate R and
# the binary resource APK. Idempotent; needs root (or sudo) and Debian's package archive.
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO=sudo
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -q
$SUDO apt-get install -y -q --no-install-recommends aapt android-framework-res
