#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes into target/classes), links their res/ and the app's with Debian's aapt2
# into target/numunite.apk, writes the R classes to target/generated-sources/r, and tells
# Robolectric where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
packages=androidx.appcompat:androidx.core:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition:com.google.android.material

rm -rf "$t/aar-x" "$t/generated-sources/r"
# Compiled tests hold R's numbers inlined, which change with the resources: compile them anew
if [ -d "$t/test-classes" ]; then
    find "$t/test-classes" -name '*.class' -delete
fi
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
libs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        libs+=(-R "$dir.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$t/aar-x/app.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -o "$t/numunite.apk" \
    --java "$t/generated-sources/r" --auto-add-overlay --extra-packages "$packages" \
    "${libs[@]}" -R "$t/aar-x/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/numunite.apk
android_custom_package=com.md.numunite
PROPS
