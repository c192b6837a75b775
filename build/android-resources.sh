#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AAR dependencies' classes on the class path and runs
# aapt once, writing R.java for the app and every library package, and the resource APK that
# Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res_args=()
packages=(com.delitestudio.drawer)
for aar in "$target"/aars/runtime/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as <item type="id">.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Test-only AARs (androidx.test from Robolectric) go on surefire's class path, out of its test scan.
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/runtime/$(basename "$aar")" ] && continue
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-aar-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S stubs/drawer/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The JVM host (JDK 16+) lacks the class behind javax.security.cert.X509Certificate.getInstance();
# surefire patches this stand-in into java.base.
rm -rf "$target/jdk-patch"
javac -nowarn -d "$target/jdk-patch" stubs/jdk/com/sun/security/cert/internal/x509/X509V1CertImpl.java
