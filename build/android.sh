#!/usr/bin/env bash
# Called by the Maven build (antrun, phase initialize) with two space-separated lists of AARs:
# $1 the main ones, $2 the test-only ones. Maven never puts an AAR on a class path, so this
# explodes each AAR's classes.jar into target/classes or target/test-classes, runs Debian's aapt
# over the library's manifest and the AARs' resources (R classes and the resource package), and
# points Robolectric at them through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
work=$out/aars
rm -rf "$work" && mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

explode() { # $1 AAR, $2 class folder
  local dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  return 0
}

res=() pkgs=()
for aar in $1; do
  explode "$aar" "$out/classes"
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt knows ids only as <item type="id">, not the newer <id> tag, and Debian's framework
    # (API 29) has no android:lStar (API 31), which androidx.core's color state lists name
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $2; do explode "$aar" "$out/test-classes"; done

manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M "$manifest" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=com.zomato.performance
PROPS
