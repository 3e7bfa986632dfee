#!/usr/bin/env bash
# Puts the support library AARs on the class paths and makes R with aapt.
# Arguments: the build folder, the compile-scope AARs, the test-scope AARs (each list space-separated).
set -euo pipefail
build=$1
main_aars=$2
test_aars=$3
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/aar" "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

res_args=()
packages=()
unpack() { # $1 AAR, $2 class folder
    local dir="$build/aar/$(echo "$1" | md5sum | cut -c1-12)"
    rm -rf "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$build/classes" ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in $main_aars; do unpack "$aar" "$build/classes"; done
for aar in $test_aars; do
    case " $main_aars " in *" $aar "*) ;; *) unpack "$aar" "$build/test-classes" ;; esac
done

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"

echo "android_resource_apk=$build/resources.ap_" > "$build/test-classes/com/android/tools/test_config.properties"
