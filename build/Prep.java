/*
 * Works in one pass over the AARs, then one aapt run, then fix-ups of what aapt wrote. The AAR
 * pass fills the collections that later steps read: resDirs becomes extra -S arguments, pkgs
 * becomes --extra-packages, and lstar names the styleables whose lStar attribute was stripped, so
 * addLStar can put it back into the generated R arrays. The app's generated R.java has to be read
 * for the id check before it is deleted, and the library R files are patched only after aapt has
 * written them.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Android build step for Maven (no Android SDK here), run in generate-sources:
 * unpacks the AARs that copy-dependencies left in target/aar/{main,all} (classes into target/classes,
 * test-only ones into target/test-classes), runs Debian's aapt on src/main/res + the AARs' res +
 * src/main/assets into target/resources.ap_, generates the libraries' R classes into
 * target/generated-sources/aapt, checks src/main/java/com/elnora/fslp/R.java against aapt's ids
 * and writes Robolectric's test_config.properties.
 * Usage: java build/Prep.java BASEDIR
 */
public class Prep {
  static final String APP = "com.elnora.fslp";
  // android.R.attr.lStar (API 31), which Debian's framework-res.apk lacks
  static final int LSTAR = 0x01010647;

  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]).toAbsolutePath().normalize(), t = base.resolve("target");
    Path gen = t.resolve("generated-sources/aapt"), res = t.resolve("aar-res");
    // Any AAR that appears only in aar/all is treated as test-only, so its classes go to
    // test-classes.
    Set<String> main = new HashSet<>(names(t.resolve("aar/main")));
    List<String> resDirs = new ArrayList<>(), pkgs = new ArrayList<>();
    Set<String> lstar = new TreeSet<>();
    // Extracted resources are rebuilt on every run, while unpacked classes are guarded by the
    // stamp files.
    deleteTree(res);
    for (String n : names(t.resolve("aar/all"))) {
      try (ZipFile z = new ZipFile(t.resolve("aar/all/" + n).toFile())) {
        Path classes = t.resolve(main.contains(n) ? "classes" : "test-classes");
        // Once this marker exists, later runs skip unpacking the AAR's jars but still extract its
        // resources.
        Path stamp = t.resolve("aar/done/" + n);
        for (ZipEntry e : Collections.list(z.entries())) {
          String p = e.getName();
          if (e.isDirectory()) continue;
          // Only the top-level classes.jar and jars directly under libs/ match; jars in deeper
          // folders are not unpacked.
          if (!Files.exists(stamp) && (p.equals("classes.jar") || p.matches("libs/[^/]+\\.jar")))
            unjar(z.getInputStream(e), classes);
          if (p.startsWith("res/")) {
            Path out = res.resolve(n).resolve(p);
            Files.createDirectories(out.getParent());
            String s = new String(z.getInputStream(e).readAllBytes(), "UTF-8");
            if (p.endsWith(".xml")) {
              // Rewrites each <id name=...> element into the <item type="id" name=...> form before
              // aapt reads the file.
              s = s.replaceAll("<id name=", "<item type=\"id\" name=");
              // Records each declare-styleable that lists android:lStar. The tempered group stops
              // at the first closing tag, so an lStar entry in a later styleable is not credited
              // to an earlier one.
              Matcher m = Pattern.compile("<declare-styleable name=\"(\\w+)\">((?:(?!</declare-styleable>).)*?)<attr name=\"android:lStar\"\\s*/>", Pattern.DOTALL).matcher(s);
              while (m.find()) lstar.add(m.group(1));
              // Removes both the attr reference inside styleables and every android:lStar="..."
              // attribute, along with the whitespace in front of it.
              s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "").replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
              Files.writeString(out, s);
            } else Files.write(out, z.getInputStream(e).readAllBytes());
          }
        }
        Files.createDirectories(stamp.getParent());
        // The stamp is created only after every entry has been processed, so an exception partway
        // through leaves it absent and the jars are unpacked again on the next run.
        if (!Files.exists(stamp)) Files.createFile(stamp);
        ZipEntry rtxt = z.getEntry("R.txt");
        // An R.txt that is absent or has size 0 contributes no package. A size of -1 (unknown) is
        // not 0, so it still counts.
        if (rtxt != null && rtxt.getSize() != 0) {
          Matcher m = Pattern.compile("package=\"([\\w.]+)\"")
              .matcher(new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8"));
          // Keeps first-seen order with no duplicates.
          if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
        }
        // Only AARs that had at least one res/ entry get an -S directory.
        if (Files.isDirectory(res.resolve(n + "/res"))) resDirs.add(res.resolve(n + "/res").toString());
      }
    }
    deleteTree(gen);
    Files.createDirectories(gen);
    // The app's res comes first. --auto-add-overlay lets the later AAR directories add resources
    // that the app's res does not have, and -f overwrites an existing resources.ap_.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base + "/src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-S", base + "/src/main/res"));
    for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
    cmd.addAll(List.of("-A", base + "/src/main/assets", "--extra-packages", String.join(":", pkgs),
        "-J", gen.toString(), "-F", t.resolve("resources.ap_").toString()));
    Process pr = new ProcessBuilder(cmd).inheritIO().start();
    if (pr.waitFor() != 0) throw new RuntimeException("aapt failed");

    // The app keeps its own R.java: every id in it must be aapt's id (res/values/public.xml pins them).
    Path appR = gen.resolve(APP.replace('.', '/') + "/R.java");
    Map<String, Long> aaptIds = ids(Files.readString(appR)), ours = ids(Files.readString(base.resolve("src/main/java/" + APP.replace('.', '/') + "/R.java")));
    // Only ids from the hand-kept file are checked, and extra ids from aapt are ignored. For
    // example, if ours has id.save = 0x7f080010 and aapt gives 0x7f080011, the build fails and the
    // message shows both hex values.
    for (Map.Entry<String, Long> e : ours.entrySet())
      if (!e.getValue().equals(aaptIds.get(e.getKey())))
        throw new RuntimeException("R." + e.getKey() + " = 0x" + Long.toHexString(e.getValue()) + " but aapt gives "
            + (aaptIds.get(e.getKey()) == null ? "none" : "0x" + Long.toHexString(aaptIds.get(e.getKey()))));
    // Removed so the generated sources hold no second definition of the app's R class next to the
    // hand-kept one.
    Files.delete(appR);
    for (String p : pkgs) {
      Path f = gen.resolve(p.replace('.', '/') + "/R.java");
      // Every name in lstar is tried in every library R file, and a file without that array is
      // left unchanged.
      Files.writeString(f, addLStar(Files.readString(f), lstar));
    }

    Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
        + "\nandroid_resource_apk=" + t.resolve("resources.ap_") + "\nandroid_custom_package=" + APP + "\n");
  }

  /**
   * The result is sorted, so the -S order and the package order do not depend on directory listing
   * order. A missing directory gives an empty list.
   */
  static List<String> names(Path dir) throws IOException {
    List<String> l = new ArrayList<>();
    if (Files.isDirectory(dir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
      for (Path p : ds) l.add(p.getFileName().toString());
    }
    Collections.sort(l);
    return l;
  }

  static void unjar(InputStream in, Path to) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
      // Entries whose normalized path would leave the target directory, such as ../x, are skipped.
      Path out = to.resolve(e.getName()).normalize();
      if (!out.startsWith(to)) continue;
      Files.createDirectories(out.getParent());
      Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** class.name -> id, from "public static [final] int name = 0x7f...;" or decimal ids. */
  static Map<String, Long> ids(String src) {
    Map<String, Long> m = new HashMap<>();
    // cls holds the last class header seen, so fields of nested R classes get keys such as
    // string.app_name.
    String cls = "";
    for (String line : src.split("\n")) {
      Matcher c = Pattern.compile("class (\\w+)\\s*\\{").matcher(line);
      if (c.find()) cls = c.group(1);
      Matcher f = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(line);
      if (f.find()) m.put(cls + "." + f.group(1), Long.decode(f.group(2)));
    }
    return m;
  }

  /** Puts android:lStar back into each styleable array that had it (sorted, as aapt keeps them) and renumbers its indices. */
  static String addLStar(String src, Set<String> names) {
    for (String n : names) {
      Matcher m = Pattern.compile("(int\\[\\] " + n + " = \\{)([^}]*)(\\};)").matcher(src);
      if (!m.find()) continue;
      List<Integer> old = new ArrayList<>();
      for (String v : m.group(2).split(",")) if (!v.isBlank()) old.add(Integer.decode(v.trim()));
      List<Integer> now = new ArrayList<>(old);
      now.add(LSTAR);
      // For example, old [0x010100d0, 0x7f040001] becomes now [0x010100d0, 0x01010647,
      // 0x7f040001].
      Collections.sort(now);
      StringBuilder arr = new StringBuilder();
      for (int v : now) arr.append(arr.length() == 0 ? "" : ", ").append(String.format("0x%08x", v));
      src = src.substring(0, m.start(2)) + "\n            " + arr + "\n        " + src.substring(m.end(2));
      Matcher idx = Pattern.compile("(int " + n + "_(\\w+) = )(\\d+);").matcher(src);
      StringBuffer sb = new StringBuffer();
      while (idx.find()) idx.appendReplacement(sb, idx.group(1) + now.indexOf(old.get(Integer.parseInt(idx.group(3)))) + ";");
      idx.appendTail(sb);
      src = sb.toString();
      // Searched again after the rewrite, because the array body's length has changed.
      int at = src.indexOf("};", src.indexOf("int[] " + n + " = {")) + 2;
      // Inserted only after renumbering; otherwise the loop above would read the new lStar index
      // as an old one.
      src = src.substring(0, at) + "\n        public static final int " + n + "_android_lStar = " + now.indexOf(LSTAR) + ";" + src.substring(at);
    }
    return src;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var w = Files.walk(p)) {
      // Reverse path order deletes the contents of a directory before the directory itself.
      w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }
}
