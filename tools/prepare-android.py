#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs and jars that maven-dependency-plugin copied to
target/aars into target/classes, builds the resources with Debian's aapt into
target/android/resources.ap_, and compiles the libraries' R classes. The committed
com/example/R.java stays the app's R."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
work = os.path.join(target, "aar-unpacked")
rsrc = os.path.join(target, "r-src")
apk_dir = os.path.join(target, "android")
for d in (classes, work, rsrc, apk_dir):
    os.makedirs(d, exist_ok=True)


def unpack_jar(path, label):
    with zipfile.ZipFile(path) as z:
        for n in z.namelist():
            out = os.path.join(classes, n)
            if n.endswith(".kotlin_module"):
                # The compiler finds top-level functions through these; names repeat across jars.
                out = os.path.join(classes, "META-INF", label + "-" + os.path.basename(n))
            elif n.endswith("/") or n.startswith("META-INF/") and not n.startswith("META-INF/services/"):
                continue
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with z.open(n) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)


res_dirs, packages = [], []
for path in sorted(glob.glob(os.path.join(target, "aars", "*"))):
    name = os.path.basename(path)
    if name.endswith(".jar"):
        unpack_jar(path, name)
        continue
    if not name.endswith(".aar"):
        continue
    dest = os.path.join(work, name[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(path) as z:
        z.extractall(dest)
    if os.path.exists(os.path.join(dest, "classes.jar")):
        unpack_jar(os.path.join(dest, "classes.jar"), name)
    for lib in glob.glob(os.path.join(dest, "libs", "*.jar")):
        unpack_jar(lib, name + "-" + os.path.basename(lib))
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    m = re.search(r'package="([^"]+)"', manifest)
    res = os.path.join(dest, "res")
    if m and os.path.isdir(res) and os.listdir(res):
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            text = open(f, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            if fixed != text:
                open(f, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
        if m.group(1) not in packages and m.group(1) != "com.example":
            packages.append(m.group(1))

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-S", os.path.join(root, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk",
        "--extra-packages", ":".join(packages), "-J", rsrc, "-F", os.path.join(apk_dir, "resources.ap_")]
subprocess.run(cmd, check=True)
own = os.path.join(rsrc, "com", "example", "R.java")
if os.path.exists(own):
    os.remove(own)
sources = glob.glob(os.path.join(rsrc, "**", "R.java"), recursive=True)
if sources:
    subprocess.run(["javac", "-nowarn", "-d", classes] + sources, check=True)
