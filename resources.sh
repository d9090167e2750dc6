#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar and target/test-aar:
# unpacks each AAR's classes into target/classes (target/test-classes for the tests' own), makes
# the R classes of the app and of every AAR with aapt, and writes target/resources.apk, which
# Robolectric reads (src/test/resources/com/android/tools).
# Usage: bash resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/aar-unpacked" "$gen" "$out/classes" "$out/test-classes"

for aar in "$out"/test-aar/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$out/test-aar/classes.jar"
    unzip -q -o "$out/test-aar/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the shorthand <id name="…"/> of newer AARs.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.apk"
javac -nowarn -d "$out/classes" $(find "$gen" -name R.java)
