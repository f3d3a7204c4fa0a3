#!/usr/bin/env bash
# Android steps Maven has no plugin for, called from pom.xml.
#   resources <framework-res.apk>: unpacks the AARs that Maven copied to target/aars (classes into
#     target/classes) and target/test-aars (into target/test-libs), then runs aapt over
#     src/main/res and every AAR's res, writing R.java and target/resources.ap_.
#   native <java.home>: builds native-lib from src/main/cpp for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target

case "$1" in
resources)
    mkdir -p "$t/classes" "$t/test-libs" "$t/generated-sources/r" "$t/tmp"
    res=(-S src/main/res)
    packages=()
    for aar in "$t"/aars/*.aar; do
        dir="${aar%.aar}"
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
        done
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
    for aar in "$t"/test-aars/*.aar; do
        [ -f "$aar" ] || continue
        unzip -p "$aar" classes.jar > "$t/tmp/classes.jar"
        unzip -qo "$t/tmp/classes.jar" -d "$t/test-libs"
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" "${res[@]}" \
        --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
    ;;
native)
    mkdir -p "$t/native"
    gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" \
        -o "$t/native/libnative-lib.so" src/main/cpp/native-lib.c
    ;;
esac
