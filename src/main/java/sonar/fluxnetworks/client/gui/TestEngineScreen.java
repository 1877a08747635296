/*
 * Client screen that edits a test engine's per-tick output, held as a BigNumber, in one of three
 * input modes (plain value, coefficient with decimal exponent, or coefficient with one array
 * exponent digit), plus an energy level and an enabled toggle. Field edits only set flags and
 * clear a cached signature; refreshDraft, run every frame from renderStatus, rebuilds the draft
 * through buildOutput when the combined field text changes and shows either the draft or an error.
 * apply sends the draft to the server, mirrors it into the menu and makes it the new baseline that
 * revert restores. Fresh state is requested from the server on init and every 20 ticks.
 */
package sonar.fluxnetworks.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.client.ClientCache;
import sonar.fluxnetworks.client.gui.tab.GuiTabDetailedSelection;
import sonar.fluxnetworks.client.mui.MUIIntegration;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.register.ClientMessages;

public final class TestEngineScreen extends AbstractContainerScreen<TestEngineMenu> {

    private EditBox mCoefficient, mExponent, mLayer, mIndex, mDigit, mEnergyLevel;
    private Button mValueMode, mScientificMode, mArrayMode, mEnabled;
    private Mode mMode = Mode.VALUE;
    /**
     * Baseline output, read from the menu on first init and replaced after each successful apply;
     * buildOutput copies it while no magnitude field has been edited.
     */
    private BigNumber mInitialOutput;
    private String mInitialEnergyLevel = "0";
    private boolean mInitialEnabled;
    private int mInitialNetworkId;
    /**
     * Pending enabled flag; the toggle button changes only this, and it reaches the server only on
     * apply.
     */
    private boolean mDraftEnabled;
    private String mError = "";
    /**
     * Cache key for refreshDraft; an empty string never matches a real signature, which always
     * contains the mode name, so clearing it forces a rebuild.
     */
    private String mDraftSignature = "";
    private BigNumber mDraftOutput = new BigNumber(0L);
    private boolean mInitialized;
    private boolean mOutputEdited;
    /**
     * Set when the user types in any field other than the energy level.
     */
    private boolean mMagnitudeEdited;
    private boolean mEnergyLevelEdited;
    /**
     * After a mode switch the converted draft is kept as the output, rather than reparsing the
     * field text the switch wrote, until a magnitude field is edited.
     */
    private boolean mUseDraftUntilMagnitudeEdit;
    /**
     * True while fields are filled by code, so field responders do not mark those writes as user
     * edits.
     */
    private boolean mUpdatingFields;
    private int mStateRequestTicks;

    public TestEngineScreen(TestEngineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 360;
        imageHeight = 278;
        inventoryLabelY = imageHeight + 10;
    }

    @Override
    protected void init() {
        // The widgets are recreated below, so the current field text and mode are captured first
        // and carried over on re-init; the defaults apply only before the first init.
        String coefficient = mCoefficient == null ? null : mCoefficient.getValue();
        String exponent = mExponent == null ? "300" : mExponent.getValue();
        String layer = mLayer == null ? "0" : mLayer.getValue();
        String index = mIndex == null ? "0" : mIndex.getValue();
        String digit = mDigit == null ? "300" : mDigit.getValue();
        String energyLevel = mEnergyLevel == null ? "0" : mEnergyLevel.getValue();
        Mode currentMode = mMode;
        super.init();
        // First init only: take the menu's output, enabled flag and network id as the baseline and
        // fill the coefficient and energy level from it.
        if (!mInitialized) {
            mInitialOutput = menu.getOutputPerTick();
            mInitialEnabled = menu.isEnabled();
            mInitialNetworkId = menu.getNetworkId();
            mDraftEnabled = mInitialEnabled;
            coefficient = initialValueText(mInitialOutput);
            mInitialEnergyLevel = mInitialOutput.getEnergyLevelInputString();
            energyLevel = mInitialEnergyLevel;
            mInitialized = true;
        }
        int modeY = topPos + 27;
        mValueMode = addRenderableWidget(modeButton(Mode.VALUE, leftPos + 12, modeY));
        mScientificMode = addRenderableWidget(modeButton(Mode.SCIENTIFIC, leftPos + 124, modeY));
        mArrayMode = addRenderableWidget(modeButton(Mode.ARRAY, leftPos + 236, modeY));

        mCoefficient = addField(leftPos + 12, topPos + 74, 150, coefficient, "coefficient");
        mExponent = addField(leftPos + 170, topPos + 74, 178, exponent, "exponent");
        // Layer sits at the same spot as exponent; setMode makes only one of them visible.
        mLayer = addField(leftPos + 170, topPos + 74, 52, layer, "layer");
        mIndex = addField(leftPos + 230, topPos + 74, 118, index, "index");
        mDigit = addField(leftPos + 12, topPos + 104, 336, digit, "digit");
        mEnergyLevel = addField(leftPos + 12, topPos + 134, 336, energyLevel, "energy_level");

        int buttonY = topPos + 246;
        Button network = addRenderableWidget(Button.builder(Component.translatable("gui.fluxnetworks.test_engine.network"),
                b -> minecraft.setScreen(new GuiTabDetailedSelection(menu, minecraft.player))).bounds(leftPos + 12, buttonY, 102, 20)
                .build());
        network.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.network_help")));

        Button revert = addRenderableWidget(
                Button.builder(Component.translatable("gui.fluxnetworks.test_engine.revert"), b -> revert()).bounds(leftPos + 120,
                        buttonY, 66, 20).build());
        revert.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.revert_help")));

        Button apply = addRenderableWidget(Button.builder(Component.translatable("gui.fluxnetworks.button.apply"), b -> apply())
                .bounds(leftPos + 192, buttonY, 66, 20).build());
        apply.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.apply_help")));

        // Toggling only flips the draft flag and relabels the button; nothing is sent until apply.
        mEnabled = addRenderableWidget(Button.builder(enabledLabel(), b -> {
            mDraftEnabled = !mDraftEnabled;
            b.setMessage(enabledLabel());
        }).bounds(leftPos + 264, buttonY, 84, 20).build());
        mEnabled.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.enabled_help")));
        // setMode restores field visibility for the new widgets before refreshDraft reads all six
        // fields.
        setMode(currentMode);
        refreshDraft();
        // containerTick repeats this request every 20 ticks.
        ClientMessages.requestTestEngineState(menu.containerId, menu.getBlockPos());
    }

    private Button modeButton(Mode mode, int x, int y) {
        Button button = Button.builder(Component.translatable("gui.fluxnetworks.test_engine.mode." + mode.key),
                unused -> switchMode(mode)).bounds(x, y, 112, 20).build();
        // Tooltip key is the mode's label key plus "_help".
        button.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.mode." + mode.key + "_help")));
        return button;
    }

    /**
     * Creates a field whose responder records what kind of edit happened; writes made while
     * mUpdatingFields is set are ignored.
     */
    private EditBox addField(int x, int y, int width, String value, String tooltipKey) {
        EditBox field = addRenderableWidget(new EditBox(font, x, y, width, 18, Component.empty()));
        field.setMaxLength(4096);
        field.setValue(value);
        field.setTooltip(Tooltip.create(Component.translatable("gui.fluxnetworks.test_engine.field." + tooltipKey + "_help")));
        field.setResponder(unused -> {
            if (mUpdatingFields) return;
            if ("energy_level".equals(tooltipKey)) {
                mEnergyLevelEdited = true;
            } else {
                mOutputEdited = true;
                mMagnitudeEdited = true;
                mUseDraftUntilMagnitudeEdit = false;
            }
            mDraftSignature = "";
        });
        return field;
    }

    /**
     * Converts the current valid draft into the new mode's fields; if the draft has an error, only
     * the mode changes and the field text is left as typed.
     */
    private void switchMode(Mode mode) {
        if (mode == mMode) return;
        refreshDraft();
        BigNumber current = mError.isEmpty() ? mDraftOutput : null;
        setMode(mode);
        if (current != null) {
            // The exact value is kept, and mUseDraftUntilMagnitudeEdit makes buildOutput return it
            // unchanged.
            mDraftOutput = current.deepCopy();
            mUseDraftUntilMagnitudeEdit = true;
            mUpdatingFields = true;
            try {
                setNormalizedCoefficient(current);
                if (mode == Mode.SCIENTIFIC) {
                    try {
                        // toBigIntegerExponent throws ArithmeticException when the exponent is not
                        // an integer; the field then shows 0, while the output itself stays in
                        // mDraftOutput.
                        mExponent.setValue(current.toBigIntegerExponent().toString());
                    } catch (ArithmeticException noIntegerExponent) {
                        mExponent.setValue("0");
                    }
                } else if (mode == Mode.ARRAY) {
                    // When the value is not a single exponent digit, layer, index and digit all
                    // show 0.
                    BigNumber.ExponentDigit digit = current.getSingleExponentDigit().orElse(null);
                    mLayer.setValue(digit == null ? "0" : Integer.toString(digit.layer()));
                    mIndex.setValue(digit == null ? "0" : Integer.toString(digit.index()));
                    mDigit.setValue(digit == null ? "0" : Long.toString(digit.digit()));
                }
            } finally {
                mUpdatingFields = false;
            }
        }
        // Forces refreshDraft to rebuild under the new mode.
        mOutputEdited = true;
        mDraftSignature = "";
    }

    /**
     * Writes the coefficient without trailing zeros; for example 1000.00 strips to 1E+3 with scale
     * -3, setScale(0) makes it 1000 with scale 0, and the field gets "1000".
     */
    private void setNormalizedCoefficient(BigNumber value) {
        BigDecimal coefficient = value.getCoefficient().stripTrailingZeros();
        if (coefficient.scale() < 0) {
            coefficient = coefficient.setScale(0);
        }
        mCoefficient.setValue(coefficient.toPlainString());
    }

    /**
     * The current mode's button is disabled, the other mode fields are hidden and disabled, and
     * the coefficient widens to 336 in value mode to fill the row; any old error is cleared.
     */
    private void setMode(Mode mode) {
        mMode = mode;
        mValueMode.active = mode != Mode.VALUE;
        mScientificMode.active = mode != Mode.SCIENTIFIC;
        mArrayMode.active = mode != Mode.ARRAY;
        mExponent.visible = mode == Mode.SCIENTIFIC;
        mExponent.active = mExponent.visible;
        mLayer.visible = mode == Mode.ARRAY;
        mLayer.active = mLayer.visible;
        mIndex.visible = mode == Mode.ARRAY;
        mIndex.active = mIndex.visible;
        mDigit.visible = mode == Mode.ARRAY;
        mDigit.active = mDigit.visible;
        mCoefficient.setWidth(mode == Mode.VALUE ? 336 : 150);
        mError = "";
    }

    /**
     * Chooses the output in order: the mode-switch draft, the baseline when nothing is edited, the
     * baseline with a new energy level when only that changed, otherwise a full parse in the
     * current mode. Bad input throws IllegalArgumentException, which callers turn into mError.
     */
    private BigNumber buildOutput() {
        if (mUseDraftUntilMagnitudeEdit) {
            BigNumber output = mDraftOutput.deepCopy();
            if (mEnergyLevelEdited) {
                setEnergyLevel(output);
            }
            return output;
        }
        if (!mMagnitudeEdited && !mEnergyLevelEdited) {
            return mInitialOutput.deepCopy();
        }
        if (!mMagnitudeEdited) {
            BigNumber output = mInitialOutput.deepCopy();
            setEnergyLevel(output);
            return output;
        }
        String coefficient = required(mCoefficient.getValue(), "value");
        BigNumber output = switch (mMode) {
            case VALUE -> new BigNumber(coefficient);
            case SCIENTIFIC -> BigNumber.scientific(coefficient, decimalExponent());
            case ARRAY -> buildArrayOutput(coefficient);
        };
        // In array mode buildArrayOutput has already set the energy level.
        if (mMode != Mode.ARRAY) {
            setEnergyLevel(output);
        }
        // The sign check covers only the parsed path; the first three branches return before it.
        if (output.signum() < 0) {
            throw new IllegalArgumentException("output must be non-negative");
        }
        return output;
    }

    /**
     * Layer must lie in 0..EXPONENT_LAYER_COUNT-1 and index in 0..DIGITS_SIZE-1; the number is
     * built with digit 0, the energy level is set, and then the digit text is added at that
     * position.
     */
    private BigNumber buildArrayOutput(String coefficient) {
        int layer = parseIntField(mLayer, "layer", 0, BigNumber.EXPONENT_LAYER_COUNT - 1);
        int index = parseIntField(mIndex, "index", 0, BigNumber.DIGITS_SIZE - 1);
        BigNumber output = BigNumber.fromExponentDigit(coefficient, layer, index, 0L);
        setEnergyLevel(output);
        try {
            output.addExponentDigitInput(layer, index, required(mDigit.getValue(), "digit"));
        } catch (IllegalArgumentException invalidDigit) {
            throw fieldError("digit");
        }
        return output;
    }

    private String energyLevel() {
        return required(mEnergyLevel.getValue(), "energy_level");
    }

    /**
     * Reports a rejected energy level with the field's localized message instead of the library's.
     */
    private void setEnergyLevel(BigNumber output) {
        try {
            output.setEnergyLevel(energyLevel());
        } catch (IllegalArgumentException invalidEnergyLevel) {
            throw fieldError("energy_level");
        }
    }

    /**
     * Accepts ASCII digits only, so "300" passes while "-3", "1.5" or "1e2" fail; surrounding
     * spaces are already trimmed by required.
     */
    private String decimalExponent() {
        String value = required(mExponent.getValue(), "exponent");
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') throw fieldError("exponent");
        }
        return value;
    }

    /**
     * A value that does not parse and one outside min..max both give the same field error; the
     * range error is thrown inside the try but is not a NumberFormatException, so it passes
     * straight through.
     */
    private int parseIntField(EditBox field, String name, int min, int max) {
        String value = required(field.getValue(), name);
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < min || parsed > max) throw fieldError(name);
            return parsed;
        } catch (NumberFormatException invalidNumber) {
            throw fieldError(name);
        }
    }

    private long parseLongField(EditBox field, String name, long min, long max) {
        String value = required(field.getValue(), name);
        try {
            long parsed = Long.parseLong(value);
            if (parsed < min || parsed > max) throw fieldError(name);
            return parsed;
        } catch (NumberFormatException invalidNumber) {
            throw fieldError(name);
        }
    }

    /**
     * The exception message is the translated text, so the status line can show it as it is.
     */
    private IllegalArgumentException fieldError(String name) {
        return new IllegalArgumentException(Component.translatable("gui.fluxnetworks.test_engine.error." + name).getString());
    }

    /**
     * Blank input gives an untranslated "<field> is required" message; otherwise the text is
     * returned trimmed.
     */
    private static String required(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }

    /**
     * On success the output is sent, copied into the local menu, and becomes the new baseline with
     * all edit flags cleared. Any RuntimeException, including one from sending, leaves the state
     * as it was and only sets mError, falling back to the exception's class name when it has no
     * message.
     */
    private void apply() {
        try {
            BigNumber output = buildOutput();
            ClientMessages.applyTestEngine(menu.containerId, menu.getBlockPos(), mDraftEnabled, output.toContainerState(),
                    menu.getEnergyState(), menu.getNetworkId());
            menu.update(mDraftEnabled, output, menu.isAuthorized(), menu.getLastTickOutput(), menu.getNeighborReceivable(), menu.getEnergyState(), menu.getNetworkId());
            mInitialOutput = output.deepCopy();
            mInitialEnergyLevel = output.getEnergyLevelInputString();
            mInitialEnabled = mDraftEnabled;
            // Records the menu's current network id so revert can restore it.
            mInitialNetworkId = menu.getNetworkId();
            mOutputEdited = false;
            mMagnitudeEdited = false;
            mEnergyLevelEdited = false;
            mUseDraftUntilMagnitudeEdit = false;
            mDraftSignature = "";
            mError = "";
        } catch (RuntimeException invalidInput) {
            mError = invalidInput.getMessage() == null ? invalidInput.getClass().getSimpleName() : invalidInput.getMessage();
        }
    }

    private void revert() {
        mMode = Mode.VALUE;
        setMode(Mode.VALUE);
        // These setValue calls run the field responders, which set edit flags; the flags are
        // cleared afterward for that reason.
        mCoefficient.setValue(initialValueText(mInitialOutput));
        mEnergyLevel.setValue(mInitialEnergyLevel);
        mOutputEdited = false;
        mMagnitudeEdited = false;
        mEnergyLevelEdited = false;
        mUseDraftUntilMagnitudeEdit = false;
        mDraftSignature = "";
        // Resets the draft, enabled flag, button label and menu network id to the last applied or
        // loaded baseline.
        mDraftOutput = mInitialOutput.deepCopy();
        mDraftEnabled = mInitialEnabled;
        menu.setNetworkId(mInitialNetworkId);
        mEnabled.setMessage(enabledLabel());
        mError = "";
    }

    private Component enabledLabel() {
        return Component.translatable("gui.fluxnetworks.test_engine." + (mDraftEnabled ? "enabled" : "disabled"));
    }

    /**
     * Removes a trailing " FE" unit so the text can go back into the value field; for example
     * "1000 FE" becomes "1000".
     */
    private static String initialValueText(BigNumber output) {
        String display = output.toDisplayString();
        return display.endsWith(" FE") ? display.substring(0, display.length() - 3) : display;
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Counter reaches 20, resets to 0 and asks the server again, so the shown metrics refresh
        // about once per 20 ticks.
        if (++mStateRequestTicks >= 20) {
            mStateRequestTicks = 0;
            ClientMessages.requestTestEngineState(menu.containerId, menu.getBlockPos());
        }
    }

    @Override
    public void render(@Nonnull GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Status text is drawn over the widgets; the metric tooltip comes last so it sits above
        // everything else.
        renderBackground(gg, mouseX, mouseY, partialTicks);
        super.render(gg, mouseX, mouseY, partialTicks);
        renderStatus(gg);
        renderTooltip(gg, mouseX, mouseY);
        renderMetricTooltip(gg, mouseX, mouseY);
    }

    @Override
    protected void renderBg(@Nonnull GuiGraphics gg, float partialTicks, int mouseX, int mouseY) {
        // Dark panel with a frame; the two inner bands hold the input fields (y 56 to 162) and the
        // status metrics (y 167 to 240).
        gg.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xee11161a);
        MUIIntegration.drawOuterFrame(gg, leftPos, topPos, imageWidth, imageHeight, 0x45d483);
        gg.fill(leftPos + 8, topPos + 56, leftPos + imageWidth - 8, topPos + 162, 0x66242b30);
        gg.fill(leftPos + 8, topPos + 167, leftPos + imageWidth - 8, topPos + 240, 0x6630383d);
    }

    @Override
    protected void renderLabels(@Nonnull GuiGraphics gg, int mouseX, int mouseY) {
        // Label positions are relative to leftPos and topPos and follow the field layout in init
        // for each mode.
        gg.drawString(font, title, 12, 10, 0xffffff, false);
        gg.drawString(font, fieldLabel("coefficient"), 12, 62, 0xaeb8bf, false);
        if (mMode == Mode.SCIENTIFIC) {
            gg.drawString(font, fieldLabel("exponent"), 170, 62, 0xaeb8bf, false);
        } else if (mMode == Mode.ARRAY) {
            gg.drawString(font, fieldLabel("layer"), 170, 62, 0xaeb8bf, false);
            gg.drawString(font, fieldLabel("index"), 230, 62, 0xaeb8bf, false);
            gg.drawString(font, fieldLabel("digit"), 12, 92, 0xaeb8bf, false);
        }
        gg.drawString(font, fieldLabel("energy_level"), 12, 122, 0xaeb8bf, false);
    }

    private Component fieldLabel(String name) {
        return Component.translatable("gui.fluxnetworks.test_engine.field." + name);
    }

    /**
     * Calls refreshDraft every frame; it returns early when the signature is unchanged. Metric
     * rows start at y 173 and are 14 pixels apart, matching the hover bands in
     * renderMetricTooltip.
     */
    private void renderStatus(GuiGraphics gg) {
        refreshDraft();
        int x = leftPos + 16;
        int y = topPos + 173;
        drawMetric(gg, "configured", configuredOutputDisplay(), x, y, 0xf0c75e);
        drawMetric(gg, "receivable", withPerTickUnit(menu.getNeighborReceivableDisplay()), x, y + 14, 0x64d98b);
        drawMetric(gg, "actual", withPerTickUnit(menu.getLastTickOutputDisplay()), x, y + 28, 0x67b7e8);
        drawMetric(gg, "lowest_equivalent", lowestEquivalentDisplay(), x, y + 42, 0xd9a7ff);

        String networkName = networkName();
        String state = Component.translatable(menu.isAuthorized() ?
                "gui.fluxnetworks.test_engine.status.authorized" :
                "gui.fluxnetworks.test_engine.status.unauthorized").getString();
        gg.drawString(font, fit(networkName + "  |  " + state, 330), x, topPos + 231, 0x9faab1, false);
        if (!mError.isEmpty()) {
            // The error line is drawn inside the input band, just below the energy level field.
            gg.drawString(font, fit(mError, 330), x, topPos + 154, 0xff6b6b, false);
        }
    }

    private String lowestEquivalentDisplay() {
        return withPerTickUnit(mDraftOutput.toLowestLevelEquivalentString());
    }

    /**
     * Every branch currently formats mDraftOutput as a calculation string with a per-tick unit.
     */
    private String configuredOutputDisplay() {
        if (mUseDraftUntilMagnitudeEdit) return perTickDisplay(mDraftOutput);
        if (mMode == Mode.ARRAY && mError.isEmpty()) return perTickDisplay(mDraftOutput);
        if (mMode == Mode.SCIENTIFIC && mError.isEmpty()) return perTickScientificDisplay(mDraftOutput);
        return perTickDisplay(mDraftOutput);
    }

    /**
     * The hover area runs from y 169 to 224 in 14-pixel bands: 169 to 182 configured, 183 to 196
     * receivable, 197 to 210 actual, 211 to 224 lowest equivalent.
     */
    private void renderMetricTooltip(GuiGraphics gg, int mouseX, int mouseY) {
        int x = leftPos + 12;
        int y = topPos + 169;
        if (mouseX < x || mouseX >= leftPos + imageWidth - 12 || mouseY < y || mouseY >= y + 56) return;
        if (mouseY >= y + 42) {
            gg.renderTooltip(font, Component.literal(lowestEquivalentDisplay()), mouseX, mouseY);
        } else if (mouseY >= y + 28) {
            gg.renderTooltip(font, Component.literal(withPerTickUnit(menu.getLastTickOutputDisplay())), mouseX, mouseY);
        } else if (mouseY >= y + 14) {
            gg.renderTooltip(font, Component.literal(withPerTickUnit(menu.getNeighborReceivableDisplay())), mouseX, mouseY);
        } else if (mMode == Mode.ARRAY && mError.isEmpty()) {
            if (mUseDraftUntilMagnitudeEdit) {
                gg.renderTooltip(font, Component.literal(configuredOutputDisplay()), mouseX, mouseY);
                return;
            }
            // An empty mError here means refreshDraft, run earlier this frame by renderStatus,
            // already parsed these fields with the same checks.
            int layer = parseIntField(mLayer, "layer", 0, BigNumber.EXPONENT_LAYER_COUNT - 1);
            int index = parseIntField(mIndex, "index", 0, BigNumber.DIGITS_SIZE - 1);
            // Flattens layer and index into one position and multiplies it by 63; for example
            // layer 0, index 2 gives position 2 and binary power 126.
            long position = layer * (long) BigNumber.DIGITS_SIZE + index;
            long binaryPower = position * 63L;
            String digitInput = required(mDigit.getValue(), "digit");
            gg.renderComponentTooltip(font, List.of(
                    Component.literal(configuredOutputDisplay()),
                    Component.translatable("gui.fluxnetworks.test_engine.metric.array_location", layer, index, digitInput),
                    Component.translatable("gui.fluxnetworks.test_engine.metric.array_position_calculation", layer, BigNumber.DIGITS_SIZE, index, position),
                    Component.translatable("gui.fluxnetworks.test_engine.metric.array_input_calculation", digitInput, position, binaryPower),
                    Component.translatable("gui.fluxnetworks.test_engine.metric.array_normalized", mDraftOutput.toExponentCalculationString())), mouseX, mouseY);
        } else {
            gg.renderTooltip(font, Component.literal(configuredOutputDisplay()), mouseX, mouseY);
        }
    }

    /**
     * The draft becomes zero whenever the fields fail to parse, so the status metrics still show a
     * value next to the error.
     */
    private void refreshDraft() {
        // Rebuild the draft output only when any input field or the mode has changed
        String signature = mMode + "\0" + mCoefficient.getValue() + "\0" + mExponent.getValue() + "\0" +
                mLayer.getValue() + "\0" + mIndex.getValue() + "\0" + mDigit.getValue() + "\0" + mEnergyLevel.getValue();
        if (signature.equals(mDraftSignature)) return;
        mDraftSignature = signature;
        try {
            mDraftOutput = buildOutput();
            mError = "";
        } catch (RuntimeException invalidInput) {
            mDraftOutput = new BigNumber(0L);
            mError = invalidInput.getMessage() == null ? invalidInput.getClass().getSimpleName() : invalidInput.getMessage();
        }
    }

    /**
     * Label at x, value at x+105, cut to 225 pixels.
     */
    private void drawMetric(GuiGraphics gg, String key, String value, int x, int y, int color) {
        String label = Component.translatable("gui.fluxnetworks.test_engine.metric." + key).getString();
        gg.drawString(font, label, x, y, 0xaeb8bf, false);
        gg.drawString(font, fit(value, 225), x + 105, y, color, false);
    }

    private static String perTickDisplay(BigNumber amount) {
        return withPerTickUnit(amount.toCalculationString());
    }

    private static String perTickScientificDisplay(BigNumber amount) {
        return withPerTickUnit(amount.toCalculationString());
    }

    /**
     * "5 FE" becomes "5 FE/t"; text without that unit just gets "/t", so "5" becomes "5/t".
     */
    private static String withPerTickUnit(String display) {
        return display.endsWith(" FE") ? display.substring(0, display.length() - 3) + " FE/t" : display + "/t";
    }

    private String networkName() {
        FluxNetwork network = ClientCache.getNetwork(menu.getNetworkId());
        // Falls back to localized no-network text when the cached network is not valid.
        return network.isValid() ? network.getNetworkName() : Component.translatable("gui.fluxnetworks.test_engine.no_network").getString();
    }

    /**
     * Cuts the text so that it fits within the given width together with "..."; Math.max keeps the
     * width non-negative when it is narrower than the ellipsis.
     */
    private String fit(String text, int width) {
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter applies from anywhere, even while a field has focus.
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            apply();
            return true;
        }
        if (getFocused() instanceof EditBox field && field.isFocused()) {
            InputConstants.Key input = InputConstants.getKey(keyCode, scanCode);
            // Swallows the inventory key while a text field has focus, so typing that letter does
            // not close the screen.
            if (minecraft.options.keyInventory.isActiveAndMatches(input)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private enum Mode {
        VALUE("value"),
        SCIENTIFIC("scientific"),
        ARRAY("array");

        /**
         * Used to build the mode button's label and tooltip translation keys.
         */
        private final String key;

        Mode(String key) {
            this.key = key;
        }
    }
}
