/*
 * Tests the updater's entry points end to end by running them in child JVMs against throwaway
 * copies of a sample bundle under stubs/, then checking the resulting files and captured output.
 * sample() copies the bundle and records it in the shared bundle field. run() starts a main class
 * with os.name forced to Mac OS X and stubs first on PATH, and keeps the combined output in out
 * for assertion messages. Tests call sample() before run(), since run needs the copied Resources
 * folder to work in. Only mergeAndParseErrors calls UpdateUtility in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Each job runs as the program runs it: a child JVM on the macOS branch, in a fresh copy of the sample installation. */
public class UpdaterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final Path SAMPLE = Paths.get("stubs", "Sample.app");
    /**
     * Both jar paths point into the original stubs, not the copy, so they keep the expected
     * contents while the child rewrites only the copy.
     */
    private static final Path STAGED_JAR = SAMPLE.resolve("Contents/Resources/Download/DeductionPro.jar");
    private static final Path BACKUP_JAR = SAMPLE.resolve("Contents/Resources/Backup/Java/DeductionPro.jar");

    private Path bundle;
    private String out;

    /* A fresh copy of stubs/Sample.app; returns its Contents/Resources. */
    private Path sample() throws Exception {
        // Reassigned on every call, so a second sample() in one test replaces the bundle that
        // later assertions compare against.
        bundle = tmp.newFolder().toPath().resolve("Sample.app");
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are copied in; copying a directory creates it empty.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, bundle.resolve(SAMPLE.relativize(p).toString()));
            }
        }
        return bundle.resolve("Contents/Resources");
    }

    /* Runs mainClass in a child JVM in res, stubs/ first on PATH; returns its exit code, its output in out. */
    private int run(Path res, String mainClass) throws Exception {
        File log = tmp.newFile();
        // Uses the test runner's own java and class path so the child finds the same compiled
        // classes.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.name=Mac OS X", "-cp", System.getProperty("java.class.path"), mainClass)
                .directory(res.toFile()).redirectErrorStream(true).redirectOutput(log);
        // Executables in stubs/ are found before the system's, so commands the program launches
        // run from there.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        // If the child hangs, it is killed and the test fails instead of blocking forever.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail(mainClass + " did not exit within 60 s");
        }
        out = new String(Files.readAllBytes(log.toPath()));
        return p.exitValue();
    }

    private static void remove(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so folders are empty when
            // deleted; a failed delete is ignored.
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p));
    }

    @Test
    public void windowUpdatesAndRestartsTheApplication() throws Exception {
        Path res = sample();
        assertEquals(out, 0, run(res, "AutoUpdateExecutePanel"));
        assertEquals(read(STAGED_JAR), read(res.resolve("Java/DeductionPro.jar")));
        Path opened = res.resolve("opened.log");
        // Polls up to 50 times 100 ms, 5 s in all, because opened.log may be written after the
        // child has already exited.
        for (int i = 0; i < 50 && !Files.exists(opened); i++) {
            Thread.sleep(100);
        }
        // The canonical form lets a path that differs only in how it is written still match the
        // recorded one.
        assertEquals(bundle.toFile().getCanonicalPath(), read(opened).trim());

        // the update still completes when its copy outlasts the dialog's two seconds: a staged file fed after 6 s
        res = sample();
        Path slow = res.resolve("Download/Slow.txt");
        // A named pipe blocks any reader until the feeder writes, so copying Slow.txt takes about
        // 6 s.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.toString()).start().waitFor());
        Thread feeder = new Thread(() -> {
            try {
                Thread.sleep(6000);
                Files.write(slow, "late".getBytes());
            } catch (Exception e) {
            }
        });
        // As a daemon, the feeder cannot keep the JVM alive if the test fails before the pipe is
        // read.
        feeder.setDaemon(true);
        feeder.start();
        assertEquals(out, 0, run(res, "AutoUpdateExecutePanel"));
        assertEquals("late", read(res.resolve("Slow.txt")));
        assertFalse(Files.exists(res.resolve("Download")));
    }

    @Test
    public void commandLineAppliesTheStagedUpdate() throws Exception {
        Path res = sample();
        assertEquals(out, 0, run(res, "UpdateDPro"));
        assertEquals(read(STAGED_JAR), read(res.resolve("Java/DeductionPro.jar")));
        assertTrue(Files.exists(res.resolve("Help/ReleaseNotes.txt")));
        // The merged file must keep the staged version and accepted patch along with the user's
        // recent files and reminder setting.
        String sys = read(res.resolve("XMLDB/DPSys.xml"));
        assertNotNull(UpdateUtility.parseXml(sys));
        assertTrue(sys, sys.contains("<Version number=\"2.1\"/>"));
        assertTrue(sys, sys.contains("<Patch name=\"2.1-features\" accepted=\"yes\"/>"));
        assertFalse(sys, sys.contains("accepted=\"no\""));
        assertTrue(sys, sys.contains("Household 2025.dpr") && sys.contains("Rental 2025.dpr"));
        assertTrue(sys, sys.contains("<Reminder remind=\"yes\" days=\"7\"/>"));
        assertFalse(sys, sys.contains("remind=\"no\""));
        assertFalse(Files.exists(res.resolve("Download")));
        assertFalse(Files.exists(res.resolve("Backup")));
    }

    @Test
    public void utilityLogsThroughTheShippedSettings() throws Exception {
        assertEquals(out, 0, run(sample(), "UpdateUtility"));
        assertTrue(out, out.contains("Hello World!"));
        assertFalse(out, out.contains("log4j:WARN"));
    }

    @Test
    public void failedCopyRollsBackFromBackup() throws Exception {
        Path res = sample();
        // With no staging folder the update must fail, and the damaged jar must come back from
        // Backup.
        remove(res.resolve("Download"));
        Files.write(res.resolve("Java/DeductionPro.jar"), "half copied".getBytes());
        assertTrue(run(res, "UpdateDPro") != 0);
        assertTrue(out, out.contains("Staging folder does not exist"));
        assertTrue(out, out.contains("Please try updating again later"));
        assertEquals(read(BACKUP_JAR), read(res.resolve("Java/DeductionPro.jar")));
        String sys = read(res.resolve("XMLDB/DPSys.xml"));
        assertTrue(sys, sys.contains("<Version number=\"2.0\"/>") && sys.contains("Household 2025.dpr"));
        assertFalse(Files.exists(res.resolve("Download")));
        assertFalse(Files.exists(res.resolve("Backup")));

        res = sample();
        remove(res.resolve("Download"));
        // With neither Download nor Backup present, there is nothing to restore from.
        remove(res.resolve("Backup"));
        assertTrue(run(res, "UpdateDPro") != 0);
        assertTrue(out, out.contains("Your program has not been updated"));
    }

    @Test
    public void mergeAndParseErrors() throws Exception {
        String staged = SAMPLE.resolve("Contents/Resources/Download/XMLDB/DPSys.xml").toString();
        File live = tmp.newFile();
        Files.write(live.toPath(), "<SystemRoot><Update></Update></SystemRoot>".getBytes());
        try {
            // A live file without a RecentFiles element makes the merge throw
            // StringIndexOutOfBoundsException rather than AutoUpdateException.
            UpdateUtility.appendRecentFiles(staged, live.getPath());
            fail("a live file without RecentFiles must not merge");
        } catch (StringIndexOutOfBoundsException expected) {
        }
        try {
            UpdateUtility.appendRecentFiles(staged, new File(tmp.getRoot(), "missing.xml").getPath());
            fail("a missing live file must not merge");
        } catch (AutoUpdateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Your program has not been updated"));
        }
        // Unparsable input yields null instead of an exception.
        assertNull(UpdateUtility.parseXml("not xml"));
    }
}
