import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin at generate-sources): unpacks the AARs that
 * maven-dependency-plugin copied to target/aars (classes into target/classes, test-only ones into
 * target/test-classes), makes their resources readable by Debian's aapt v1, and runs one aapt call that
 * writes R.java for the app, its extra packages and every AAR package, and the resource apk that
 * Robolectric loads.
 *
 * Arguments: baseDir aapt frameworkRes appExtraPackages(colon separated)
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path unpacked = target.resolve("aar");
        Path gen = target.resolve("generated-sources/r");

        // Main membership is decided by file name only; the loop walks the test directory, so an
        // AAR that is present only under main is not processed.
        Set<String> mainAars = names(aars.resolve("main"));
        List<String> resDirs = new ArrayList<>();
        // The set starts with the app's extra packages in argument order. LinkedHashSet drops
        // duplicates and keeps the first-seen order, so an AAR package already given on the
        // command line appears once in --extra-packages.
        Set<String> packages = new LinkedHashSet<>(List.of(args[3].split(":")));
        for (String aar : names(aars.resolve("test"))) {
            boolean main = mainAars.contains(aar);
            // Only a trailing .aar is stripped, e.g. foo-1.0.aar unpacks into target/aar/foo-1.0.
            Path dir = unpacked.resolve(aar.replaceAll("\\.aar$", ""));
            unzip(aars.resolve("test").resolve(aar), dir);
            Path classes = target.resolve(main ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // unzip replaces existing files, so a later jar overwrites same-named classes from an
            // earlier one.
            for (Path jar : jars) unzip(jar, classes);
            // Test-only AARs contribute classes but no resources and no R class.
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // The unpacked copy is rewritten in place, so this must happen before the
                // directory is handed to aapt.
                fixResources(res);
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // An AAR with a missing or empty R.txt gets no R class; otherwise its manifest package
            // is added to the extra packages.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                // Takes the first package attribute anywhere in the manifest text, e.g.
                // package="androidx.core" adds androidx.core.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
            }
        }

        Files.createDirectories(gen);
        // -f overwrites existing output, -m creates package directories under the -J directory,
        // and --auto-add-overlay lets later -S directories add resources the app's own res lacks.
        List<String> cmd = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // aapt gives precedence to the first -S directory that matches, so the app's own res wins
        // over AAR resources of the same name.
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // -I links against the framework resource file given as the third argument, and -F writes
        // the packaged resources to target/resources.ap_.
        cmd.addAll(List.of("-I", args[2], "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log; a non-zero exit aborts the step and puts
        // the full command in the message.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        // androidx.core's bytecode reads the index of android:lStar (API 31), which aapt v1 cannot know:
        // it is given the index of the library's own lStar attribute.
        Path coreR = gen.resolve("androidx/core/R.java");
        // The step can be re-run: nothing changes without androidx.core's R.java, or once the
        // alias is present. For example, ColorStateListItem_lStar=2; gains the line
        // ColorStateListItem_android_lStar=2;.
        if (Files.exists(coreR)) {
            String r = Files.readString(coreR);
            Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);").matcher(r);
            if (m.find() && !r.contains("ColorStateListItem_android_lStar")) {
                r = r.replace(m.group(), m.group() + "\n        public static final int ColorStateListItem_android_lStar="
                        + m.group(1) + ";");
                Files.writeString(coreR, r);
            }
        }
    }

    /**
     * Returns only *.aar names, sorted, so the extraction order, and with it which jar wins on
     * duplicate classes, is stable. A missing directory gives an empty set.
     */
    private static Set<String> names(Path dir) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        if (!Files.isDirectory(dir)) return names;
        try (Stream<Path> files = Files.list(dir)) {
            files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).sorted().forEach(names::add);
        }
        return names;
    }

    /** aapt v1 rejects {@code <id name=.../>} and framework attributes newer than its API 29. */
    private static void fixResources(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> files = Files.walk(res)) {
            // The paths are collected first so that the walk's stream is closed before any file is
            // rewritten.
            xmls = files.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path xml : xmls) {
            String text = Files.readString(xml, StandardCharsets.UTF_8);
            // Turns <id name="x"/> into <item type="id" name="x"/> and keeps the quoted name. It
            // also deletes each android:lStar attr declaration together with the whitespace before
            // it.
            String fixed = text.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                    .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            // Only changed files are written, so untouched files keep their timestamps.
            if (!fixed.equals(text)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
        }
    }

    private static void unzip(Path zip, Path dest) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest (e.g. ../x) are skipped. So is
                // everything under META-INF/, which keeps jar manifests and signatures out of the
                // class directories.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent directories are created here because an archive need not list a
                    // directory entry before its files.
                    Files.createDirectories(out.getParent());
                    // ZipInputStream stops at the end of the current entry, so the copy takes only
                    // that entry's bytes.
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
