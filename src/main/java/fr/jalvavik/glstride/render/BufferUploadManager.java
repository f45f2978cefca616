/*
 * Uploads data into buffer objects, reusing a buffer's storage when the new data fits the size
 * recorded at its last full allocation and reallocating otherwise; the two counters tally each
 * path.
 */
package fr.jalvavik.glstride.render;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;

public final class BufferUploadManager {
    private static final Map<Integer, Integer> capacities = new HashMap<>();
    public static final AtomicLong reusedStorage = new AtomicLong();
    public static final AtomicLong allocatedStorage = new AtomicLong();

    private BufferUploadManager() {
    }

    public static void upload(int buffer, ByteBuffer data, int usage) {
        int required = data.remaining();
        Integer capacity = capacities.get(buffer);
        // Reuse needs non-empty data within the recorded size, e.g. 1000 bytes into 4096
        // overwrites from offset 0 and leaves the tail; empty data or an untracked buffer always
        // reallocates.
        if (required > 0 && capacity != null && required <= capacity) {
            GL43C.glInvalidateBufferData(buffer);
            GL45C.glNamedBufferSubData(buffer, 0L, data);
            reusedStorage.incrementAndGet();
            return;
        }

        GL45C.glNamedBufferData(buffer, data, usage);
        capacities.put(buffer, required);
        allocatedStorage.incrementAndGet();
    }

    public static void forget(int buffer) {
        capacities.remove(buffer);
    }

    public static void clearTracking() {
        capacities.clear();
    }
}
