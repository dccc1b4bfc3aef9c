# Unpacks the AndroidX AARs (classes into target/classes) and compiles the app's resources with
# Debian's aapt into R and target/resources.ap_. Run by Maven in generate-sources.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes
S=""; P=""
for f in $T/aars/*.aar; do d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then grep -rl "<id " $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'; S="$S -S $d/res"; fi
  [ -s $d/R.txt ] && P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -A src/main/assets \
  -F $T/resources.ap_ --extra-packages ${P#:}
