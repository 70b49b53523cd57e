#!/bin/sh
# Android resources + AAR libraries for a plain Maven build.  Run by Maven (exec-maven-plugin,
# generate-sources) after maven-dependency-plugin copied the AARs to target/aar (compile/runtime)
# and target/aar-test (test-only).  For every AAR it
#   - unpacks it to target/aar[-test]/<name>/,
#   - unzips its classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes),
#     which puts the classes on the compile and the test class path,
#   - hands its res/ to aapt (-S) and its package to --extra-packages (so androidx.appcompat.R etc. exist).
# aapt writes R.java files to target/generated-sources/r and the binary resources to target/resources.ap_.
set -eu
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() {  # unpack <dir holding *.aar> <class output dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qq -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
    done
  done
}

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

# R classes that the code imports besides the app's own
res="" pkgs=":com.facebook:com.pelvivio.passport:com.pelvivio.mobile.reminder:com.pelvivio.aps.runner"
for d in "$T"/aar/*/; do
  if [ -n "$(ls -A "${d}res" 2>/dev/null)" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand of newer AARs (savedstate 1.1, lifecycle 2.3+)
    find "${d}res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
    # the support library's resources are androidx's under their old names: they get an R, not a second copy
    case "$pkg" in android.support.*) ;; *) res="$res -S ${d}res" ;; esac
    pkgs="$pkgs:$pkg"
  fi
done

assets=""; [ -d src/main/assets ] && assets=src/main/assets
# $res is deliberately unquoted: it is a list of "-S dir" words (paths without spaces).
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $res \
  ${assets:+-A "$assets"} \
  -I "$FRAMEWORK" \
  ${pkgs:+--extra-packages "${pkgs#:}"} \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
