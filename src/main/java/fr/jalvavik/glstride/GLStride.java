/*
 * Mod entry point: constructing it loads the JSON settings once, and it exposes the mod id and a
 * shared logger.
 */
package fr.jalvavik.glstride;

import com.mojang.logging.LogUtils;

import fr.jalvavik.glstride.config.GLStrideConfig;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(GLStride.MOD_ID)
public final class GLStride {
    public static final String MOD_ID = "glstride";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GLStride() {
        GLStrideConfig.load();
    }
}
