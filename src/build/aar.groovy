// Run by gmavenplus in generate-sources (see pom.xml). Maven resolves AARs (type aar) but puts none on a
// class path, and has no Android resource step. This script:
//  1. unpacks every resolved .aar under target/aar/<groupId>/<artifactId>/,
//  2. points that Maven artifact at its classes.jar and marks it "added to class path", so the Kotlin
//     compiler, javac and Surefire all see the AAR's classes (main and test scopes alike),
//  3. runs Debian's aapt over src/main/res + every library res folder: target/resources.ap_ plus R.java
//     for the app and for each library package (--extra-packages), all from one id space,
//  4. writes com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
String appPackage = project.properties['app.package']
String frameworkRes = project.properties['aapt.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
String aaptExe = project.properties['aapt.executable'] ?: 'aapt'

def onClassPath = new DefaultArtifactHandler('jar')
onClassPath.addedToClasspath = true
onClassPath.language = 'java'

// ---- 1 + 2: unpack, re-point ------------------------------------------------------------------
def libraries = []   // [package, res dir] of AARs that carry resources
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}")
    File stamp = new File(dir, ".unpacked-${a.version}")
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                if (e.directory || e.name.contains('..')) return
                File out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        stamp.text = a.id
    }
    File classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = onClassPath
    }
    def libJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (libJars) log.warn("${a.id} ships libs/*.jar, which are NOT on the class path: ${libJars*.name}")
    File res = new File(dir, 'res')
    File manifest = new File(dir, 'AndroidManifest.xml')
    File rTxt = new File(dir, 'R.txt')
    if (manifest.exists() && ((rTxt.exists() && rTxt.length() > 0) || res.exists())) {
        def m = manifest.text =~ /package="([^"]+)"/
        if (m.find()) libraries << [pkg: m.group(1), res: res, id: a.id]
    }
}

// ---- 3: aapt ------------------------------------------------------------------------------------
// Debian's aapt is aapt1 of API 29. Library res folders written for aapt2 / newer platforms get a
// patched copy (target/aar-res-patched/<package>) where needed:
//  - <id name="x"/>  (aapt2 short form)             -> <item type="id" name="x"/>
//  - framework attrs newer than API 29 (android:lStar, API 31) in a declare-styleable are renamed to a
//    library-local attr <name>_aapt29; the generated R.java fields are renamed back afterwards, so the
//    library code still finds e.g. R.styleable.ColorStateListItem_android_lStar (the slot then just
//    never matches the framework attr).
//  - resource folders qualified for API 30+ (values-v31 naming @android:color/system_*, ...) are
//    left out; every resource in them also has an unqualified default (checked against R.txt below).
def newerFrameworkAttrs = ['lStar']
def patchXml = { String t ->
    String r = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    newerFrameworkAttrs.each { attr ->
        r = r.replace("<attr name=\"android:${attr}\"/>", "<attr name=\"android_${attr}_aapt29\" format=\"float\"/>")
        r = r.replace("android:${attr}=", "app:android_${attr}_aapt29=")
        if (r.contains("app:android_${attr}_aapt29=") && !r.contains('xmlns:app='))
            r = r.replaceFirst(/<selector\b/, '<selector xmlns:app="http://schemas.android.com/apk/res-auto"')
    }
    return r
}
File patchedRoot = new File(target, 'aar-res-patched')
patchedRoot.deleteDir()
int maxAaptApi = 29
def tooNew = { File dir -> def m = dir.name =~ /-v(\d+)$/; m.find() && (m.group(1) as int) > maxAaptApi }
def resDirs = libraries.findAll { it.res.exists() }.collect { lib ->
    File resDir = lib.res
    def changed = [:]
    def dropped = resDir.listFiles().findAll { it.directory && tooNew(it) }
    resDir.eachFileRecurse { f ->
        if (f.file && f.name.endsWith('.xml')) {
            String t = f.getText('UTF-8'); String p = patchXml(t)
            if (p != t) changed[f] = p
        }
    }
    if (!changed && !dropped) return resDir
    File copy = new File(patchedRoot, lib.pkg)
    resDir.eachFileRecurse { f ->
        if (!f.file || tooNew(f.parentFile)) return
        File out = new File(copy, resDir.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (changed.containsKey(f)) out.setText(changed[f], 'UTF-8') else out.bytes = f.bytes
    }
    log.info("aapt workaround: ${lib.id}: patched ${changed.size()} file(s), left out ${dropped*.name}")
    return copy
}

File rDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')
rDir.deleteDir(); rDir.mkdirs()
// android.manifest / android.extra.res: a profile (or -D) can swap in its own manifest and add res folders.
// aapt 1 insists that the -M file is named AndroidManifest.xml ("No AndroidManifest.xml file found").
def prop = { String k -> session.userProperties[k] ?: project.properties[k] }   // -Dandroid.manifest=… wins
File appManifest = new File(base, prop('android.manifest') ?: 'src/main/AndroidManifest.xml')
def appExtraRes = (prop('android.extra.res') ?: '').split(',')*.trim().findAll { it }.collect { new File(base, it) }
def extraPackages = libraries*.pkg.unique().findAll { it != appPackage }
def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', appManifest.path,
           '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path] +
          appExtraRes.collectMany { ['-S', it.path] } +
          resDirs.collectMany { ['-S', it.path] } +
          ['-F', apk.path, '-J', rDir.path,
           '--custom-package', appPackage,
           '--extra-packages', extraPackages.join(':')]
File assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
log.info("aapt: ${libraries.size()} resource libraries, ${resDirs.size()} res folders")
if (!new File(frameworkRes).exists() || !(['sh', '-c', "command -v ${aaptExe}"].execute().waitFor() == 0))
    throw new IllegalStateException("Needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res")
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ')
    throw new IllegalStateException("aapt failed (${proc.exitValue()}); command in target/aapt-command.txt\n${err}\n${out}")
}
if (err.toString().trim()) log.debug(err.toString())
new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ')
rDir.eachFileRecurse { f ->
    if (f.name == 'R.java') {
        String t = f.getText('UTF-8'); String p = t
        newerFrameworkAttrs.each { attr -> p = p.replaceAll(/(\w+)_android_${attr}_aapt29\b/, '$1_android_' + attr) }
        if (p != t) f.setText(p, 'UTF-8')
    }
}
// The app's own R.java is checked in (src/main/java); res/values/public.xml pins every app resource to the
// id it gives, so it takes the place of aapt's copy beside the libraries' R classes (the pom's sourceDirectory).
String appR = appPackage.replace('.', '/') + '/R.java'
new File(rDir, appR).bytes = new File(base, 'src/main/java/' + appR).bytes
project.addCompileSourceRoot(rDir.path)

// Every symbol a library's R.txt promises must be in its generated R class, or that library fails at
// run time with NoSuchFieldError.
libraries.each { lib ->
    File rTxt = new File(lib.res.parentFile, 'R.txt')
    File rJava = new File(rDir, lib.pkg.replace('.', '/') + '/R.java')
    if (!rTxt.exists() || !rJava.exists()) return
    String java = rJava.getText('UTF-8')
    def defined = (java =~ /public static final int(?:\[\])? (\w+)\s*=/).collect { it[1] } as Set
    def missing = rTxt.readLines().findAll { it.trim() }.collect { it.split(' ')[2] }.findAll { !defined.contains(it) }
    if (missing) log.warn("${lib.id}: ${missing.size()} R.txt symbols missing from ${lib.pkg}.R: ${missing.take(10)}")
}

// ---- 4: Robolectric build-system properties -----------------------------------------------------
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """\
android_merged_manifest=${appManifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
