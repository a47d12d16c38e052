#!/bin/bash
# Run by Maven: brings Capacitor, puts the AARs' classes on the class path and links all res
# into target/app.apk for Robolectric, with R for Capacitor and each AAR.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
rm -rf target/aar-x target/gen && mkdir -p target/classes target/gen target/aar-x
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in target/dependency/*.aar; do
    d=target/aar-x/$(basename $aar .aar)
    unzip -qo $aar -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d target/classes
    done
    # Debian's aapt v1 knows neither API 31's android:lStar nor <id name=…/>.
    [ -f $d/res/values/values.xml ] && sed -i -e 's|"android:lStar"/>|"android_lStar" format="float"/>|' \
        -e 's|<id name=|<item type="id" name=|g' $d/res/values/values.xml
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/gen \
    --custom-package com.getcapacitor.android --extra-packages $pkgs
