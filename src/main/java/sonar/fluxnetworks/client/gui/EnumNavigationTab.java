package sonar.fluxnetworks.client.gui;

/**
 * The tabs of a flux device's screen.
 */
public enum EnumNavigationTab {
    TAB_HOME("gui.fluxnetworks.tab.home"),
    TAB_SELECTION("gui.fluxnetworks.tab.selection");

    public final String mTranslationKey;

    EnumNavigationTab(String translationKey) {
        mTranslationKey = translationKey;
    }
}
