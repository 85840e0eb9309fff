#!/usr/bin/env bash
# Puts the classes of every AAR in $1 (classes.jar and libs/*.jar) into the class folder $2.
set -euo pipefail
from=$1 into=$2
mkdir -p "$into"
shopt -s nullglob
for aar in "$from"/*.aar; do
  tmp=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$into"
  done
  rm -rf "$tmp"
done
