#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aars, puts their classes on the
# class path (target/classes) and makes R for the app and every AAR with aapt.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-classes" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=() packages=(com.bridatra.misc com.elnotec com.garrotor.advert com.valsalor.dvsdk com.valvonex.sdk com.viewpagerindicator solronex.com.solronex)
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/aar-classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  # The old support library only lends its classes: its resources clash with androidx's.
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $name != com.android.support.* ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$t/aar-classes/." "$t/classes/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_" $( [ -d src/main/assets ] && echo -A src/main/assets )
base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.bridatra.touiteur
PROPS
