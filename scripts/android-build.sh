#!/usr/bin/env bash
# Android's part of the Maven build (generate-sources), done with Debian's aapt (v1):
# - takes classes.jar out of each AAR that target/aar holds into target/classes, and its res/ beside it;
# - rewrites the few aapt2-only forms of the libraries' resources that aapt v1 does not read;
# - compiles src/main/res with the libraries' res/ into target/secretary.apk, and makes R for the app
#   and for each library package;
# - makes BuildConfig from src/main/java with API_BASE_URL set to $1;
# - tells Robolectric where the manifest and the compiled resources are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
api_base_url=${1:?api base url}
out=$PWD/target
gen=$out/generated-sources/android
rm -rf "$out/aar-res" "$gen"
mkdir -p "$out/aar-res" "$out/classes/com/android/tools" "$gen/com/cyrotor/secretary"
packages=()
res_args=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1: <id name=".."/> is written <item type="id" name=".."/>; a layout may name @id/x
        # before x is declared, which aapt v1 reads only as @+id/x.
        # An attr of the android: namespace may not be given a format again; the framework (Android 10's,
        # which aapt compiles against) has none of the v31 resources.
        rm -rf "$dir"/res/*-v31
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$out/secretary.apk"
# android:lStar (API 31) is not in Android 10's framework: its styleable index is that of the library's
# own lStar attr, which the libraries read beside it.
find "$gen" -name R.java -exec sed -i -E \
    's#^(\s*public static final int ColorStateListItem_)lStar(\s*=\s*[0-9]+;)#&\n\1android_lStar\2#' {} +
sed -E "s#(API_BASE_URL = )\"[^\"]*\"#\1\"$api_base_url\"#" \
    src/main/java/com/cyrotor/secretary/BuildConfig.java > "$gen/com/cyrotor/secretary/BuildConfig.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/secretary.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cyrotor.secretary
PROPS
