#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied, puts their classes on the class path (main AARs
# into target/classes, test-only AARs into target/test-classes), and runs Debian's aapt to make R
# for the app and each library package and the resource apk that Robolectric reads.
# Usage: bash build/android-res.sh <basedir> <targetdir>
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <scope> <classes dir>
  local scope="$1" classes="$2" aar name dir
  mkdir -p "$classes"
  [ -d "$target/aar-files/$scope" ] || return 0
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$target/aar/$scope/$name"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || true; fi
    for jar in "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || true; fi
    done
    # aapt v10 reads <id name=".."/> only as <item type="id" name=".."/>
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
  done
}
rm -rf "$target/aar"
unpack main "$target/classes"
unpack test "$target/test-classes"

args=(-S "$base/src/main/res"); pkgs=()
for dir in "$target"/aar/main/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -rf "$target/aar-files"
