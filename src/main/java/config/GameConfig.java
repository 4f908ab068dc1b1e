package config;

/**
 * Settings: the language/region switch (stored as byte 1 of the "cfg" record) and, per instance,
 * the asset layout.
 */
public class GameConfig {

    /** 1 uses the base file names (msg1.bin); 0 adds a "1" (msg11.bin). */
    public static int locale;

    /** 0 selects the pak1/ packs and image12.bin. */
    public int assetLayout;
}
