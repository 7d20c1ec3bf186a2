#!/usr/bin/env bash
# Run by mvn (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every AAR
# (transitive ones too) in target/aar/. Needs Debian's aapt + android-framework-res, unzip, and a JDK.
set -euo pipefail
cd "$(dirname "$0")"
for t in aapt unzip java; do command -v $t >/dev/null || { echo "missing $t: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
T=target GEN=target/generated-sources/r KP=target/kotlin-plugin
mkdir -p $T/classes $GEN $T/test-classes/com/android/tools

# 0. The sources that compile: src/main/java less the files listed in excluded-sources.txt (one path a line,
#    under src/main/java/com/midero/novel/; '#' starts a comment). They join the build as they compile.
rm -rf $T/main-src; mkdir -p $T/main-src; cp -r src/main/java/. $T/main-src/
sed 's/#.*//' excluded-sources.txt | while read -r f; do if [ -n "$f" ]; then rm -f "$T/main-src/com/midero/novel/$f"; fi; done

# 1. AAR code -> target/classes (Maven never puts type=aar on a classpath); collect res dirs + R packages
res=(-S src/main/res) pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
  for j in $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  # a library R class is needed only if the library was compiled against some resource (non-empty R.txt)
  if [ -s $d/R.txt ] || [ ! -f $d/R.txt ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi

# 2. aapt 1: R.java for the app and each library package (same ids), plus the binary resources apk for Robolectric
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# 3. Robolectric "build system API" config, read from the test classpath (4.18.1 reads exactly these 3 keys)
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.midero.novel
CFG

# 4. kotlin-android-extensions from the registry is built for kotlin-compiler-embeddable
#    (org.jetbrains.kotlin.com.intellij.*); kotlin-maven-plugin runs the plain kotlin-compiler (com.intellij.*).
if [ ! -f $KP/android-extensions-unshaded.jar ]; then
  cat > $KP/Unshade.java <<'JAVA'
import java.nio.file.*; import java.util.zip.*; import org.objectweb.asm.*; import org.objectweb.asm.commons.*;
public class Unshade { public static void main(String[] a) throws Exception {
  Remapper r = new Remapper(Opcodes.ASM9) { @Override public String map(String n) {
    return n.startsWith("org/jetbrains/kotlin/com/intellij/") ? n.substring("org/jetbrains/kotlin/".length()) : n; } };
  try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(a[0])));
       ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(a[1])))) {
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      byte[] b = in.readAllBytes();
      if (e.getName().endsWith(".class")) { ClassWriter w = new ClassWriter(0); new ClassReader(b).accept(new ClassRemapper(w, r), 0); b = w.toByteArray(); }
      out.putNextEntry(new ZipEntry(e.getName())); out.write(b); out.closeEntry();
    } } } }
JAVA
  java -cp "$KP/*" $KP/Unshade.java $KP/kotlin-android-extensions-*.jar $KP/android-extensions-unshaded.jar
fi
