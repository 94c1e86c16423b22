#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the classes of each AAR on the class path (Maven itself
# does not), links the app's resources with those of the AARs through Debian's aapt, and tells
# Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"

# Unpacks the classes.jar of AAR $1 into folder $2.
classes() {
  unzip -p "$1" classes.jar > "$t/aar-res/classes.jar" && unzip -qo "$t/aar-res/classes.jar" -d "$2"
}

res=() packages=()
for aar in "$t"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  classes "$aar" "$t/classes"
  if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$t/aar-res/$name"
    res+=(-S "$t/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml")")
  fi
done
for aar in "$t"/aars/test/*.aar; do
  classes "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"

echo "android_resource_apk=$PWD/$t/resources.apk" > "$t/test-classes/com/android/tools/test_config.properties"
