#!/usr/bin/env bash
# Unpacks the support library aars into target/, puts their classes into target/classes,
# runs Debian's aapt over the app's res and the aars' res to make R and target/resources.ap_,
# and writes the test_config.properties that Robolectric reads its resources from.
set -euo pipefail
root=$(pwd)
t="$root/target"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r"
res_args=()
# unzip exits 11 when the jar has no META-INF to leave out
unjar() { (cd "$t/classes" && unzip -qo "$1" -x 'META-INF/*' >/dev/null 2>&1) || [ $? -eq 11 ]; }
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unjar "$dir/classes.jar"
  fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unjar "$jar"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$t/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ssms.slc.oneui3
PROPS
