#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR libraries that
# copy-dependencies put in target/aars, compiles the app's and the libraries' resources with
# Debian's aapt into target/resources.apk, and writes the R classes of the libraries and the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../.."
top=$(pwd)
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/test-config"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-config/com/android/tools" "$t/assets"

res=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 (API 29) can't read three forms that current libraries use.
        find "$dir/res" -name '*.xml' -exec sed -E -i \
            -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's/ ?android:lStar="[^"]*"//g' -e 's#<attr name="android:lStar" ?/>##g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$t/assets" \
    -I "$framework" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.apk"

# The app's own R class is committed with its numbers; aapt's copy of it is dropped.
rm -f "$t/generated-sources/r/ins/app/dotproject/R.java"

# androidx.core reads this field, which aapt 1 doesn't write since it drops android:lStar.
find "$t/generated-sources/r" -name R.java -exec perl -0 -i -pe \
    's/(public static final int ColorStateListItem_lStar = (\d+);)/$1 public static final int ColorStateListItem_android_lStar = $2;/' {} +

cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=ins.app.dotproject
EOF
