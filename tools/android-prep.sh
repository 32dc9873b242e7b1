#!/usr/bin/env bash
# Prepares an Android module for a plain-JVM (Robolectric) Maven build. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin:build-classpath wrote the AAR lists.
#   1. unpacks every AAR listed in target/android/aars-{main,test}.txt (class-path order)
#   2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#      target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#   3. runs Debian's aapt (v1) over the app's res + every main AAR's res: R.java for the app package
#      and for every library package (AAR classes.jar files hold no R), plus a resource APK
#      (resources.arsc, compiled xml, binary manifest, assets) that Robolectric loads through
#      com/android/tools/test_config.properties
#   4. compiles the R classes straight into target/classes (only when resources changed), so
#      kotlinc/javac see them as binaries and don't recompile ~2 MB of R.java per library each build
# Usage: android-prep.sh <basedir> <builddir> <local-maven-repo> <java.home>
# Env:   AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk, API 29)
set -euo pipefail

BASE=${1:?basedir}
BUILD=${2:?builddir}
REPO=${3:-$HOME/.m2/repository}
JAVAC=${4:+$4/bin/}javac
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

OUT=$BUILD/android
UNPACK=$OUT/aars
GEN=$BUILD/generated-sources/r        # R.java, for reading only (not a source root)
APK=$OUT/resources.ap_
ASSETS=$OUT/assets
CLASSES=$BUILD/classes
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # <zip> <destdir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# unpack_list <list-file> <classes-dir>: prints the unpacked AAR dirs, in list order
unpack_list() {
  local list=$1 classes=$2 aar rel name dir j
  [ -s "$list" ] || return 0
  mkdir -p "$classes/.aar-stamps"
  # (build-classpath writes no trailing newline: "|| [ -n ]" keeps the last entry)
  tr ':' '\n' < "$list" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    rel=${aar#"$REPO"/}                      # g/r/o/u/p/artifactId/version/artifactId-version.aar
    if [ "$rel" != "$aar" ]; then
      name=$(dirname "$(dirname "$(dirname "$rel")")" | tr / .)_$(basename "$aar" .aar)
    else
      name=$(basename "$aar" .aar)
    fi
    dir=$UNPACK/$name
    if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
      rm -rf "$dir"; extract "$aar" "$dir"; touch "$dir/.stamp"
    fi
    if [ ! -f "$classes/.aar-stamps/$name" ] || [ "$dir/.stamp" -nt "$classes/.aar-stamps/$name" ]; then
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then extract "$j" "$classes"; fi
      done
      touch "$classes/.aar-stamps/$name"
    fi
    echo "$dir"
  done
}

mkdir -p "$UNPACK"
mapfile -t MAIN_DIRS < <(unpack_list "$OUT/aars-main.txt" "$CLASSES")
LISTED=$(tr ':' '\n' < "$OUT/aars-main.txt" | grep -c . || true)
[ "${#MAIN_DIRS[@]}" -eq "$LISTED" ] || { echo "android-prep: unpacked ${#MAIN_DIRS[@]} of $LISTED AARs" >&2; exit 1; }
unpack_list "$OUT/aars-test.txt" "$BUILD/test-classes" >/dev/null

# ---- aapt + R classes: skip when nothing changed since the last run ----
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
if [ -f "$APK" ] && [ -f "$CLASSES/${APP_PKG//.//}/R.class" ] \
   && [ -z "$(find "$MANIFEST" "$BASE/src/main/res" "$BASE/src/main/assets" "$OUT/aars-main.txt" \
                   -newer "$APK" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

RES_ARGS=(-S "$BASE/src/main/res")            # first -S wins: app resources override libraries
PKGS=(pro.userx com.mivotor.tlmutils)          # this project's own library packages (they read their R)
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
if [ -d "$BASE/src/main/assets" ]; then cp -R "$BASE/src/main/assets/." "$ASSETS/"; fi
for dir in "${MAIN_DIRS[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then cp -Rn "$dir/assets/." "$ASSETS/"; fi   # app assets win
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
CMD=("$AAPT" package -f -m --auto-add-overlay --no-version-vectors
     -M "$MANIFEST"
     "${RES_ARGS[@]}"
     -A "$ASSETS"
     -I "$FRAMEWORK_RES"
     --extra-packages "$EXTRA"
     -J "$GEN"
     -F "$APK")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
if ! "${CMD[@]}"; then
  echo "android-prep: aapt failed; command in $OUT/aapt-command.txt" >&2
  rm -f "$APK"; exit 1
fi

# R ids may have changed: make maven-compiler-plugin recompile every main Java source (javac inlines
# R constants; it would otherwise report "Nothing to compile"). Kotlin always recompiles in full.
rm -rf "$BUILD/maven-status/maven-compiler-plugin/compile"
find "$GEN" -name R.java > "$OUT/r-sources.txt"
if ! "$JAVAC" -nowarn -encoding UTF-8 -d "$CLASSES" @"$OUT/r-sources.txt"; then
  rm -f "$APK"; exit 1
fi
echo "android-prep: aapt linked $(( ${#RES_ARGS[@]} / 2 )) res dirs; R classes for $APP_PKG + ${#PKGS[@]} library packages; $APK"
