package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the loader's paths: the game directory is run/ under the working directory. */
public enum FMLPaths {
    CONFIGDIR;

    /**
     * Fixed relative path here; the loader's follows the game directory it was given.
     */
    public Path get() {
        return Path.of("run", "config");
    }
}
