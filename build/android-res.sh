#!/usr/bin/env bash
# Builds the Android resources that the AndroidX libraries need at run time under Robolectric:
# their res/ folders packed by Debian's aapt into target/r/res.ap_, an R class for each library
# package (target/generated-sources/r), and the test_config.properties that points Robolectric at them.
set -euo pipefail
target=$1; aars=$target/aar; work=$target/r
rm -rf "$work" && mkdir -p "$work"
dirs=(); pkgs=()
for aar in "$aars"/*.aar; do
  lib=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$lib" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  [ -d "$lib/res" ] && dirs+=(-S "$lib/res")
done
# This aapt predates the <id> tag and the API 31 attribute android:lStar.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' "$work"/*/res/values*/*.xml
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$work/res.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$work/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dj.mono
PROPS
