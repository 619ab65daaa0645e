#!/bin/bash
# Android build step for Maven: unpacks the AARs that maven-dependency-plugin copied to
# <target>/aar into <target>/classes, then compiles src/main/res together with the AARs' res/
# with aapt, generating R for the app package and every library package that imports its own R.
set -euo pipefail
target="$1"
cd "$(dirname "$0")/.."
work="$target/aar-unpacked"
classes="$target/classes"
gen="$target/generated-sources/r"
rm -rf "$work" "$gen"
mkdir -p "$work" "$classes" "$gen"

res_args=()
packages=(com.bratevik.chatlib com.bratevik.cpm.lib com.bratevik.cpm_api_service com.bratevik.gsdplib
          com.bratevik.libcommon com.bratevik.mdplib com.bratevik.ptdplib com.bratevik.tkalib com.bratevik.tug_lib)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && res_args+=(-A "$dir/assets")  # e.g. betterpickers' fonts
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages+=("$pkg")
done

[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The project keeps its own Manifest.java; aapt writes one when the manifest declares a <permission>.
rm -f "$gen/com/bratevik/carecontrol/Manifest.java"

# Robolectric finds the app's manifest and compiled resources through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bratevik.carecontrol
PROPS
