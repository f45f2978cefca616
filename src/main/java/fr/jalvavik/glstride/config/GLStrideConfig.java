/*
 * Holds GLStride's settings as a Gson-mapped object backed by glstride.json in the loader's config
 * directory. load starts from a default object, replaces it with whatever the file parses to,
 * clamps the pool limit, publishes the result through a volatile static and writes it back, so
 * keys missing from the file are saved with their defaults. get returns the published object, and
 * setEnabled mutates it in place and saves. Each load first clears BufferUploadManager's tracking.
 */
package fr.jalvavik.glstride.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.jalvavik.glstride.GLStride;
import fr.jalvavik.glstride.render.BufferUploadManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class GLStrideConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("glstride.json");
    /**
     * Volatile so a config swapped in by load is seen by other threads; holds defaults until load
     * first runs.
     */
    private static volatile GLStrideConfig instance = new GLStrideConfig();

    public boolean enabled = true;
    public boolean directStateAccess = true;
    public boolean reuseBufferCapacity = true;
    public boolean vertexBufferPool = false;

    /**
     * Clamped to 0..2048 on each load; for example 5000 in the file becomes 2048 and -1 becomes 0.
     */
    public int maximumPooledBuffers = 256;

    public static GLStrideConfig get() {
        return instance;
    }

    public static void load() {
        // Runs before the file is read, so tracking is reset even when parsing fails.
        BufferUploadManager.clearTracking();
        GLStrideConfig config = new GLStrideConfig();
        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                GLStrideConfig loaded =
                        GSON.fromJson(reader, GLStrideConfig.class);
                // Gson returns null for an empty file, in which case the defaults are kept.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                GLStride.LOGGER.warn("Could not read {}", PATH, exception);
            }
        }
        config.maximumPooledBuffers = Math.clamp(config.maximumPooledBuffers, 0, 2048);
        instance = config;
        // Saving after each load rewrites the file with clamped values and any keys that were
        // absent from it.
        save();
    }

    public static void setEnabled(boolean enabled) {
        // Changes the current instance in place rather than replacing it.
        instance.enabled = enabled;
        save();
    }

    private static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException exception) {
            // A write failure is only logged; the in-memory settings stay in effect.
            GLStride.LOGGER.warn("Could not write {}", PATH, exception);
        }
    }
}
