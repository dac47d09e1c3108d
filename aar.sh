#!/bin/bash
# Run by the build (pom.xml): unpacks each AAR in target/aar into a folder of its own, puts its
# classes.jar's classes in target/classes, then makes R and target/app.apk with Debian's aapt.
set -e
cd target
mkdir -p classes generated-sources/r
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "../../$f")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
done
s=aar/com.android.support
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S $s.appcompat-v7-28.0.0/res -S $s.support-compat-28.0.0/res -S $s.coordinatorlayout-28.0.0/res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
