#!/usr/bin/env bash
# Puts the classes of every AAR in $1 (classes.jar and libs/*.jar) into the class folder $2, and,
# with a third argument, each AAR's res/ into $3/<aar>/res for aapt.
set -euo pipefail
from=$1 into=$2 res=${3:-}
mkdir -p "$into"
shopt -s nullglob
for aar in "$from"/*.aar; do
  tmp=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$into"
  done
  rm -rf "$tmp"
  if [ -n "$res" ]; then
    dir="$res/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' -d "$dir" 2>/dev/null || { rmdir "$dir"; continue; }
    # Debian's aapt links against Android 10: it knows no android:lStar (Android 12) and no <id> tag.
    find "$dir" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e '/android:lStar/d' -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
