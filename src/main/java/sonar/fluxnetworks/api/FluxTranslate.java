/*
 * Holds translation keys as constants and looks each one up in the current language every time get
 * is called, so a change of language shows on the next call.
 */
package sonar.fluxnetworks.api;

import javax.annotation.Nonnull;

import net.minecraft.locale.Language;

/**
 * Translated texts shown in tooltips.
 */
public final class FluxTranslate {

    public static final FluxTranslate NETWORK_FULL_NAME = new FluxTranslate("gui.fluxnetworks.label.network_full_name");
    public static final FluxTranslate TRANSFER_LIMIT = new FluxTranslate("gui.fluxnetworks.label.transfer_limit");
    public static final FluxTranslate PRIORITY = new FluxTranslate("gui.fluxnetworks.label.priority");
    public static final FluxTranslate INTERNAL_BUFFER = new FluxTranslate("gui.fluxnetworks.label.internal_buffer");
    public static final FluxTranslate ENERGY_STORED = new FluxTranslate("gui.fluxnetworks.label.energy_stored");

    /**
     * Only the key is stored; the text is never cached.
     */
    private final String mKey;

    /**
     * Private, so the five constants are the only instances.
     */
    private FluxTranslate(String key) {
        mKey = key;
    }

    @Nonnull
    public String get() {
        // getOrDefault falls back to the key itself when the language has no entry for it.
        return Language.getInstance().getOrDefault(mKey);
    }
}
