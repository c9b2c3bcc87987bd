#!/usr/bin/env bash
# Links the app's and the AARs' resources with aapt2 into one resource apk for Robolectric, puts
# each AAR's classes where Maven compiles and tests against them, and writes the libraries' R
# classes. The committed R.java stays the app's R: its ids are kept through --stable-ids.
# Usage: link-resources.sh FRAMEWORK_RES_APK OUTPUT_APK
set -euo pipefail
framework=$1
out=$2
target=target
work=$target/aar-work
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$gen" "$target/classes" "$target/test-classes"

link_args=()
# Each AAR: its classes.jar, its compiled res/ and the package its R classes take.
unpack() { # AAR CLASSES_DIR
    local aar=$1 dest=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p "$work/$name"
    unzip -qo "$aar" -d "$work/$name"
    [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$dest"
    if [ "$dest" = "$target/classes" ]; then
        if [ -d "$work/$name/res" ]; then
            aapt2 compile --dir "$work/$name/res" -o "$work/res/$name.zip"
            link_args+=(-R "$work/res/$name.zip")
        fi
        link_args+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt2 compile --dir src/main/res -o "$work/res/app.zip"

# R.java's decimal ids as aapt2 stable ids; style fields turn '_' back into '.'.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
                           sub(";", "", $6);
                           printf "com.selveno.batterysaver:%s/%s = 0x%x\n", type, name, $6 }' \
    src/main/java/com/selveno/batterysaver/R.java > "$work/stable-ids.txt"

aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --warn-manifest-validation --stable-ids "$work/stable-ids.txt" \
    "${link_args[@]}" -R "$work/res/app.zip" --java "$gen" -o "$out"
rm "$gen/com/selveno/batterysaver/R.java"
mkdir -p "$target/merged-assets"
