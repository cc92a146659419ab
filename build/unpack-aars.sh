#!/usr/bin/env bash
# Unpacks each AAR in $1 into $1/<name>/ and its classes.jar (+ libs/*.jar) into the class output dir $2.
set -euo pipefail
aars=$1 out=$2
mkdir -p "$out"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
done
