/*
 * Build step run by Maven (exec-maven-plugin) before compilation, in place of the Android Gradle
 * plugin, which this machine does not have:
 * - unpacks each library AAR copied to target/aars: its classes.jar and libs/*.jar into
 *   target/classes, its res/ into target/aar-res with the few text edits Debian's aapt1 needs;
 * - pins the ids of the committed R.java in a public.xml, compiles the manifest and every res/
 *   with aapt into target/resources.ap_ (the resource package Robolectric loads) and checks that
 *   each committed id came out unchanged;
 * - writes one R class per library package, with the ids of that table;
 * - makes the stand-in servers' key, the trust store and the hosts file the tests use.
 *
 * Usage: java PrepareAndroid.java <basedir> <framework-res.apk> <stub ip> <store password> <host>...
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PrepareAndroid {

    private static final String APP_PACKAGE = "cl.evdato.familia";
    /** Library R classes committed with the sources; these are not generated again. */
    private static final List<String> COMMITTED_R = List.of(APP_PACKAGE, "androidx.recyclerview");

    /**
     * Set once by main and read by every later step, so main must assign them before any other
     * method runs; base is the project root and target its Maven output folder.
     */
    private static Path base;
    private static Path target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]);
        target = base.resolve("target");
        Path apk = target.resolve("resources.ap_");

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of the -S flags and of class extraction, so when two AARs
            // hold the same class path the later one in name order overwrites the earlier.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        // Rebuilds when target/resources.ap_ is missing or any input is newer than it, compared in
        // milliseconds.
        if (!Files.exists(apk) || newestInput(aars) > Files.getLastModifiedTime(apk).toMillis()) {
            buildResources(aars, Path.of(args[1]), apk);
        }
        makeStubCertificates(args[2], args[3], List.of(args).subList(4, args.length));
    }

    /**
     * Files.walk also yields the res folder and its subfolders, so their own modification times
     * count too. A missing input throws instead of being skipped. Returns the largest time seen,
     * and never less than 0.
     */
    private static long newestInput(List<Path> aars) throws IOException {
        long newest = 0;
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        inputs.add(base.resolve("src/main/java/cl/evdato/familia/R.java"));
        try (Stream<Path> s = Files.walk(base.resolve("src/main/res"))) {
            s.forEach(inputs::add);
        }
        for (Path p : inputs) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        return newest;
    }

    // ── Resources ──────────────────────────────────────────────────────────────

    private static void buildResources(List<Path> aars, Path framework, Path apk) throws Exception {
        Path aarRes = target.resolve("aar-res");
        Path appRes = target.resolve("app-res");
        Path gen = target.resolve("aapt-gen");
        // Clears the previous run's extracted and generated resources so files from a removed AAR
        // do not linger; target/classes is not cleared here.
        for (Path p : List.of(aarRes, appRes, gen)) deleteTree(p);

        // Sorted by package name so R classes are written in a fixed order; computeIfAbsent merges
        // the R.txt lines of several AARs that declare the same package.
        Map<String, List<String>> libraryR = new TreeMap<>();
        // The app's copied res directory is the first -S, ahead of every library directory added
        // in the loop. --auto-add-overlay lets those later directories add resources the app does
        // not define, and -m creates package folders under the -J output.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(), "-S", appRes.toString()));

        for (Path aar : aars) {
            // Each AAR gets its own folder named after the file without ".aar", e.g.
            // core-1.9.0.aar unpacks under aar-res/core-1.9.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Matches only jars directly under libs/, not in nested folders; their class
                    // files all land in target/classes.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unzipJar(zip.getInputStream(e), target.resolve("classes"));
                    } else if (n.startsWith("res/")) {
                        // Entry names keep their "res/" prefix, so files land in
                        // aar-res/<name>/res/..., which is why the check below looks for that res
                        // subfolder.
                        copy(zip.getInputStream(e), res.resolve(n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Reads the package from the manifest text with a regex and keeps the
                        // first match; with no match pkg stays null and no R class is made for
                        // this AAR.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    }
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                // An AAR needs both a package and an R.txt, and packages in COMMITTED_R are
                // skipped because their R classes ship with the sources.
                if (pkg != null && rTxt != null && !COMMITTED_R.contains(pkg)) {
                    libraryR.computeIfAbsent(pkg, k -> new ArrayList<>())
                            .addAll(read(zip, rTxt).lines().toList());
                }
            }
            // An AAR without resources adds no -S flag; the folder is edited in place before aapt
            // reads it.
            if (Files.isDirectory(res.resolve("res"))) {
                fixForAapt1(res.resolve("res"));
                command.add("-S");
                command.add(res.resolve("res").toString());
            }
        }

        // aapt compiles a copy of src/main/res, so the text edits and the generated
        // values/public.xml never touch the sources.
        copyTree(base.resolve("src/main/res"), appRes);
        fixForAapt1(appRes);
        Map<String, Integer> committed = writePublicXml(appRes.resolve("values/public.xml"));

        Files.createDirectories(gen);
        // --output-text-symbols writes the merged id table as gen/R.txt, which is parsed below; -F
        // writes the resource package.
        command.addAll(List.of("-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-F", apk.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's messages to the build output, and a nonzero exit stops the build
        // before any table is read.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R.txt lines look like "int string app_name 0x7f0b0001" or "int[] styleable Foo { 0x1,
        // 0x2 }"; the split limit of 4 keeps an array value in one piece. The first line gives key
        // "string app_name" and value "0x7f0b0001".
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) table.put(f[1] + " " + f[2], f[3]);
        }
        // Every id pinned from the committed R.java must reappear with the same number, since code
        // compiled against that R.java uses those constants; Integer.decode reads the 0x prefix.
        for (Map.Entry<String, Integer> e : committed.entrySet()) {
            String value = table.get(e.getKey());
            if (value == null || Integer.decode(value).intValue() != e.getValue()) {
                throw new IllegalStateException("R.java id changed: " + e.getKey() + " = " + value);
            }
        }
        Path rOut = target.resolve("generated-sources/android-r");
        // The whole generated folder is cleared so R classes of packages no longer present
        // disappear.
        deleteTree(rOut);
        for (Map.Entry<String, List<String>> e : libraryR.entrySet()) {
            writeLibraryR(rOut, e.getKey(), e.getValue(), table);
        }
    }

    /** The text edits that let aapt1 (framework API 29) compile newer library resources. */
    private static void fixForAapt1(Path res) throws IOException {
        // Macros are gathered from every file before any replacement, so a macro defined in one
        // values file can be used in a layout or another values file.
        Map<String, String> macros = new LinkedHashMap<>();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.toList()) {
                // A folder whose name carries a -vNN qualifier above 29 is deleted: values-v31
                // goes, values-v21 and drawable-v24 stay.
                Matcher v = Pattern.compile("-v(\\d+)").matcher(dir.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > 29) {
                    deleteTree(dir);
                    continue;
                }
                // Only .xml files directly inside each resource folder are edited.
                try (Stream<Path> s = Files.list(dir)) {
                    files.addAll(s.filter(p -> p.toString().endsWith(".xml")).toList());
                }
            }
        }
        // The trailing \s* makes removing a macro definition also drop the whitespace after it.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String fixed = text;
            // Values folders get declaration rewrites; every other folder (layouts, drawables and
            // so on) only gets the id reference change below.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                fixed = macro.matcher(fixed).replaceAll("");
                // Turns <id name="x"/> into the <item type="id" name="x"/> form.
                fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Drops the format of a redeclared android: attribute, whether format comes before
                // or after the name.
                fixed = fixed.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                // android:lStar is replaced by a local float attribute named android_lStar, so the
                // reference no longer points at a framework attribute.
                fixed = fixed.replace("<attr name=\"android:lStar\"/>",
                        "<attr name=\"android_lStar\" format=\"float\"/>");
                // A dimen whose value ends in % becomes a fraction item: <dimen
                // name="w">50%</dimen> becomes <item type="dimen" format="fraction"
                // name="w">50%</item>.
                fixed = fixed.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // "@+id/" declares the id where it is referenced, so a layout referring to an id
                // defined elsewhere still compiles.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Replaces macro uses both as element text and as a whole attribute value: with macro
            // m = "@string/a", ">@macro/m<" becomes ">@string/a<" and "\"@macro/m\"" becomes
            // "\"@string/a\"".
            for (Map.Entry<String, String> e : macros.entrySet()) {
                fixed = fixed.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            }
            // Unchanged files are not rewritten.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    /**
     * Reads every field of the committed app R.java and pins it in a public.xml, declaring each id
     * so that aapt keeps it. Returns the pinned values by "type name".
     */
    private static Map<String, Integer> writePublicXml(Path out) throws IOException {
        String source = Files.readString(base.resolve("src/main/java/cl/evdato/familia/R.java"));
        Map<String, Integer> pinned = new LinkedHashMap<>();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each inner class is matched from its header to a newline followed by two spaces and a
        // closing brace, so the parse depends on the committed R.java keeping that indentation.
        // Only fields written as "int name = 0x..." with lowercase hex are read.
        Matcher type = Pattern.compile("class (\\w+) \\{(.*?)\\n  }", Pattern.DOTALL).matcher(source);
        while (type.find()) {
            Matcher field = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                // Style fields use underscores where resource names use dots, so Theme_App is
                // pinned as Theme.App.
                String name = type.group(1).equals("style")
                        ? field.group(1).replace('_', '.') : field.group(1);
                // Each id is declared as an item before its public entry, so the pinned id has a
                // resource to attach to.
                if (type.group(1).equals("id")) {
                    xml.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
                xml.append("    <public type=\"").append(type.group(1)).append("\" name=\"")
                        .append(name).append("\" id=\"").append(field.group(2)).append("\"/>\n");
                // The key keeps the underscore field name, the same form aapt's R.txt uses, so the
                // check in buildResources finds it.
                pinned.put(type.group(1) + " " + field.group(1), Integer.decode(field.group(2)));
            }
        }
        Files.createDirectories(out.getParent());
        Files.writeString(out, xml.append("</resources>\n"));
        return pinned;
    }

    /**
     * Writes one R class for a library package, using the number aapt gave each "type name" and
     * falling back to the library's own R.txt value when the table lacks the entry.
     */
    private static void writeLibraryR(Path out, String pkg, List<String> rTxt,
                                      Map<String, String> table) throws IOException {
        // Inner classes come out sorted by resource type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String value = table.getOrDefault(f[1] + " " + f[2], f[3]);
            // Array values are tightened, "{ 0x1, 0x2 }" becoming "{0x1, 0x2}". Fields are static
            // but not final.
            String field = f[0].equals("int[]")
                    ? "public static int[] " + f[2] + " = " + value.replace("{ ", "{").replace(" }", "}")
                    : "public static int " + f[2] + " = " + value;
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("        ").append(field).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
            // distinct drops repeated field lines, which occur when several AARs of one package
            // list the same symbol.
            java.append("    public static final class ").append(e.getKey()).append(" {\n")
                    .append(String.join("\n", e.getValue().toString().lines().distinct().toList()))
                    .append("\n    }\n");
        }
        // The package maps to folders, e.g. androidx.core goes to androidx/core/R.java under
        // generated-sources/android-r.
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.append("}\n"));
    }

    // ── Stand-in servers' TLS ─────────────────────────────────────────────────

    /** A self-signed key for every stand-in host name, a trust store with it, a hosts file. */
    private static void makeStubCertificates(String ip, String password, List<String> hosts)
            throws Exception {
        Path keystore = target.resolve("stub-keystore.p12");
        Path cert = target.resolve("stub.crt");
        Path truststore = target.resolve("stub-truststore.p12");
        // The key and stores are made only when the trust store is missing; the keystore is
        // deleted first so keytool never finds the alias already there.
        if (!Files.exists(truststore)) {
            Files.deleteIfExists(keystore);
            // With hosts a.example and b.example this gives "SAN=dns:a.example,dns:b.example", and
            // the CN is the first host, so at least one host is required here.
            String san = "SAN=dns:" + String.join(",dns:", hosts);
            run("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + hosts.get(0), "-ext", san,
                    "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", password, "-keypass", password);
            run("keytool", "-exportcert", "-alias", "stub", "-keystore", keystore.toString(),
                    "-storepass", password, "-file", cert.toString());
            run("keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-keystore", truststore.toString(), "-storetype", "PKCS12",
                    "-storepass", password);
        }
        // The hosts file is rewritten on every run, mapping all hosts to the given address on one
        // line after the localhost entry.
        Files.writeString(target.resolve("hosts"),
                "127.0.0.1 localhost\n" + ip + " " + String.join(" ", hosts) + "\n");
    }

    // ── Files ──────────────────────────────────────────────────────────────────

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + command[0]);
    }

    private static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Closes the given stream, creates the parent folders, and overwrites an existing file.
     */
    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        try (in) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies each file of a jar read from a stream into the folder, overwriting earlier ones with
     * the same path. module-info.class entries are skipped, and closing the ZipInputStream also
     * closes the given stream.
     */
    private static void unzipJar(InputStream jar, Path into) throws IOException {
        try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path to = into.resolve(e.getName()).normalize();
                Files.createDirectories(to.getParent());
                Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                // The relative path is resolved as a string, and only regular files are copied, so
                // empty folders are not recreated.
                copy(Files.newInputStream(p), to.resolve(from.relativize(p).toString()));
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse order puts every path after its own children, so each folder is already
            // empty when deleted; the unchecked wrapper carries the IOException out of the lambda.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
