#!/usr/bin/env python3
"""Build step run by Maven before compiling: unpacks the AARs that Maven copied to target/aars,
links the app's and the libraries' resources with Debian's aapt v1 into target/resources.ap_,
pins the app's resource ids to the values in the committed R.java, and writes the libraries'
R classes to target/generated-sources/r."""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP = "com.rentevel.client"
T = "target"
GEN = f"{T}/generated-sources/r"


def unpack_classes(aar, dest):
    """Copies classes.jar of an AAR into dest, keeping META-INF/*.kotlin_module."""
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" not in z.namelist():
            return
        with zipfile.ZipFile(z.open("classes.jar")) as jar:
            for name in jar.namelist():
                if name.endswith("/") or name == "META-INF/MANIFEST.MF" or name.endswith("module-info.class"):
                    continue
                path = os.path.join(dest, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(jar.read(name))


def fix_values(text):
    """Rewrites library values into the forms aapt v1 reads."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)</dimen>',
                  r'<item type="dimen" format="float" name="\1">\2</item>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def expand_macros(text, macros):
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    return text


def library_res(aar, dest, macros):
    """Extracts res/ of an AAR into dest, adjusted for aapt v1; returns its package."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode()
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in names:
            folder = name.split("/")[1]
            level = re.search(r"-v(\d+)", folder)
            if level and int(level.group(1)) > 29:
                continue
            data = z.read(name)
            if name.endswith(".xml"):
                text = expand_macros(fix_values(data.decode("utf-8")), macros)
                if folder.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    package = re.search(r'package="([^"]+)"', manifest)
    return package.group(1) if package and os.path.isdir(os.path.join(dest, "res")) else None


def collect_macros(aars):
    macros = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/values") and name.endswith(".xml"):
                    for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(name).decode("utf-8")):
                        macros[key] = value.strip()
    return macros


def app_res():
    """Copies src/main/res and adds ids.xml and public.xml pinning every R.java id that exists."""
    dest = f"{T}/app-res"
    # aapt v1 has no navigation type: the graph is linked as the unused transition type under
    # the navigation id that R.java gives, and the layouts refer to it there.
    shutil.copytree("src/main/res", dest, ignore=shutil.ignore_patterns("navigation"))
    shutil.copytree("src/main/res/navigation", f"{dest}/transition")
    for layout in glob.glob(f"{dest}/layout/*.xml"):
        text = open(layout, encoding="utf-8").read()
        open(layout, "w", encoding="utf-8").write(text.replace("@navigation/", "@transition/"))
    r_java = open(f"src/main/java/{APP.replace('.', '/')}/R.java").read()
    defined = set()
    for path in glob.glob(f"{dest}/*/*"):
        folder, file = path.split("/")[-2:]
        kind = folder.split("-")[0]
        if kind == "values":
            text = open(path, encoding="utf-8").read()
            for tag, name in re.findall(r'<(string|color|dimen|style|array|string-array|integer|bool)\s+name="([^"]+)"', text):
                defined.add(("array" if tag.endswith("array") else tag, name.replace(".", "_")))
        else:
            defined.add((kind, file.split(".")[0]))
    ids, pins = [], []
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n  \}", r_java, re.S):
        kind = block.group(1)
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
            linked = "transition" if kind == "navigation" else kind
            if kind == "id":
                ids.append(f'    <item type="id" name="{name}"/>')
            elif (linked, name) not in defined:
                continue
            real = name.replace("_", ".") if kind == "style" else name
            pins.append(f'    <public type="{linked}" name="{real}" id="{value}"/>')
    os.makedirs(f"{dest}/values", exist_ok=True)
    with open(f"{dest}/values/ids.xml", "w") as f:
        f.write("<resources>\n" + "\n".join(ids) + "\n</resources>\n")
    with open(f"{dest}/values/public.xml", "w") as f:
        f.write("<resources>\n" + "\n".join(pins) + "\n</resources>\n")
    return dest


def main():
    for folder in (f"{T}/app-res", f"{T}/aar-res", GEN):
        shutil.rmtree(folder, ignore_errors=True)
    main_aars = sorted(glob.glob(f"{T}/aars/main/*.aar"))
    for aar in main_aars:
        unpack_classes(aar, f"{T}/classes")
    for aar in sorted(glob.glob(f"{T}/aars/test/*.aar")):
        unpack_classes(aar, f"{T}/test-classes")
    macros = collect_macros(main_aars)
    # aapt v1 knows the foreground service types of API 29 only; Robolectric reads the manifest
    # itself, so the copy that aapt links leaves the newer type out.
    manifest = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
    os.makedirs(T, exist_ok=True)
    with open(f"{T}/AndroidManifest.xml", "w", encoding="utf-8") as f:
        f.write(manifest.replace('android:foregroundServiceType="specialUse"', ""))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{T}/AndroidManifest.xml",
               "-I", FRAMEWORK, "-S", app_res()]
    packages = []
    for aar in main_aars:
        dest = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
        package = library_res(aar, dest, macros)
        if package:
            command += ["-S", f"{dest}/res"]
            packages.append(package)
    os.makedirs(GEN, exist_ok=True)
    os.makedirs(f"{T}/assets", exist_ok=True)
    command += ["--extra-packages", ":".join(packages), "-J", GEN, "-F", f"{T}/resources.ap_"]
    subprocess.run(command, check=True)
    os.remove(f"{GEN}/{APP.replace('.', '/')}/R.java")
    # aapt v1 drops android:lStar from ColorStateListItem; MaterialCardView reads it by this name.
    for r in glob.glob(f"{GEN}/**/R.java", recursive=True):
        text = open(r).read()
        index = re.search(r"int ColorStateListItem_lStar = (\d+);", text)
        if index and "int ColorStateListItem_android_lStar" not in text:
            text = text.replace(index.group(0), f"{index.group(0)} public static final int "
                                f"ColorStateListItem_android_lStar = {index.group(1)};")
            open(r, "w").write(text)


main()
