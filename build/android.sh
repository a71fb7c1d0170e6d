#!/usr/bin/env bash
# Called by Maven (pom.xml) once it has copied the AARs: unpacks them and puts their classes on the class path, links the
# app's resources with Capacitor's and every AAR's with Debian's aapt, writes R for Capacitor and each AAR
# package, and tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
capacitor=$1 target=$2
res=(-S src/main/res -S "$capacitor/res") packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for file in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
  classes="$target/classes" aar="${file%.aar}/"
  [[ $file == "$target/test-aar/"* ]] && classes="$target/test-classes"
  rm -rf "$aar" && unzip -qqo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
  done
  [ -d "${aar}res" ] || continue
  # aapt 1 rejects <id name="…"/> in values ("Found tag id where item is expected").
  find "${aar}res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "${aar}res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
# The project keeps its own R.java, whose ids res/values/public.xml pins.
rm "$target/generated-sources/r/com/zenlalix/tv/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenlalix.tv
PROPS
