#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs of target/aars into target/classes,
# compiles src/main/res with the AARs' resources by Debian's aapt into target/resources.ap_ and the
# libraries' R classes, and makes the stand-in servers' certificate, trust store and hosts file.
# Usage: build/android-res.sh <maven local repository>
set -euo pipefail
export LC_ALL=C
repo=$1
t=target
fw=/usr/share/android-framework-res/framework-res.apk
all=$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen" "$t/attrs" "$t/resources.ap_"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/attrs/res/values"

res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not read aapt2's <id name="x"/>
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'  || true
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done

# The android attrs that android-all has and framework-res lacks (lStar...), at their real ids.
javap -cp "$all" -constants 'android.R$attr' \
  | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort > "$t/attrs/all.txt"
aapt dump resources "$fw" | sed -n 's/.* android:^*attr[a-z-]*\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$t/attrs/fw.txt"
{
  echo '<resources>'
  join -v1 "$t/attrs/all.txt" "$t/attrs/fw.txt" | while read -r n id; do
    printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"
  done
  echo '</resources>'
} > "$t/attrs/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/attrs/AndroidManifest.xml"
aapt package -f -x -M "$t/attrs/AndroidManifest.xml" -S "$t/attrs/res" -I "$fw" -F "$t/attrs/attrs.apk" 2>&1 | grep -v 'ResourceType W' || true

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" -I "$t/attrs/attrs.apk" \
  -J "$gen" -F "$t/resources.ap_" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | grep -v 'ResourceType W' || true
[ -f "$t/resources.ap_" ]
# The committed R.java files stand for these two.
rm -f "$gen/com/zalsanix/livewatch/R.java" "$gen/androidx/recyclerview/R.java"

# The stand-in servers: one certificate for the hosts the code names, a trust store and a hosts file.
s=$t/stub
hosts="api.chatroom.example live-recordings.example media-bucket.example updates.example scoreboard.example scores.example"
if [ ! -f "$s/trust.p12" ]; then
  mkdir -p "$s/data"
  san=$(echo $hosts | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=livewatch-stub -addext "subjectAltName=$san" \
    -keyout "$s/key.pem" -out "$s/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$s/cert.pem" -keystore "$s/trust.p12" \
    -storetype PKCS12 -storepass livewatch >/dev/null
fi
echo "127.0.0.1 localhost $(hostname) $hosts" > "$s/hosts"
