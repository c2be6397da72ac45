#!/usr/bin/env bash
# Maven has no Android build: this puts the classes of each AAR on the class path (main AARs into
# target/classes, test-only ones into target/test-classes), links src/main/res with the AARs'
# resources through aapt into R and target/resources.ap_, and tells Robolectric where they are.
# Arguments: the class path of the main AARs, then that of all AARs (both from build-classpath).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
IFS=: read -ra all <<< "$2"
for aar in "${all[@]}"; do
    [ -n "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [[ ":$1:" == *":$aar:"* ]]; then
        classes="$target/classes"
        if [ -d "$dir/res" ]; then
            # aapt v1 wants <item type="id" name=.../> where newer AARs write <id name=.../>.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    else
        classes="$target/test-classes"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=at.prilara.biometrics
EOF
