// The Android build steps that Maven has no plugin for, run at initialize:
// each AAR's classes.jar on the class paths, R and the resource apk from Debian's aapt, the
// config that tells Robolectric where they are, and the banner stand-in's certificate.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def basedir = project.basedir
def target = new File(project.build.directory)

def run = { List command ->
    def process = new ProcessBuilder(command*.toString()).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) throw new IllegalStateException("${command[0]} failed:\n$output")
}

def onClassPath = new DefaultArtifactHandler('aar')
onClassPath.addedToClasspath = true
onClassPath.language = 'java'

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { aar ->
    def dir = new File(target, "aar/${aar.groupId}-${aar.artifactId}-${aar.version}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        new ZipFile(aar.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // Debian's aapt (Android 10) knows neither android:lStar nor the short <id name=""/> form.
        if (res.directory) res.eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                file.text = file.text.replace('<attr name="android:lStar"/>', '')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = onClassPath
    if (res.directory && res.list().length > 0) {
        resDirs << res.path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
            '-M', "$basedir/src/main/AndroidManifest.xml", '-S', "$basedir/src/main/res"]
resDirs.each { aapt += ['-S', it] }
aapt += ['-I', project.properties['android.framework.res'], '-J', rDir.path, '-F', apk.path,
         '--extra-packages', packages.unique().join(':')]
run(aapt)
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=ru.solredex.tiktokdownloader
"""

def keystore = new File(target, 'stubs/banner-service.p12')
if (!keystore.exists()) {
    keystore.parentFile.mkdirs()
    run(['keytool', '-genkeypair', '-alias', 'banner-service', '-keyalg', 'RSA', '-keysize', '2048',
         '-dname', 'CN=banner-service.example', '-ext', 'SAN=dns:banner-service.example',
         '-validity', '3650', '-storetype', 'PKCS12', '-keystore', keystore.path,
         '-storepass', 'stand-in', '-keypass', 'stand-in'])
}
