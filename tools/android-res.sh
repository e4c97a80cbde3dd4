#!/usr/bin/env bash
# Links the app's resources with Debian's aapt and puts the unpacked AARs' classes on the class path.
# Usage: android-res.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-res" "$aars"
for aar in "$out"/aar-files/*.aar; do
  dest=$aars/$(basename "$aar" .aar)
  [ -d "$dest" ] && [ "$dest" -nt "$aar" ] || { rm -rf "$dest"; unzip -qo "$aar" -d "$dest"; }
done

res_args=()
packages=(com.xh.common com.xh.wronganswermodule)
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor a format on an android: attr inside declare-styleable
    rm -rf "$out/aar-res/$name"
    cp -r "$dir/res" "$out/aar-res/$name"
    find "$out/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$out/aar-res/$name")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.xh.aitutor$' | sort -u | paste -sd: -)
manifest=$root/src/main/AndroidManifest.xml
aapt package -f -m -M "$manifest" -S "$root/src/main/res" "${res_args[@]}" --auto-add-overlay \
  -I "$framework" -F "$out/aitutor.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"

mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/aitutor.ap_
android_merged_manifest=$manifest
android_custom_package=com.xh.aitutor
PROPS
