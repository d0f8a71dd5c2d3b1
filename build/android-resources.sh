#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml in generate-sources: puts the classes of
# each AAR on the class path (target/classes), makes the libraries' R classes and the resource
# package with Debian's aapt, and writes the test_config.properties that Robolectric reads.
# The app's own R.java is the committed one, so the one that aapt writes is dropped.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
generated=$target/generated-sources/r
rm -rf "$target/aar" "$generated"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$generated"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
        fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only in the form <item type="id" name=".."/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$target/resources.ap_"
rm -f "$generated/ru/talmerio/smartoffice/roomtablet/pwalocker/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.talmerio.smartoffice.roomtablet.pwalocker
EOF
