#!/usr/bin/env bash
# Build step run by Maven: puts the androidx AARs' classes in target/classes, packages their
# resources with the app's through Debian's aapt, and tells Robolectric where the package is.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x classes r test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # This aapt knows ids only in the <item type="id"> form.
    grep -rl '<id name' "$dir/res" | xargs -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its hand-kept R.java; the libraries' R classes are compiled here.
rm -r r/io/bellaria
javac -nowarn -d classes $(find r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=io.bellaria.browser
PROPS
