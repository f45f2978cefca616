package net.neoforged.api.distmarker;

/** Stand-in for the loader's physical side marker. */
public enum Dist {
    /**
     * Only CLIENT here; the loader's Dist also has DEDICATED_SERVER.
     */
    CLIENT
}
