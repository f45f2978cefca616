/*
 * Runs the packaged game in its own JVM, once for the whole class, and drives it like a player. A
 * daemon thread copies every output line into OUTPUT; send types a command on the child's standard
 * input and notes where the output stood, and await polls OUTPUT from that point for a line
 * containing the expected text. The tests share one running game and one config file, so each
 * starts from the state the previous one left, and the tests that switch the mod off switch it
 * back on.
 */
package fr.jalvavik.glstride;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 6: the start as a player runs it, with commands typed on its standard input. */
class LauncherTest {
    /**
     * The child reads this same file as run/config/glstride.json, since it runs with launcher/ as
     * its working directory.
     */
    private static final Path FILE = Path.of("launcher", "run", "config", "glstride.json");
    /**
     * Appended by the reader thread while the test thread scans it.
     */
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
    private static Process game;
    private static PrintWriter input;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Written before launch so the game starts with the vertex buffer pool on.
        Files.writeString(FILE, "{\"vertexBufferPool\": true}");
        String host = new File("glstride-host.jar").getAbsolutePath();
        // Starts the same JDK's java with one jar as both agent and main jar; merging standard
        // error into the read stream lets await see lines from either stream.
        game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dglstride.selfTest=true", "-javaagent:" + host, "-jar", host)
                .directory(new File("launcher")).redirectErrorStream(true).start();
        // Autoflush sends each println at once; otherwise a command could stay buffered and await
        // would time out.
        input = new PrintWriter(game.getOutputStream(), true);
        // Daemon, so this reader, blocked on the child's output, does not keep the test JVM
        // running; the stream ends when the child exits.
        Thread.ofPlatform().daemon().start(() -> game.inputReader().lines().forEach(OUTPUT::add));
        // Waits for the self-test line, so no test sends a command before the game has logged it.
        await(0, "self-test");
    }

    @AfterAll
    static void stopsWhenInputEnds() throws Exception {
        // End of input makes the game's reader queue its end marker, so its loop returns and the
        // process is expected to exit with 0 within 30 seconds.
        input.close();
        assertEquals(0, game.onExit().get(30, TimeUnit.SECONDS).exitValue());
    }

    @Test
    void startupSummaryAndSelfTestAreLogged() throws Exception {
        // Both lines are searched from the first output line, so their order does not matter;
        // upload and framebuffer counts must be non-zero, while the pool may be zero.
        assertTrue(await(0, "GLStride active on ").matches(
                ".*: DSA=true, uploads=[1-9]\\d*/[1-9]\\d*, framebufferOps=[1-9]\\d*, pool=\\d+"));
        assertTrue(await(0, "self-test").matches(
                ".*passed: poolHits=[1-9]\\d*, poolReturns=[1-9]\\d*, storageReuse=[1-9]\\d*, pool=\\d+"));
    }

    @Test
    void statusIsPrintedAndUnknownCommandsAreRefused() throws Exception {
        assertTrue(await(send("/glstride"), "GLStride: ").matches("GLStride: (ON|OFF) \\| OpenGL DSA active \\| "
                + "uploads \\d+/\\d+ \\| storage reuse \\d+ \\| framebuffer operations \\d+ \\| pooled buffers \\d+"));
        // "bogus" matches no child of glstride, so the game prints the dispatcher's error message
        // instead of running anything.
        await(send("/glstride bogus"), "Unknown or incomplete command");
    }

    @Test
    void onAndOffArePersisted() throws Exception {
        await(send("/glstride off"), "GLStride: OFF");
        assertTrue(Files.readString(FILE).contains("\"enabled\": false"));
        // No leading slash: the game strips one only when present, so both forms run.
        await(send("glstride on"), "GLStride: ON");
        assertTrue(Files.readString(FILE).contains("\"enabled\": true"));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        // Edited behind the game's back; only reload should pick it up, which the OFF status then
        // shows.
        Files.writeString(FILE, "{\"enabled\": false}");
        await(send("/glstride reload"), "GLStride configuration reloaded");
        await(send("/glstride"), "GLStride: OFF |");
        // Switches back on, so the persisted state is ON again for the other tests.
        await(send("/glstride on"), "GLStride: ON");
    }

    /**
     * Records the output size before typing, so await skips lines printed earlier.
     */
    private static int send(String line) {
        int from = OUTPUT.size();
        input.println(line);
        return from;
    }

    private static String await(int from, String text) throws InterruptedException {
        // 600 tries of 100 ms give about a minute; each pass rescans everything from "from".
        for (int tries = 0; tries < 600; tries++) {
            for (String line : OUTPUT.subList(from, OUTPUT.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, and its generic return type lets it stand as this method's result.
        return fail("No line with '" + text + "' in " + OUTPUT);
    }
}
