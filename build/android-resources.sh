#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks each AAR, puts its classes on the class path
# (target/classes), runs aapt once over the app's res and every AAR's res (R for every package,
# final ids) and writes Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() assets=() pkgs=()
for f in "$T"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    d="$T/aars/$n"
    unzip -qo "$f" -d "$d"
    # some classes.jar are empty: let unzip "fail" there
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" || true
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" || true
    done
    # the com.android.support 28.0.0 attrs clash with androidx's: their classes alone are needed
    case "$n" in com.android.support.*) continue ;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && assets+=(-A "$d/assets")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' com.gallemex.sdk "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.belvodor.phwando
PROPS
