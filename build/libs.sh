#!/bin/bash
# Run by build/libs-$1: unzips the AARs' jars into target/classes; "main" also makes every R class and
# resources.ap_ with aapt, "test" writes Robolectric's test_config.properties.
set -euo pipefail
top=$(cd ../.. && pwd) t=$PWD/target c=$PWD/target/classes
mkdir -p "$c"
for a in "$t"/aar/*.aar; do
  x=$t/x/$(basename "$a" .aar)
  [ -d "$x" ] && continue
  mkdir -p "$x"; unzip -qo "$a" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$c"; done
  [ -d "$x/res" ] && find "$x/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
done
if [ "$1" = test ]; then
  mkdir -p "$c/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorrabex.app\n' \
    "$top/src/main/AndroidManifest.xml" "$top/build/libs-main/target/resources.ap_" > "$c/com/android/tools/test_config.properties"
  exit 0
fi
# android:lStar (API 31) is missing from the API 29 framework-res.apk: a tiny package gives it its real id.
l=$t/lstar; mkdir -p "$l/res/values"
echo '<manifest package="android"/>' > "$l/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$l/res/values/a.xml"
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -F "$l/l.apk"
pk= s=
for x in "$t"/x/*; do
  [ -s "$x/R.txt" ] && pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -d "$x/res" ] && s="$s -S $x/res"
done
rm -rf "$t/gen"; mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -I "$l/l.apk" -S "$top/src/main/res" $s -J "$t/gen" --extra-packages "${pk#:}" -F "$t/resources.ap_" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
grep -v 'ResourceType W' "$t/aapt.log" || true
javac -nowarn -d "$c" $(find "$t/gen" -name R.java)
