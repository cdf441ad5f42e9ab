#!/usr/bin/env python3
"""Android half of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the classes of each AAR (target/aars/main -> target/classes, target/aars/test -> target/test-classes),
   keeping every META-INF/*.kotlin_module under a unique name.
2. Makes the R classes of the app and of the libraries with Debian's aapt, in one run and one set of ids, after
   bringing the libraries' resources down to what aapt1 and the Android 10 framework-res know.
3. Compiles R.java into target/classes and writes Robolectric's test_config.properties.
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AND = os.path.join(T, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.pelriza.manager"


def unpack(aar_dir, dest):
    os.makedirs(dest, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        nom = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for j in jars:
                tmp = os.path.join(AND, "jars", nom + "_" + os.path.basename(j))
                os.makedirs(os.path.dirname(tmp), exist_ok=True)
                with open(tmp, "wb") as f:
                    f.write(z.read(j))
                with zipfile.ZipFile(tmp) as cj:
                    for e in cj.infolist():
                        if e.is_dir():
                            continue
                        name = e.filename
                        if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                            name = "META-INF/" + nom + "__" + os.path.basename(name)
                        out = os.path.join(dest, name)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(cj.read(e))


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set()
    for m in re.finditer(r"spec resource 0x\w+ android:(\w+)/(\S+): flags=0x(\w+)", out):
        if int(m.group(3), 16) & 0x40000000:
            known.add((m.group(1), m.group(2)))
    return known


DEFAUTS = {"dimen": "0dp", "color": "#00000000", "integer": "0", "bool": "false",
           "drawable": "@android:color/transparent"}


def nettoyer(texte, known):
    """Brings a library's resource XML down to what aapt1 and the Android 10 framework know."""
    texte = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', texte)

    def valeur(m):
        typ, nom = m.group(1), m.group(2)
        if (typ, nom) in known or typ == "attr" and ("attr", nom) in known:
            return m.group(0)
        return DEFAUTS.get(typ, "@null")
    texte = re.sub(r"@android:(\w+)/([\w.]+)", valeur, texte)
    texte = re.sub(r"\?android:(?:attr/)?([\w.]+)",
                   lambda m: m.group(0) if ("attr", m.group(1)) in known else "@null", texte)
    # Unknown android: attributes: in layouts (android:x="..."), in styles (<item name="android:x">) and in
    # declare-styleable (<attr name="android:x"/>).
    texte = re.sub(r"\s+android:(\w+)=\"[^\"]*\"",
                   lambda m: m.group(0) if ("attr", m.group(1)) in known or m.group(1) in ("id", "name") else "",
                   texte)
    texte = re.sub(r"<item name=\"android:(\w+)\"[^>]*>.*?</item>",
                   lambda m: m.group(0) if ("attr", m.group(1)) in known else "", texte, flags=re.S)
    texte = re.sub(r"<item name=\"android:(\w+)\"[^>]*/>",
                   lambda m: m.group(0) if ("attr", m.group(1)) in known else "", texte)
    texte = re.sub(r"<attr name=\"android:(\w+)\"\s*/>",
                   lambda m: m.group(0) if ("attr", m.group(1)) in known else "", texte)
    return texte


def ressources(aar_dirs, known):
    res_dirs, paquets = [], []
    for aar_dir in aar_dirs:
        for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
            nom = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                noms = z.namelist()
                if "R.txt" in noms and z.read("R.txt").strip():
                    man = z.read("AndroidManifest.xml").decode("utf-8", "replace")
                    p = re.search(r"package=\"([^\"]+)\"", man)
                    if p and p.group(1) not in paquets:
                        paquets.append(p.group(1))
                fichiers = [n for n in noms if n.startswith("res/") and not n.endswith("/")]
                if not fichiers:
                    continue
                dest = os.path.join(AND, "res", nom)
                for n in fichiers:
                    out = os.path.join(dest, n[4:])
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(n)
                    if n.endswith(".xml"):
                        data = nettoyer(data.decode("utf-8"), known).encode("utf-8")
                    with open(out, "wb") as f:
                        f.write(data)
                res_dirs.append(dest)
    return res_dirs, paquets


def manifeste(test_activities):
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8") as f:
        texte = f.read()
    ajout = "".join(f'\n        <activity android:name="{a}" android:exported="true"/>' for a in test_activities)
    texte = texte.replace("</application>", ajout + "\n    </application>", 1)
    out = os.path.join(AND, "AndroidManifest.xml")
    with open(out, "w", encoding="utf-8") as f:
        f.write(texte)
    return out


def empreinte():
    """Inputs of this step; when they have not changed since the last run, there is nothing to redo."""
    h = hashlib.sha256()
    for f in sorted(glob.glob(os.path.join(T, "aars/*/*.aar")) + [os.path.join(ROOT, "src/main/AndroidManifest.xml")]
                    + glob.glob(os.path.join(ROOT, "src/main/res/**/*"), recursive=True)):
        if os.path.isfile(f):
            h.update(f.encode() + str(os.path.getsize(f)).encode())
            with open(f, "rb") as x:
                h.update(hashlib.sha256(x.read()).digest())
    return h.hexdigest()


def main():
    tampon = os.path.join(T, "android.stamp")
    signe = empreinte()
    cfg = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    if os.path.exists(tampon) and open(tampon).read() == signe and os.path.exists(cfg) \
            and os.path.isdir(os.path.join(T, "classes/androidx/compose/ui")):
        return
    if os.path.isdir(AND):
        shutil.rmtree(AND)
    os.makedirs(AND)
    unpack(os.path.join(T, "aars/main"), os.path.join(T, "classes"))
    unpack(os.path.join(T, "aars/test"), os.path.join(T, "test-classes"))
    known = framework_names()
    res_dirs, paquets = ressources([os.path.join(T, "aars/main"), os.path.join(T, "aars/test")], known)
    man = manifeste(["androidx.activity.ComponentActivity"])
    gen = os.path.join(AND, "gen")
    os.makedirs(gen)
    apk = os.path.join(AND, "app.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", man, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(p for p in paquets if p != PACKAGE), "-J", gen, "-F", apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(1)
    sources = glob.glob(os.path.join(gen, "**/*.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(T, "classes"), "--release", "17"] + sources, check=True)
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w") as f:
        f.write(f"android_merged_manifest={man}\nandroid_resource_apk={apk}\nandroid_custom_package={PACKAGE}\n")
    with open(tampon, "w") as f:
        f.write(signe)


if __name__ == "__main__":
    main()
