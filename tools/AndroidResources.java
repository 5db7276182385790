import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step of the Maven build (run by exec-maven-plugin in generate-sources).
 * Maven puts no AAR on a class path, so this copies each AAR's classes into target/classes
 * (test-only AARs into target/test-classes), compiles the app's and the AARs' resources with
 * Debian's aapt into target/resources.ap_, writes R for the app and for each library package, and
 * tells Robolectric where the manifest and resources are.
 *
 * Arguments: base directory, target directory, package of the app, the files that hold the runtime
 * and the test AAR class paths (as maven-dependency-plugin's build-classpath writes them).
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        String appPackage = args[2];
        List<String> runtime = split(Files.readString(Paths.get(args[3])));
        List<String> test = split(Files.readString(Paths.get(args[4])));
        test.removeAll(runtime);

        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        List<String> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        // package -> the R.txt lines of the AARs that use it
        Map<String, List<String>> libraryNames = new TreeMap<>();

        for (String aar : runtime) {
            Path resOut = aarRes.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            String[] manifestAndNames = unpackAar(Paths.get(aar), classes, resOut);
            if (Files.isDirectory(resOut.resolve("res"))) resDirs.add(resOut.resolve("res").toString());
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifestAndNames[0]);
            if (m.find() && !manifestAndNames[1].isEmpty()) {
                libraryNames.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                        .addAll(List.of(manifestAndNames[1].split("\n")));
            }
        }
        for (String aar : test) unpackAar(Paths.get(aar), testClasses, null);

        Files.createDirectories(gen);
        Path symbols = target.resolve("aapt");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // type/name -> "int attr name 0x7f..." line of the merged table
        Map<String, String[]> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) merged.put(parts[1] + "/" + parts[2], parts);
        }
        for (Map.Entry<String, List<String>> library : libraryNames.entrySet()) {
            if (!library.getKey().equals(appPackage)) writeR(gen, library.getKey(), library.getValue(), merged);
        }

        Files.createDirectories(target.resolve("tmp"));
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    static List<String> split(String classPath) {
        List<String> list = new ArrayList<>();
        for (String entry : classPath.split(java.io.File.pathSeparator)) if (!entry.isBlank()) list.add(entry.trim());
        return list;
    }

    /** Returns the AAR's manifest and R.txt; copies its classes to classesOut and its res to resOut. */
    static String[] unpackAar(Path aar, Path classesOut, Path resOut) throws IOException {
        String manifest = "", names = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unpackJar(zip, classesOut);
                } else if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (name.equals("R.txt")) {
                    names = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (resOut != null && name.startsWith("res/")) {
                    byte[] data = zip.readAllBytes();
                    if (name.startsWith("res/values")) data = fixValues(new String(data, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    Path out = resOut.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                }
            }
        }
        return new String[] {manifest, names};
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path file = out.resolve(e.getName());
            Files.createDirectories(file.getParent());
            Files.write(file, zip.readAllBytes());
        }
    }

    /** What aapt v1 does not take in these AARs' values: <id>, formats on android: attrs, android:lStar. */
    static String fixValues(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr format=\"[^\"]+\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }

    /** Writes R for a library package: its own names, with the ids of the merged table. */
    static void writeR(Path gen, String pkg, List<String> names, Map<String, String[]> merged) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (String line : names) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String[] value = merged.get(parts[1] + "/" + parts[2]);
            if (value == null || !seen.add(parts[1] + "/" + parts[2])) continue;
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static final ").append(value[0]).append(' ').append(parts[2])
                    .append(" = ").append(value[3]).append(";\n");
        }
        StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            r.append("  public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("  }\n");
        }
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, r.append("}\n").toString());
    }
}
