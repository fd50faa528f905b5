#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and links the resources with aapt.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$out/aar-x
mkdir -p "$x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=() pkgs=()
unpack() { # aar file, classes dir
  local name; name=$(basename "$1" .aar); local d=$x/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for a in "$out"/aar/*.aar; do unpack "$a" "$out/classes"; done
for a in "$out"/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" "$out/test-classes"; done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
link() { aapt package -f -m --auto-add-overlay -M "$1" "${@:2}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_" > "$out/aapt.log" 2>&1; }
if ! link "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${assets[@]}"; then
  cat "$out/aapt.log" >&2
  [ "${ALLOW_RES_ERRORS:-}" = 1 ] || exit 1
  mkdir -p "$out/bare"; echo '<manifest package="com.valraren.splay"/>' > "$out/bare/AndroidManifest.xml"; link "$out/bare/AndroidManifest.xml"
fi
rm -f "$out/generated-sources/r/com/valraren/splay/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.valraren.splay
P
