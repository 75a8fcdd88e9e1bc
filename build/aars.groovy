// Runs at `initialize`: unzips each AAR once under target/aars/, points its artifact at classes.jar
// (with libs/*.jar merged in) so that kapt, kotlinc, javac and surefire all see its classes,
// lists the AAR folders for build/aapt.sh, and stages src/main/java less build/excluded.txt.
import groovy.ant.AntBuilder
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = new File(target, "aars")
base.mkdirs()
def ant = new AntBuilder()
def list = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(base, "${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, "classes-all.jar")
    if (!jar.exists()) {
        ant.unzip(src: a.file, dest: dir)
        def libs = new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") } ?: []
        def classes = new File(dir, "classes.jar")
        ant.jar(destfile: jar) {
            if (classes.exists()) zipfileset(src: classes)
            libs.each { zipfileset(src: it) }
        }
    }
    a.file = jar
    def handler = new DefaultArtifactHandler("aar")
    handler.addedToClasspath = true
    handler.extension = "jar"
    a.artifactHandler = handler
    list << dir.absolutePath
}
new File(base, "list.txt").text = list.join("\n") + "\n"

def staged = new File(target, "staged-java")
ant.delete(dir: staged, quiet: true)
def excluded = new File(project.basedir, "build/excluded.txt")
def patterns = excluded.exists() ? excluded.readLines()*.trim().findAll { it && !it.startsWith("#") } : []
ant.copy(todir: staged, preservelastmodified: true) {
    fileset(dir: new File(project.basedir, "src/main/java")) {
        patterns.each { exclude(name: it) }
    }
}
