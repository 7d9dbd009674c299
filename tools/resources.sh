#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt: unpacks each AAR that Maven copied to target/aar,
# puts its classes into target/classes, links all res/ folders into target/resources.ap_, writes R
# for the app, for com.vallenex.android and for each library, and tells Robolectric where they are.
set -euo pipefail
fw="$1"
cd "$(dirname "$0")/.."
base="$PWD"; t="${2:-$base/target}"
rm -rf "$t/aar-x" "$t/generated-sources/r"; mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs="com.vallenex.android"
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"; mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' >/dev/null)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$fw" --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.vallenex.android.itvfusion
P
