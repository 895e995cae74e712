#!/usr/bin/env bash
# Android build step that Gradle would do: puts the AARs' classes on the class path and makes R
# (for this app and for each AAR package) plus the resources apk that Robolectric loads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/aar-ids" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar" "$t/aar-ids/values" "$t/generated-sources/r"
pkgs=()
ids=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$t/aar/$n"
  (cd "$t/aar/$n" && jar xf "../../aars/$n.aar" classes.jar R.txt AndroidManifest.xml)
  [ -f "$t/aar/$n/classes.jar" ] && (cd "$t/classes" && jar xf "../aar/$n/classes.jar")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml" | head -n 1)
  # src/main/java already holds androidx.viewpager.R.
  [ -n "$p" ] && [ "$p" != androidx.viewpager ] && pkgs+=("$p")
  [ -f "$t/aar/$n/R.txt" ] && ids+=($(awk '$2 == "id" {print $3}' "$t/aar/$n/R.txt"))
done
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  printf '%s\n' "${ids[@]}" | sort -u | grep . | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$t/aar-ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$t/aar-ids" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$t/resources.ap_"
