#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun at generate-sources):
# unpacks the aar libraries onto the class path, installs the Cordova packages from npm,
# and has Debian's aapt make R and the resources apk (with the assets) that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
cd "$base"

[ -d node_modules/cordova-plugin-camera ] || npm ci --ignore-scripts --no-audit --no-fund

# unpack_aars <aar folder> <classes folder>: classes and jars into the class path,
# res folders and library packages for aapt
res_args=()
packages=()
unpack_aars() {
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # the test scope holds the app's aars too
        [ "$1" != "$target/aars" ] && [ -e "$target/aars/$name.aar" ] && continue
        dir=$target/aar/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read the aapt2 shorthand <id name="x"/>
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack_aars "$target/aars" "$target/classes"
unpack_aars "$target/test-aars" "$target/test-classes"

# the camera plugin's provider paths, and cordova.js beside native.html
mkdir -p "$target/plugin-res/xml" "$target/assets"
cp node_modules/cordova-plugin-camera/src/android/xml/camera_provider_paths.xml "$target/plugin-res/xml/"
cp -r android/assets/. "$target/assets/"
cp node_modules/cordova-android/templates/project/assets/www/cordova.js "$target/assets/www/"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$target/plugin-res" "${res_args[@]}" \
    -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

config=$target/generated-test-resources/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solberix.optimus
PROPS
