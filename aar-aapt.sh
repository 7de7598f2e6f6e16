#!/bin/sh
# Android libraries (AARs) and resources for a plain Maven build: no Gradle, no Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath has
# written the AAR lists target/aars.txt (compile+runtime scope) and target/test-aars.txt (test only).
#
#  1. unpacks each AAR into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (test-only AARs such as androidx.test:monitor: into target/test-classes);
#     META-INF/services files are concatenated, not overwritten
#  2. runs Debian's aapt (v1) over src/main/res plus every AAR's res/ (app first = wins):
#     R.java for the app package and for every library package -> target/generated-sources/aapt
#     resources.arsc + compiled XML + assets -> target/resources.ap_ (Robolectric's
#     android_resource_apk, see src/test/resources/com/android/tools/test_config.properties)
#
# Needs: apt-get install aapt android-framework-res unzip      (same packages on amd64 and arm64)
# Usage: sh aar-aapt.sh <project.basedir> <project.build.directory>
set -eu
base=$1
target=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/aapt
log=$target/aapt.log
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

# unzip_jar JAR DIR: classes into DIR; META-INF/services/* appended so plugins of all jars stay listed
unzip_jar() {
  unzip -qo "$1" -d "$2" -x 'META-INF/services/*' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
  for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null || true); do
    case $s in */) continue ;; esac
    mkdir -p "$2/META-INF/services"
    unzip -p "$1" "$s" >> "$2/$s"
    echo >> "$2/$s"
  done
}

# unpack_aars LIST CLASSES_DIR: LIST holds AAR paths joined by ':' (build-classpath output)
unpack_aars() {
  [ -s "$1" ] || return 0
  old_ifs=$IFS; IFS=:
  for aar in $(cat "$1"); do
    IFS=$old_ifs
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt v1 reads <item type="id" name="x"/> but not aapt2's short form <id name="x"/>
    for f in "$dir"/res/values*/*.xml; do
      [ -f "$f" ] && grep -q '<id ' "$f" && sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$f"
    done
    [ -f "$dir/classes.jar" ] && unzip_jar "$dir/classes.jar" "$2"
    for j in "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip_jar "$j" "$2"
    done
  done
  IFS=$old_ifs
}

rm -rf "$target/aar" "$target/classes/META-INF/services" "$target/test-classes/META-INF/services"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
unpack_aars "$target/aars.txt" "$target/classes"
unpack_aars "$target/test-aars.txt" "$target/test-classes"

# -S/-A arguments (app first) and the library packages that need an R class (non-empty R.txt)
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
set -- -S "$base/src/main/res"
[ -d "$base/src/main/assets" ] && set -- "$@" -A "$base/src/main/assets"
pkgs=""
old_ifs=$IFS; IFS=:
for aar in $(cat "$target/aars.txt" 2>/dev/null); do
  IFS=$old_ifs
  d=$target/aar/$(basename "$aar" .aar)
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  [ -d "$d/assets" ] && set -- "$@" -A "$d/assets"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$app_pkg:$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs${pkgs:+:}$p" ;; esac
  fi
done
IFS=$old_ifs

# framework-res.apk is Android 10's (API 29). Framework attributes added later that AAR resources
# name (androidx.core 1.7+ declares android:lStar, API 31) come from a tiny extra "android" package
# built here with aapt -x; the id is android.R.attr.lStar's, so the apk works on newer Androids.
extra=$target/aapt-android-extra
mkdir -p "$extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra.apk" > "$log" 2>&1 || { cat "$log" >&2; exit 1; }

rm -rf "$gen"
mkdir -p "$gen"
status=0
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" -I "$extra.apk" -J "$gen" -F "$target/resources.ap_" \
  ${pkgs:+--extra-packages "$pkgs"} "$@" >> "$log" 2>&1 || status=$?
# two "android" packages make aapt print 'ResourceType W ... entry count' lines: harmless
grep -v '^ResourceType W' "$log" >&2 || true
echo "R classes: $app_pkg${pkgs:+:$pkgs}" >> "$log"
exit $status
