/*
 * Checks how constructing the mod loads and rewrites the JSON config: a missing file gets
 * defaults, an oversized pool limit is clamped, and text that does not parse falls back to
 * defaults.
 */
package fr.jalvavik.glstride;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalvavik.glstride.config.GLStrideConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GLStrideConfigTest {
    /** Tests run in target/, so the game directory is target/run/. */
    static final Path FILE = Path.of("run", "config", "glstride.json");

    @Test
    void constructingTheModWritesDefaultsClampsAndFallsBack() throws Exception {
        Files.deleteIfExists(FILE);
        new GLStride();
        assertTrue(Files.readString(FILE).contains("\"maximumPooledBuffers\": 256"));

        // 5000 is above the cap, so the file is rewritten with 2048 while the pool switch set here
        // is kept.
        Files.writeString(FILE, "{\"vertexBufferPool\": true, \"maximumPooledBuffers\": 5000}");
        new GLStride();
        assertTrue(GLStrideConfig.get().vertexBufferPool);
        assertTrue(Files.readString(FILE).contains("\"maximumPooledBuffers\": 2048"));

        // Broken JSON: even its enabled=false is dropped, and the defaults are written back.
        Files.writeString(FILE, "{\"enabled\": false,");
        new GLStride();
        assertEquals(256, GLStrideConfig.get().maximumPooledBuffers);
        assertTrue(GLStrideConfig.get().enabled);
        assertTrue(Files.readString(FILE).contains("\"enabled\": true"));
    }
}
