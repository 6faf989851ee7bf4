#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and one aapt
# run links the app manifest, Capacitor's res and assets ($1) and the AARs' res into
# target/resources.apk and the R classes of Capacitor and of each AAR package.
set -e
cap=$1 t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=(-S "$cap/res") pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        # aapt v1 reads no <id name="x"/> shorthand.
        find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S $d/res)
    fi
    [ -s $d/R.txt ] && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}")
