#!/usr/bin/env bash
# The Android part of the Maven build (no Android Gradle plugin here):
# unpacks the AARs copied to target/aar, puts their classes into target/classes, runs Debian's aapt
# for the R classes and target/resources.ap_, writes Robolectric's test config, and builds the
# native stand-in libraries from stubs/native.
# Arguments: <target dir> <java home> <framework-res.apk>
set -euo pipefail
target=$1
java_home=$2
framework_res=$3
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$target/native"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # The AAR's classes go on the class path through target/classes; Robolectric's own
        # AARs (androidx.test) are needed by the tests alone.
        case "$name" in
            monitor|espresso-idling-resource) out="$target/test-classes" ;;
            *) out="$target/classes" ;;
        esac
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$out" -x "META-INF/*" || [ $? -eq 11 ]
            fi
        done
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The app's own R class, which the code imports.
packages+=(com.sytenia.background)

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework_res" \
    -J "$target/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sytenia.background
EOF

# The game's native libraries are stood in for by one C file, built under both library names.
for lib in SyteNiaPlugin adventuresync; do
    gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$lib.so" "$base"/stubs/native/*.c
done
