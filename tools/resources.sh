#!/bin/bash
# Run by Maven in generate-sources: puts the unpacked AARs' classes in target/classes, builds the
# bundled database from src/main/sql, makes R with Debian's aapt and tells Robolectric where the
# resource apk is.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r $out/assets $out/test-classes/com/android/tools
res=() pkgs=()
# An AAR class that stubs/java has a stand-in for is not unpacked: the stand-in compiles in its place.
stubbed=$(cd stubs/java && find . -name '*.java' | sed 's|^\./||; s|\.java$|.class|')
for file in $out/aar/*.aar; do
    aar=${file%.aar}
    [ "$aar" -nt "$file" ] || (rm -rf "$aar" && mkdir "$aar" && cd "$aar" && jar xf "../$(basename "$file")")
    [ -f "$aar/classes.jar" ] && (cd $out/classes && jar tf "../../$aar/classes.jar" | grep -v -e '/$' -e '^META-INF/' \
        | grep -vxF "$stubbed" | xargs -r jar xf "../../$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        # Debian's aapt (v1) does not know the <id name=".."/> tag
        find "$aar/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$aar/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -f $out/assets/ordermgmt.sqlite
python3 -c 'import sqlite3,sys; db=sqlite3.connect(sys.argv[1]); db.executescript(open(sys.argv[2], encoding="utf-8").read()); db.commit()' \
    $out/assets/ordermgmt.sqlite src/main/sql/ordermgmt.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $out/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ar.com.mineren.mobile
PROPS
