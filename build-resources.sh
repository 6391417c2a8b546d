#!/bin/bash
# Run by Maven in generate-sources: unpacks the copied AARs, links all resources with aapt
# in one run (R classes and target/resources.ap_), and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-unpacked"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-unpacked"
res_args=()
packages=()
for aar in "$T"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  out="$T/aar-unpacked/$(basename "$aar" .aar)"
  dest="$T/classes"
  [ "$scope" = test ] && dest="$T/test-classes"
  mkdir -p "$out"
  (cd "$out" && jar xf "$OLDPWD/$aar")
  for j in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -e "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j")
  done
  rm -rf "$dest/META-INF"
  [ -d "$out/res" ] && res_args+=(-S "$out/res")
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
rm -f "$T"/aar/*/*.aar
