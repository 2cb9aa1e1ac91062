#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the classpath (the app's in
# target/classes, the tests' own in target/aar-test-classes, which surefire adds), makes R and
# the resource APK with Debian's aapt, and tells Robolectric where the app's manifest and
# resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # AAR, folder its classes go to
  local dir=$target/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$2"
}

# Dependents before their dependencies, so that a library's own resources win over those it uses.
res=(-S src/main/res)
packages=()
for aar in target/aars/main/design-*.aar target/aars/main/appcompat-*.aar target/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$target/aar/$name" ] && continue
  unpack "$aar" "$target/classes"
  [ -n "$(ls -A "$target/aar/$name/res" 2>/dev/null)" ] && res+=(-S "$target/aar/$name/res")
  packages+=("$(grep -o 'package="[^"]*"' "$target/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in target/aars/all/*.aar; do
  [ -e "target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/aar-test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garmerio.calculator
EOF
