/*
 * Client screen for an ultimate flux storage that shows its very large stored energy, level,
 * exponent, the network's input and output per tick, an estimated time until empty, and exponent
 * layer usage. Each container tick rebuilds the cached energy strings only when the storage
 * handler's version changes. Once every 20 ticks it asks for network statistics and recomputes the
 * input/output strings and the time estimate. Drawing only reads these cached strings, so
 * big-number formatting does not run every frame. A 40-tick dark overlay announces a rise in state
 * level.
 */
package sonar.fluxnetworks.client.gui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.client.gui.basic.GuiTabCore;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.NetworkStatistics;
import sonar.fluxnetworks.common.device.TileUltimateFluxStorage;
import sonar.fluxnetworks.register.ClientMessages;

/**
 * A GUI for viewing Ultimate Flux Storage data.
 */
public class GuiUltimateFluxStorage extends GuiTabCore {

    /**
     * Latest per-tick network input and output, copied from the statistics in updateNetworkIO;
     * they are used only to compute the drain in updateTimeToEmpty.
     */
    private BigNumber mNetworkInput = BigNumber.ZERO;
    private BigNumber mNetworkOutput = BigNumber.ZERO;
    /**
     * Comparison from the statistics; any value below zero is treated as draining, which switches
     * the time line to the time-to-empty text.
     */
    private int mInputOutputComparison;
    /**
     * False when the statistics report that a flow does not fit in a long; the time estimate then
     * shows the out-of-range text instead of dividing.
     */
    private boolean mInputFitsLong = true;
    private boolean mOutputFitsLong = true;
    /**
     * Counts ticks up to 20, then resets, so statistics are polled about once per second at 20
     * ticks per second.
     */
    private int mInputUpdateTimer;
    private String mTimeToEmpty = "";
    /**
     * Zero placeholders that are shown until the first cache rebuild replaces them.
     */
    private String mCachedStored = "0 FE";
    private String mCachedExponent = "0";
    private String mCachedLevel = "0";
    private String mCachedExactValue = "0 FE";
    private String mCachedExactExponent = "0";
    private String mCachedLowestEquivalent = "0 FE";
    private String mCachedInput = "0 FE/t";
    private String mCachedOutput = "0 FE/t";
    private String mCachedExactInput = "0 FE/t";
    private String mCachedExactOutput = "0 FE/t";
    /**
     * Handler version the cached strings were built from; Long.MIN_VALUE means never built, which
     * forces the first rebuild and suppresses the level-up overlay on it.
     */
    private long mCachedStateRevision = Long.MIN_VALUE;
    private BigNumber.ExponentLayerUsage mCachedLayerUsage = new BigNumber.ExponentLayerUsage(0, 0, 0, 0, 0, 0);
    /**
     * Ticks left on the level-up overlay; set to 40 and counted down once per container tick.
     */
    private int mLevelUpAnimationTicks;
    private int mLastEnergyLevel;

    public GuiUltimateFluxStorage(@Nonnull FluxMenu menu, @Nonnull Player player) {
        super(menu, player);
        // Asks for statistics as soon as the screen opens; the cached input/output strings are
        // still rebuilt only when the 20-tick timer first fires.
        if (getNetwork().isValid()) {
            ClientMessages.updateNetwork(getToken(), getNetwork(), FluxNetwork.NBT_STATISTICS);
        }
    }

    @Override
    public EnumNavigationTab getNavigationTab() {
        return EnumNavigationTab.TAB_HOME;
    }

    @Override
    protected void drawForegroundLayer(GuiGraphics gr, int mousePosX, int mousePosY, float partialTicks) {
        super.drawForegroundLayer(gr, mousePosX, mousePosY, partialTicks);
        // Content starts 16 px inside the panel and is 32 px narrower, leaving a 16 px margin on
        // each side; every line is clipped to contentWidth.
        final int lx = leftPos + 16;
        final int contentWidth = imageWidth - 32;
        int y = topPos + 8;
        // Each hovered line overwrites this, so at most one tooltip is drawn, from the last
        // matching line in draw order.
        List<Component> tooltip = null;

        String title = Component.translatable("gui.fluxnetworks.ultimate.title").getString();
        drawFittedString(gr, title, lx, y, 0x55FF88, contentWidth);
        y += 16;

        TileUltimateFluxStorage storage = getUltimateStorage();
        // If the provider is not an ultimate storage, only a zero stored line is drawn, with no
        // tooltips or overlay.
        if (storage == null) {
            drawFittedString(gr, Component.translatable("gui.fluxnetworks.ultimate.stored").getString()
                        + ": 0 FE", lx, y, 0x55FF88, contentWidth);
            return;
        }

        gr.drawString(font, Component.translatable("gui.fluxnetworks.ultimate.stored"), lx, y, 0xAEB8BF, false);
        y += 11;
        drawFittedString(gr, mCachedStored, lx, y, 0xFFB84D, contentWidth);
        // The hover box starts at the label (y - 11) and is 22 px tall, so it covers both the
        // label and the value line.
        if (isAreaHovered(mousePosX, mousePosY, lx, y - 11, contentWidth, 22)) {
            tooltip = storedTooltip();
        }
        y += 14;
        gr.fill(lx, y - 2, lx + contentWidth, y - 1, 0xFF34434A);

        String level = Component.translatable("gui.fluxnetworks.ultimate.state").getString() + ": " + mCachedLevel;
        drawFittedString(gr, level, lx, y, 0x66E08A, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = levelTooltip(level);
        }
        y += 13;

        String exponent = Component.translatable("gui.fluxnetworks.ultimate.exponent").getString() + ": " + mCachedExponent;
        drawFittedString(gr, exponent, lx, y, 0xC6A6FF, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = exponentTooltip();
        }
        y += 13;

        String input = Component.translatable("gui.fluxnetworks.ultimate.network_input").getString() + ": " + mCachedInput;
        drawFittedString(gr, input, lx, y, 0x55FF88, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = flowTooltip(true);
        }
        y += 13;

        String output = Component.translatable("gui.fluxnetworks.ultimate.network_output").getString() + ": " + mCachedOutput;
        drawFittedString(gr, output, lx, y, 0xFF8A47, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = flowTooltip(false);
        }
        y += 13;

        // Any other comparison value (zero or positive) shows the never-full text instead of a
        // time.
        boolean draining = mInputOutputComparison < 0;
        String time = draining
            ? Component.translatable("gui.fluxnetworks.ultimate.time_to_empty").getString() + ": " + mTimeToEmpty
            : Component.translatable("gui.fluxnetworks.ultimate.never_full").getString();
        drawFittedString(gr, time, lx, y, draining ? 0xFF8A47 : 0xFFB84D, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = List.of(
                Component.translatable("gui.fluxnetworks.ultimate.time_help"),
                Component.literal(time)
            );
        }
        y += 13;

        // The compact usage line shows the cached total against this product of layer count and
        // digit size.
        int capacity = BigNumber.EXPONENT_LAYER_COUNT * BigNumber.DIGITS_SIZE;
        String usage = Component.translatable(
            "gui.fluxnetworks.ultimate.exponent_usage_compact",
            mCachedLayerUsage.total(),
            capacity
        ).getString();
        drawFittedString(gr, usage, lx, y, 0xFFD24A, contentWidth);
        if (isLineHovered(mousePosX, mousePosY, lx, y, contentWidth)) {
            tooltip = usageTooltip(usage);
        }

        // Drawn after all content lines so it darkens them, but before the tooltip, so a tooltip
        // stays readable on top.
        if (mLevelUpAnimationTicks > 0) {
            gr.fill(0, 0, width, height, 0x99000000);
            String levelUp = Component.translatable("gui.fluxnetworks.ultimate.level_up", mLastEnergyLevel).getString();
            gr.drawCenteredString(font, levelUp, width / 2, height / 2, 0xFFD700);
        }

        if (tooltip != null) {
            gr.renderComponentTooltip(font, tooltip, mousePosX, mousePosY);
        }
    }

    /**
     * The exact and lowest-equivalent strings can be very long, so they go through addWrapped
     * rather than being clipped.
     */
    private List<Component> storedTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.fluxnetworks.ultimate.compact_help"));
        addWrapped(lines, Component.translatable("gui.fluxnetworks.ultimate.exact_value").getString() + ": " + mCachedExactValue);
        addWrapped(lines, Component.translatable("gui.fluxnetworks.ultimate.lowest_equivalent").getString() + ": " + mCachedLowestEquivalent);
        return lines;
    }

    private List<Component> levelTooltip(String levelLine) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.fluxnetworks.ultimate.state_help"));
        lines.add(Component.translatable("gui.fluxnetworks.ultimate.level_unit_help", BigNumber.getEnergyLevelUnitCalculationString()));
        addWrapped(lines, levelLine);
        return lines;
    }

    private List<Component> exponentTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.fluxnetworks.ultimate.exponent_help"));
        addWrapped(lines, Component.translatable("gui.fluxnetworks.ultimate.exact_exponent").getString() + ": " + mCachedExactExponent);
        return lines;
    }

    private List<Component> flowTooltip(boolean input) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(input
            ? "gui.fluxnetworks.ultimate.network_input_help"
            : "gui.fluxnetworks.ultimate.network_output_help"));
        addWrapped(lines, input ? mCachedExactInput : mCachedExactOutput);
        return lines;
    }

    private List<Component> usageTooltip(String usage) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.fluxnetworks.ultimate.exponent_usage_help"));
        lines.add(Component.literal(usage));
        lines.add(Component.literal("M: " + mCachedLayerUsage.m() + " / 65536"));
        lines.add(Component.literal("K: " + mCachedLayerUsage.k() + " / 65536"));
        lines.add(Component.literal("digits: " + mCachedLayerUsage.digits() + " / 65536"));
        lines.add(Component.literal("maxCounter: " + mCachedLayerUsage.maxCounter() + " / 65536"));
        lines.add(Component.literal("max+1: " + mCachedLayerUsage.maxPlus1() + " / 65536"));
        lines.add(Component.literal("max+2: " + mCachedLayerUsage.maxPlus2() + " / 65536"));
        return lines;
    }

    /**
     * Splits raw into pieces no wider than min(280, width - 24) px; for example, a screen 200 px
     * wide gives a 176 px limit. If plainSubstrByWidth returns nothing, because the first
     * character is wider than the limit or the limit is not positive, one character is taken so
     * the loop always shrinks remaining. An empty string adds no lines.
     */
    private void addWrapped(List<Component> lines, String raw) {
        int maxWidth = Math.min(280, width - 24);
        String remaining = raw;
        while (!remaining.isEmpty()) {
            String slice = font.plainSubstrByWidth(remaining, maxWidth);
            if (slice.isEmpty()) {
                slice = remaining.substring(0, 1);
            }
            lines.add(Component.literal(slice));
            remaining = remaining.substring(slice.length());
        }
    }

    /**
     * Text that fits is drawn as is. Otherwise it is cut so that the cut part plus "..." fits, and
     * Math.max keeps the width non-negative when maxWidth is smaller than the ellipsis.
     */
    private void drawFittedString(GuiGraphics gr, String text, int x, int y, int color, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            gr.drawString(font, text, x, y, color, false);
            return;
        }

        String ellipsis = "...";
        String clipped = font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis)));
        gr.drawString(font, clipped + ellipsis, x, y, color, false);
    }

    /**
     * A text line counts as 10 px tall; both ranges include their start and exclude their end.
     */
    private static boolean isLineHovered(int mouseX, int mouseY, int x, int y, int contentWidth) {
        return isAreaHovered(mouseX, mouseY, x, y, contentWidth, 10);
    }

    private static boolean isAreaHovered(int mouseX, int mouseY, int x, int y, int contentWidth, int height) {
        return mouseX >= x && mouseX < x + contentWidth && mouseY >= y && mouseY < y + height;
    }

    private TileUltimateFluxStorage getUltimateStorage() {
        // Any other provider type yields null, which the callers check before using the storage.
        return menu.mProvider instanceof TileUltimateFluxStorage s ? s : null;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The cache rebuild runs before the countdown, so an overlay started this tick shows for
        // 39 more ticks.
        updateDisplayCache();
        if (mLevelUpAnimationTicks > 0) {
            --mLevelUpAnimationTicks;
        }
        if (++mInputUpdateTimer >= 20) {
            mInputUpdateTimer = 0;
            // updateNetworkIO then reads whatever statistics the client holds at that moment,
            // which may not yet reflect this request.
            if (getNetwork().isValid()) {
                ClientMessages.updateNetwork(getToken(), getNetwork(), FluxNetwork.NBT_STATISTICS);
            }
            updateNetworkIO();
            updateTimeToEmpty();
        }
    }

    private void updateDisplayCache() {
        TileUltimateFluxStorage storage = getUltimateStorage();
        if (storage == null) {
            return;
        }
        // Reading the version first skips all formatting when the stored energy state has not
        // changed.
        long stateRevision = storage.getUltimateHandler().getUltimateHandler().getVersion();
        if (stateRevision == mCachedStateRevision) {
            return;
        }
        BigNumber energy = storage.getContainer();
        // Flags a level-up only on a real rise after the first build, so opening the screen on an
        // already high level does not show the overlay.
        if (energy.getStateLevel() > mLastEnergyLevel && mCachedStateRevision != Long.MIN_VALUE) {
            mLevelUpAnimationTicks = 40;
        }
        mLastEnergyLevel = energy.getStateLevel();
        mCachedStored = BigNumberDisplayFormatter.compactEnergy(energy);
        mCachedExponent = BigNumberDisplayFormatter.compactExponent(energy);
        mCachedLevel = BigNumberDisplayFormatter.compactEnergyLevel(energy);
        mCachedExactValue = energy.toCalculationString();
        mCachedExactExponent = energy.toExponentCalculationString();
        mCachedLowestEquivalent = energy.toLowestLevelEquivalentString();
        mCachedLayerUsage = energy.getExponentLayerUsage();
        mCachedStateRevision = stateRevision;
    }

    /**
     * For an invalid network, every flow field is reset to zero placeholders so old values are not
     * left on screen.
     */
    private void updateNetworkIO() {
        if (getNetwork().isValid()) {
            NetworkStatistics statistics = getNetwork().getStatistics();
            mNetworkInput = statistics.energyInputContainer;
            mNetworkOutput = statistics.energyOutputContainer;
            mInputOutputComparison = statistics.inputOutputComparison;
            mInputFitsLong = statistics.inputFitsLong;
            mOutputFitsLong = statistics.outputFitsLong;
            mCachedExactInput = statistics.energyInputDisplay + "/t";
            mCachedExactOutput = statistics.energyOutputDisplay + "/t";
            mCachedInput = BigNumberDisplayFormatter.compactExpression(statistics.energyInputDisplay, 34) + "/t";
            mCachedOutput = BigNumberDisplayFormatter.compactExpression(statistics.energyOutputDisplay, 34) + "/t";
        } else {
            mNetworkInput = BigNumber.ZERO;
            mNetworkOutput = BigNumber.ZERO;
            mInputOutputComparison = 0;
            mInputFitsLong = true;
            mOutputFitsLong = true;
            mCachedInput = "0 FE/t";
            mCachedOutput = "0 FE/t";
            mCachedExactInput = "0 FE/t";
            mCachedExactOutput = "0 FE/t";
        }
    }

    /**
     * Chain of guards: not draining gives empty text; a flow that overflows a long, or energy with
     * no exact value, gives the out-of-range text; stored energy of zero or less gives zero
     * seconds; a non-positive drain gives empty text.
     */
    private void updateTimeToEmpty() {
        if (mInputOutputComparison >= 0) {
            mTimeToEmpty = "";
            return;
        }
        if (!mInputFitsLong || !mOutputFitsLong) {
            mTimeToEmpty = Component.translatable("gui.fluxnetworks.ultimate.time_out_of_range").getString();
            return;
        }
        TileUltimateFluxStorage storage = getUltimateStorage();
        if (storage == null) {
            mTimeToEmpty = "";
            return;
        }
        Optional<BigInteger> currentValue = storage.getContainer().getExactEnergy();
        // Subtracts from a deep copy of the output rather than from the mNetworkOutput field, so
        // drain = output - input per tick.
        BigNumber drain = mNetworkOutput.deepCopy().subtract(mNetworkInput);
        Optional<BigInteger> drainTickValue = drain.getExactEnergy();
        if (currentValue.isEmpty() || drainTickValue.isEmpty()) {
            mTimeToEmpty = Component.translatable("gui.fluxnetworks.ultimate.time_out_of_range").getString();
            return;
        }
        if (currentValue.get().signum() <= 0) {
            mTimeToEmpty = "0 " + Component.translatable("gui.fluxnetworks.ultimate.seconds").getString();
            return;
        }
        if (drainTickValue.get().signum() <= 0) {
            mTimeToEmpty = "";
            return;
        }
        // Integer division truncates. For example, 1,000,000 FE stored and a drain of 500 FE/t
        // gives 2000 ticks, or 100 seconds, which formatTime shows as 1 minute and 40 seconds.
        BigInteger seconds = currentValue.get().divide(drainTickValue.get()).divide(BigInteger.valueOf(20));
        mTimeToEmpty = formatTime(seconds);
    }

    /**
     * A year counts as 365 days and a month as 30 days. Leading units that are zero are skipped,
     * but once a unit is shown, every smaller unit is shown, even when zero. Seconds are always
     * appended, so zero gives just the zero-seconds text. Example: 3661 s skips years, months and
     * days, then shows 1 hour, 1 minute and 1 second.
     */
    private String formatTime(BigInteger totalSeconds) {
        BigInteger[] units = {
            BigInteger.valueOf(365L * 24L * 60L * 60L),
            BigInteger.valueOf(30L * 24L * 60L * 60L),
            BigInteger.valueOf(24L * 60L * 60L),
            BigInteger.valueOf(60L * 60L),
            BigInteger.valueOf(60L)
        };
        String[] unitNames = {"years", "months", "days", "hours", "minutes"};
        StringBuilder builder = new StringBuilder();
        BigInteger remaining = totalSeconds;
        boolean started = false;
        for (int i = 0; i < units.length; i++) {
            BigInteger[] divided = remaining.divideAndRemainder(units[i]);
            if (started || divided[0].signum() > 0) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                // The translated unit name is appended directly after the number with no space; a
                // space is added only between parts.
                builder.append(divided[0]).append(Component.translatable("gui.fluxnetworks.ultimate." + unitNames[i]).getString());
                started = true;
            }
            remaining = divided[1];
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(remaining).append(Component.translatable("gui.fluxnetworks.ultimate.seconds").getString());
        return builder.toString();
    }
}
