#!/usr/bin/env bash
# Packages the manifest with the app's resources and its AARs' ($1/*/res) into $2, for Robolectric.
set -euo pipefail
args=()
for dir in "$1"/*/res; do args+=(-S "$dir"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$2"
