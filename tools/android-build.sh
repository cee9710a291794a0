#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes in target/classes, makes every R class and the resource package with
# Debian's aapt, and writes the config through which Robolectric finds manifest and resources.
set -euo pipefail
cd "$1"
base=$(pwd)
out=target
rm -rf "$out/aar" "$out/aapt-gen" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/aar" "$out/aapt-gen" "$out/generated-sources/r" \
  "$out/test-classes/com/android/tools"

resources=(-S src/main/res)
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then resources+=(-S "$dir/res"); fi
done

aapt package -f -m -J "$out/aapt-gen" -M src/main/AndroidManifest.xml "${resources[@]}" \
  --auto-add-overlay \
  --extra-packages com.garsatro.apdk:android.support.v7.appcompat:com.google.android.gms:com.mixpanel.android \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

# Only the R classes: the checked-in com.melvaro.ebola.Manifest stays the one compiled.
(cd "$out/aapt-gen" && find . -name R.java -exec cp --parents {} "$base/$out/generated-sources/r" \;)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_custom_package=com.melvaro.ebola
PROPS
