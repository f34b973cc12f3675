#!/bin/bash
# Build step: unpacks the AARs (Jetifier first where they need it), puts their classes on the class paths,
# and compiles and links all resources with Debian's aapt2 into R.java and the resource apk Robolectric loads.
# Usage: build/aar.sh BUILD_DIR   (run from the project root)
set -euo pipefail
shopt -s nullglob
B=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$B/aar/x
mkdir -p $X $B/aar/flat $B/aar/jet $B/classes $B/test-classes $B/generated-sources/r
for f in $B/aar/main/core-0.9.6.0.aar $B/aar/main/library-1.4.2.aar; do
  [ -f $B/aar/jet/$(basename $f) ] || java -cp "$B/jetifier/*" build/Jetify.java $f $B/aar/jet/$(basename $f)
  cp $B/aar/jet/$(basename $f) $f
done
unpack() { # aar, class output dir
  local name; name=$(basename $1 .aar)
  if [ ! -d $X/$name ]; then
    unzip -q -o $1 -d $X/$name
    [ -f $X/$name/classes.jar ] && unzip -q -o $X/$name/classes.jar -d $2 -x 'META-INF/*'
    for j in $X/$name/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $2 -x 'META-INF/*'; done
    if [ -d $X/$name/res ] && [ -n "$(ls -A $X/$name/res)" ]; then
      aapt2 compile --dir $X/$name/res -o $B/aar/flat/$name.zip
    fi
  fi
}
for a in $B/aar/main/*.aar; do unpack $a $B/classes; done
for a in $B/aar/test/*.aar; do unpack $a $B/test-classes; done
packages=com.telroto.lightcontrol.library
overlays=()
for a in $B/aar/main/*.aar; do
  name=$(basename $a .aar)
  [ -f $B/aar/flat/$name.zip ] && overlays+=(-R $B/aar/flat/$name.zip)
  if [ -s $X/$name/R.txt ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $X/$name/AndroidManifest.xml | head -1)
  fi
done
rm -f $B/aar/flat/app.zip
aapt2 compile --dir src/main/res -o $B/aar/flat/app.zip
rm -rf $B/generated-sources/r && mkdir -p $B/generated-sources/r
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R $B/aar/flat/app.zip \
  --java $B/generated-sources/r --custom-package com.telroto.lightcontrol --extra-packages $packages -o $B/resources.apk
