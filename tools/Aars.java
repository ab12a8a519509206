/*
 * Works in two stages: an AAR stage that runs until aars.done exists, and an aapt stage that
 * rebuilds app.apk on every run. The AAR stage unpacks each archive's jars into classes and writes
 * its R.txt out as R.java under aar-r. It then compiles all of those R sources together into
 * classes. rClass takes ids from static maps shared by all its calls, so every package in one run
 * agrees on each resource's id.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step (JDK only): puts the classes of each AAR in target/aars on the class path by unpacking
 * them into target/classes, compiles an R class per AAR package from its R.txt (AAR jars hold none),
 * and packages the app's manifest and resources with aapt into target/app.apk for Robolectric.
 * Usage: java tools/Aars.java TARGET_DIR
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path rSources = target.resolve("aar-r");
        Path done = target.resolve("aars.done");
        // Skipped while aars.done exists, so new or changed archives in target/aars count only
        // after the marker is deleted.
        if (!Files.exists(done)) {
            List<String> rFiles = new ArrayList<>();
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
                for (Path aar : aars) {
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        String pkg = null;
                        String rTxt = null;
                        for (ZipEntry entry : Collections.list(zip.entries())) {
                            String name = entry.getName();
                            // classes.jar and every jar under libs/ unpack into one folder, so a
                            // class present in two jars ends up as the copy unpacked last.
                            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                                unpackJar(zip.getInputStream(entry), classes);
                            } else if (name.equals("AndroidManifest.xml")) {
                                // The manifest inside an AAR is text XML, so a text search finds
                                // the package attribute; the first match wins.
                                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, entry));
                                if (m.find()) pkg = m.group(1);
                            } else if (name.equals("R.txt")) {
                                rTxt = read(zip, entry);
                            }
                        }
                        if (pkg != null && rTxt != null && !rTxt.isBlank()) {
                            // For package androidx.core this is aar-r/androidx/core/R.java. Two
                            // archives of one package write the same file, and the later one wins.
                            Path file = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
                            Files.createDirectories(file.getParent());
                            Files.writeString(file, rClass(pkg, rTxt));
                            rFiles.add(file.toString());
                        }
                    }
                }
            }
            if (!rFiles.isEmpty()) {
                List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
                // The TreeSet drops the duplicate paths that such shared packages leave, and it
                // gives javac the files in sorted order.
                javac.addAll(new TreeSet<>(rFiles));
                if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
                    throw new IllegalStateException("R classes failed to compile");
                }
            }
            // Written only once everything above has succeeded, so a run that throws leaves no
            // marker and the next run redoes the stage.
            Files.writeString(done, "");
        }
        Path apk = target.resolve("app.apk");
        // Deleted first, so that the check at the end proves this run's aapt made the file.
        Files.deleteIfExists(apk);
        // The paths are relative or fixed, so this runs from the project root, with aapt on the
        // PATH and that framework-res.apk present.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()));
        if (Files.isDirectory(Paths.get("src/main/res"))) aapt.addAll(List.of("-S", "src/main/res"));
        new ProcessBuilder(aapt).inheritIO().start().waitFor();
        // aapt exits 0 even when it fails: the apk tells.
        if (!Files.exists(apk)) throw new IllegalStateException("aapt made no " + apk);
    }

    static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void unpackJar(InputStream jar, Path into) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA")) continue;
            Path out = into.resolve(name).normalize();
            // An entry whose normalized path leaves the target folder, such as ../x.class, is
            // skipped.
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * These maps persist across rClass calls for the whole run. ids maps "type/name" to its id,
     * typeIds numbers each type from 1 in the order first seen, and typeCounts holds the last
     * entry number given per type.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    static final Map<String, Integer> typeIds = new HashMap<>();
    static final Map<String, Integer> typeCounts = new HashMap<>();

    /**
     * R.txt lines read "int[] styleable Name { 0x1, 0x2 }" or "int type name 0x7f010001". Libraries
     * leave ids at 0, so each resource gets one app-wide id here, the same in every package.
     */
    static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            // Split into at most four parts, so that a styleable array's "{ 0x1, 0x2 }" stays
            // whole in parts[3]; shorter lines are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            // Styleable entries keep the values R.txt gives: the int[] lists and the int indices
            // into them.
            if (parts[0].equals("int") && !parts[1].equals("styleable")) {
                int type = typeIds.computeIfAbsent(parts[1], t -> typeIds.size() + 1);
                // Example: the first attr, when attr was the first type seen, gets 0x7f000000 | 1
                // << 16 | 1 = 0x7f010001, and the next attr gets 0x7f010002. A name already in ids
                // keeps its id. Because merge runs only inside computeIfAbsent, that name does not
                // advance the count.
                parts[3] = "0x" + Integer.toHexString(ids.computeIfAbsent(parts[1] + "/" + parts[2],
                        k -> 0x7f000000 | type << 16 | typeCounts.merge(parts[1], 1, Integer::sum)));
            }
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("    public static ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(parts[0].equals("int[]") ? "new int[] " + parts[3] : parts[3]).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((type, fields) -> out.append("  public static final class ").append(type).append(" {\n")
                .append(fields).append("  }\n"));
        return out.append("}\n").toString();
    }
}
