#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes go into target/classes
# (so they are on the compile and test class path), and Debian's aapt links the app's resources
# with theirs into target/resources.ap_ and makes R for the app and for each library package.
set -euo pipefail
root=$(pwd)
out=$root/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out/classes" && jar xf "$jar"); fi
  done
  # aapt1 can't read the places library's resources; the app uses none of them.
  case "$aar" in */places-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"
