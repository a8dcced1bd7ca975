#!/usr/bin/env bash
# Run by the build: puts the AARs' classes on the class path, Capacitor's sources with the R classes
# in target/gen, and links the manifest with Capacitor's and the AARs' res into the APK for Robolectric.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main res= pk= m=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
mvn -q $m:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$t/aar
mvn -q $m:copy -Dartifact=org.robolectric:android-all:14-robolectric-10818077 -DoutputDirectory=$t
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  # aapt 10 does not know the <id name="…"/> form of newer AARs
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $t/gen $t/test-classes/com/android/tools
cp -r $cap/java/. $t/gen
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages ${pk#:} \
  -M src/main/AndroidManifest.xml -S $cap/res $res -A $cap/assets \
  -I $t/android-all-14-robolectric-10818077.jar -J $t/gen -F $t/app.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
