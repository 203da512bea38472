#!/bin/sh
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied into target/aar, puts their
# classes on the class path (target/classes), and links the app's resources with theirs through
# Debian's aapt, which writes R for the app and for every library package and the resource apk
# that Robolectric loads. Also makes the membership stand-in's key once (stubs/, README).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=""
pkgs=""
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    --extra-packages "${pkgs#:}" -J $T/generated-sources/r -F $T/app.apk
if [ ! -f $T/members.p12 ]; then
    keytool -genkeypair -keystore $T/members.p12 -storetype PKCS12 -storepass changeit \
        -alias members -keyalg RSA -keysize 2048 -validity 3650 -dname CN=members.example \
        -ext SAN=dns:members.example,dns:service.example >/dev/null 2>&1
fi
