#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources phase), run with the project folder as cwd:
#  1. the AARs are unpacked; their classes.jar (and libs/*.jar) go into target/classes, androidx.test's into
#     target/test-classes, so javac, kotlinc and Robolectric see them;
#  2. Debian's aapt compiles src/main/res with every library's res/ into target/resources.ap_ and
#     writes R for the app and each library package (final ids, so switch on R.id compiles);
#  3. g++ builds the app's JNI library (src/main/cpp) into target/native against Debian's OpenCV;
#  4. Robolectric's test_config.properties points at the resource APK and the manifest.
set -euo pipefail
root=$(pwd)
t=$root/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/libres" "$t/native"

for file in "$t"/aar-files/*.aar; do
  dir=$t/aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

res_args=()
packages=()
for aar in "$t"/aars/*/; do
  name=$(basename "$aar")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  dest=$t/classes
  case "$package" in androidx.test*) dest=$t/test-classes ;; esac
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$t/classes" ] || continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    lib=$t/libres/$name
    if [ ! -d "$lib" ]; then
      cp -r "$aar/res" "$lib"
      # The three mends that make Debian's aapt accept these libraries.
      find "$lib" -path '*/values*/*.xml' -exec perl -pi \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr $1#g; s#<attr (name="android:[^"]*") format="[^"]*"#<attr $1#g' {} +
      find "$lib" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    res_args+=(-S "$lib")
    packages+=("$package")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$extra"

if [ -d src/main/cpp ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  g++ -std=c++17 -O2 -shared -fPIC src/main/cpp/*.cpp -I"$jdk/include" -I"$jdk/include/linux" \
    $(pkg-config --cflags --libs opencv4) -o "$t/native/libhello-jni.so"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.drarivan.motiondetector
EOF
