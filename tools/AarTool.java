/*
 * Reads every .aar in AAR_DIR in name order and fills two lists along the way: each archive's
 * manifest package, kept once, and the res folder of each archive that supplied resources. Jar
 * entries pass through unjar into one shared classes folder, so when two archives hold the same
 * class, the copy from the later archive wins. Once all archives are read, both lists feed a
 * single aapt command, and a non-zero exit fails the build. The src/main paths in that command are
 * relative, so the tool has to run from the project root.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by maven-antrun in generate-sources): Maven puts no AAR on a class path, so this
 * extracts each AAR's classes.jar and libs/*.jar into target/classes, copies its res/ to a folder
 * of its own, and runs Debian's aapt once for the app and all libraries to make every R class and
 * target/resources.ap_.
 * Usage: java tools/AarTool.java AAR_DIR TARGET_DIR
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        File aarDir = new File(args[0]);
        Path target = Path.of(args[1]);
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Files.createDirectories(classes);
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        // listFiles gives null when AAR_DIR is missing or is not a folder; that counts as no
        // archives, so aapt still runs for the app alone. Sorting makes the overwrite order and
        // the -S order the same on every run.
        File[] aars = aarDir.listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) aars = new File[0];
        java.util.Arrays.sort(aars);
        for (File aar : aars) {
            // Strips only a trailing .aar, so foo-1.0.aar gets its resources under
            // aar-res/foo-1.0.
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are unpacked as loose files into the
                    // same classes folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/")) {
                        // Drops the 4-character res/ prefix: res/layout/a.xml lands in
                        // aar-res/NAME/layout/a.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            // Matches values, values-v21, values-night and so on; only these files
                            // are rewritten by fixValues, and all other resources are copied byte
                            // for byte.
                            if (n.startsWith("res/values")) {
                                Files.writeString(out, fixValues(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                            } else {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            // Takes the first package attribute; each package is kept once because
                            // the list becomes a single colon-joined --extra-packages value.
                            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                        }
                    }
                }
            }
            // An archive with no res/ entries never created its folder, so it adds no -S.
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The app's own res is the first -S, and aapt gives the first match precedence, so app
        // resources override same-named library ones; --auto-add-overlay lets resources found only
        // in later -S folders be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", rDir.toString(), "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Makes aapt write an R class for each library package as well, with the app's ids; two
        // packages give "a.b:c.d".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-A", "src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's output in the build log, and waitFor blocks until aapt exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    /** Debian's aapt (API 29) reads neither <id name="x"/> nor android:lStar. */
    static String fixValues(String xml) {
        // Example: <id name="toolbar"/> becomes <item type="id" name="toolbar"/>, which declares
        // the same id, and an empty android:lStar declaration is removed. Only self-closing forms
        // match.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||, so this skips folders and every META-INF entry except
            // .kotlin_module files, which kotlinc reads from the class path to resolve a library's
            // top-level declarations.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying stops at the end of the current entry, so the loop can move to the next one;
            // REPLACE_EXISTING lets a later jar overwrite a class from an earlier one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
