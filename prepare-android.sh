#!/usr/bin/env bash
# Runs in Maven's generate-sources, after copy-dependencies has put the AARs in target/aar.
# Unpacks each AAR's classes (test-only ones, androidx.test, to target/test-classes), then links the
# app's resources with theirs with Debian's aapt: the libraries' R classes go to
# target/generated-sources/r, the resource APK that Robolectric reads to target/resources.ap_.
# The app's own R.java is hand-written; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$t/classes"
    [[ $name == androidx.test.* ]] && classes="$t/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [[ $name == androidx.test.* ]] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read <id name=…/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
