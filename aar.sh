#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes in target/classes, and makes R with Debian's aapt from the app's
# resources merged with theirs (target/resources.ap_ is what Robolectric reads).
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
res=() packages=fr.velvovan.ivet_core:fr.velvovan.ivet_push:fr.velvovan.ivet_scanner
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither <id name=.../> nor android:lStar
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
            -e 's/ *android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
    -F $t/resources.ap_ --extra-packages "$packages"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
