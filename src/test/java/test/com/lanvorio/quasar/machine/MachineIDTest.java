/*
 * Checks the program's printed machine ID block through child JVMs started with a controlled PATH.
 * With the stubs directory first, the output must be base64 lines between the markers. With a
 * dmidecode that prints nothing, it must be an error message and no block. Where a display is
 * reachable, calling main without arguments must leave a visible window whose text matches the
 * same block. run starts the child and checks its exit code, displayReachable gates the window
 * test, and text pulls the window's content.
 */
package test.com.lanvorio.quasar.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;

import com.lanvorio.quasar.MachineID;

public class MachineIDTest {
    // Base64 in lines of 100 characters between the two markers.
    private static final String BLOCK =
            "-----BEGIN MACHINE ID-----\n([A-Za-z0-9+/=]{100}\n)*[A-Za-z0-9+/=]{1,100}\n-----END MACHINE ID-----\n";

    @Test
    public void printsTheBlockWithTheStandInOnPath() throws Exception {
        // The stubs directory is resolved against the working directory and put ahead of the
        // inherited PATH.
        String out = run(new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"), true);
        assertTrue(out, out.matches(BLOCK));
        // Stripping both marker lines and every newline leaves only the base64 body for decoding.
        String body = out.replaceAll("-----[A-Z ]+-----|\n", "");
        assertEquals(256, Base64.getDecoder().decode(body).length); // one block of the 2048-bit RSA key
    }

    @Test
    public void failsWhenNoIdCanBeRead() throws Exception {
        Path dir = Files.createTempDirectory("nodmi");
        dir.toFile().deleteOnExit();
        // The PATH given to the child is this directory alone, so commands found through the usual
        // PATH are out of reach too.
        Path dmidecode = Files.createSymbolicLink(dir.resolve("dmidecode"), Paths.get("/bin/true")); // prints nothing
        dmidecode.toFile().deleteOnExit();
        String out = run(dir.toString(), false);
        assertTrue(out, out.contains("Cannot find computer SN"));
        assertFalse(out, out.contains("MACHINE ID"));
    }

    // Without arguments the program opens a window that shows what it prints, and it stays open.
    // Relies on the build putting stubs/ first on PATH.
    @Test
    public void windowShowsThePrintedBlock() throws Exception {
        Assume.assumeTrue("no display reachable", displayReachable());
        // The streams are restored in finally, so later tests print to the real console even if
        // main replaced them.
        PrintStream out = System.out, err = System.err;
        try {
            MachineID.main();
            // Waiting on an empty task lets the events queued before it, such as appends to the
            // window's text, run first.
            SwingUtilities.invokeAndWait(() -> {});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // orElseThrow fails the test when no frame is visible.
        Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().orElseThrow();
        try {
            String text = text(frame);
            assertTrue(text, text.matches(BLOCK));
        } finally {
            // The frame is disposed even when the match fails, so it does not outlive the test.
            frame.dispose();
        }
    }

    // Starts the program with an argument in a child JVM with the given PATH; returns what it printed.
    private static String run(String path, boolean succeeds) throws Exception {
        // The child uses this JVM's java binary and class path and gets the argument "print";
        // stderr is merged into the output that is read.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MachineID.class.getName(), "print");
        builder.environment().put("PATH", path);
        Process process = builder.redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, succeeds, process.waitFor() == 0);
        return out;
    }

    private static boolean displayReachable() {
        try {
            // A headless environment or one with no screen devices skips the window test through
            // the assumption.
            return !GraphicsEnvironment.isHeadless()
                    && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 0;
        } catch (Throwable e) { // DISPLAY names no server that answers
            return false;
        }
    }

    private static String text(Container container) {
        for (Component c : container.getComponents()) {
            // The search is depth first and returns the first text component's text, or null when
            // none is found.
            String text = c instanceof JTextComponent t ? t.getText() : c instanceof Container k ? text(k) : null;
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
