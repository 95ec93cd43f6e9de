#!/usr/bin/env python3
"""Build step (Maven's generate-sources): puts the classes of each AAR that Maven copied to
target/aar on the class path, links the app's resources with the AARs' resources through Debian's
aapt into R.java and a resource apk, and tells Robolectric where that apk is."""
import glob, os, re, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

# aapt v1 rejects three forms that aapt2 takes; they are rewritten in the unpacked copies only.
VALUES_FIXES = [(re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
                (re.compile(r'<attr format="[^"]*" (name="android:[^"]+")'), r'<attr \1'),
                (re.compile(r'(<attr name="android:[^"]+")\s+format="[^"]*"'), r'\1')]
LAYOUT_FIXES = [(re.compile(r'"@id/'), '"@+id/')]


def rewrite(path, fixes):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = text
    for pattern, repl in fixes:
        new = pattern.sub(repl, new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def main():
    res_dirs, packages = ["src/main/res"], []
    for aar in sorted(glob.glob(f"{TARGET}/aar/*.aar")):
        out = aar[:-4]
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(out, "classes.jar")
        if os.path.exists(classes):
            with zipfile.ZipFile(classes) as z:
                z.extractall(f"{TARGET}/classes")
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
            for path in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
                rewrite(path, VALUES_FIXES)
            for path in glob.glob(os.path.join(out, "res", "layout*", "*.xml")):
                rewrite(path, LAYOUT_FIXES)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    os.makedirs(f"{TARGET}/generated-sources/r", exist_ok=True)
    apk = os.path.abspath(f"{TARGET}/resources.apk")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", FRAMEWORK, "-J", f"{TARGET}/generated-sources/r", "-F", apk]
    for res in res_dirs:
        command += ["-S", res]
    if packages:
        command += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)

    config = f"{TARGET}/classes/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\n"
                f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={os.path.abspath('src/main/assets')}\n"
                "android_custom_package=com.dalbetix.contacttagebuch\n")


if __name__ == "__main__":
    main()
