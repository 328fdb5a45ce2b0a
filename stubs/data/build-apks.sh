#!/bin/sh
# Rebuilds the stub API server's APKs from the manifests beside them (needs Debian's aapt and android-framework-res).
# The APKs are code-less; they exist so that getPackageArchiveInfo reads a real package name.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -M games/1001/AndroidManifest.xml -I $FW -F games/1001/files/star-puzzle.apk
tmp=$(mktemp -d)
aapt package -f -M games/1002/AndroidManifest.xml -I $FW -F "$tmp/fruit-link.apk"
rm -f games/1002/files/fruit-link-android.zip
(cd "$tmp" && zip -q -X "$OLDPWD/games/1002/files/fruit-link-android.zip" fruit-link.apk)
rm -rf "$tmp"
# -0 "" stores the padding asset uncompressed, so the package is larger than 1024 bytes.
aapt package -f -0 "" -M update/AndroidManifest.xml -A update/assets -I $FW -F update/FreeGM-Games-1.0.16.apk
