#!/usr/bin/env bash
# Unpacks the AARs that pom.xml copies to target/aar and links every resource with Debian's aapt,
# the part of an Android build that Maven has no plugin for. Usage: link-resources.sh <capacitor src/main>
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res -S "$capacitor/res")
packages=()

unpack() { # <aar dir> <class dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*'; done
    if [ "$2" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt v1 does not take <id name="…"/> in values files.
      sed -i 's|<id name=|<item type="id" name=|g' "$dir"/res/values/values.xml
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/aapt" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

# Robolectric reads the linked app from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.yx05.games
EOF
