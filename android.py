"""Build helper run by Maven (generate-sources): fetches the AndroidX artifacts listed in
android-deps.txt, unpacks their classes onto the class paths, packages the resources with Debian's
aapt into target/app.ap_ (writing the libraries' R classes), and tells Robolectric where they are."""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
deps = [l.split(":") for l in open("android-deps.txt").read().split("\n") if l and l[0] != "#"]
lib, gen = f"{target}/android-libs", f"{target}/r-gen"
os.makedirs(lib, exist_ok=True)
os.makedirs(gen, exist_ok=True)
xml = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
              "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
              for g, a, v, t, *_ in deps)
open(f"{lib}/pom.xml", "w").write("<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>"
                                  f"<version>1</version><dependencies>{xml}</dependencies></project>")
subprocess.run(["mvn", "-q", "-B", "-f", f"{lib}/pom.xml", "dependency:copy-dependencies", f"-DoutputDirectory={lib}"], check=True)

res, packages = [], []
for g, a, v, t, *scope in deps:
    out = f"{target}/{'test-classes' if scope else 'classes'}"
    with zipfile.ZipFile(f"{lib}/{a}-{v}.{t}") as z:
        if t == "jar":
            z.extractall(out)
            continue
        for name in z.namelist():
            if name == "classes.jar" or name.startswith("libs/") and name.endswith(".jar"):
                z.extract(name, f"{lib}/{a}")
                zipfile.ZipFile(f"{lib}/{a}/{name}").extractall(out)
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1])
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if names and not scope:
            z.extractall(f"{lib}/{a}", names)
            res.append(f"{lib}/{a}/res")
            # aapt 1 reads neither <id name=.../> nor the API 31 attribute android:lStar
            for f in glob.glob(f"{lib}/{a}/res/values*/*.xml"):
                s = open(f).read()
                open(f, "w").write(re.sub(r'<attr name="android:lStar"\s*/>', "", re.sub(r"<id name=", '<item type="id" name=', s)))

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", *[x for r in res for x in ("-S", r)], "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", f"{target}/app.ap_", "-J", gen, "--extra-packages", ":".join(sorted(set(packages)))], check=True)
os.remove(f"{gen}/com/pritera/shcccd/R.java")  # src/main/java holds the app's own R, at the same ids
subprocess.run(["javac", "-nowarn", "-d", f"{target}/classes", *glob.glob(f"{gen}/**/*.java", recursive=True)], check=True)
os.makedirs(f"{target}/test-classes/com/android/tools", exist_ok=True)
open(f"{target}/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
    f"android_resource_apk={target}/app.ap_\nandroid_custom_package=com.pritera.shcccd\n")
