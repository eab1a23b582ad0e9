#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to TARGET/aar, puts their classes beside the
# app's (test-only AARs beside the tests'), and runs Debian's aapt once: it makes R for the app and
# for each support package whose code reads its own R, and links the resources, assets and
# manifest into TARGET/app.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
res=()
packages=()
for file in "$aars"/*.aar; do
    name=$(basename "$file" .aar)
    dir=$aars/$name
    case $name in
        androidx.test*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir" "$classes"
        (cd "$dir" && jar xf "$file")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
        touch "$dir/.unpacked"
    fi
    case $name in androidx.test*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

generated=$target/generated-sources/r
rm -rf "$generated" && mkdir -p "$generated"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$generated" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.lanlevan.podcast
PROPERTIES
