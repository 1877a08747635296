/*
 * Runs a per-player energy network around one UltimateEnergyStorage buffer, with running input and
 * output counts and a few settings. Energy moved through addEnergyInput and addEnergyOutput, or
 * their aliases, goes into per-tick counters. onEndServerTick adds those counters to the lifetime
 * totals and then zeroes them. The owner always gets access, and other players get it only when
 * security is PUBLIC. save and load carry the settings, totals and buffer through a CompoundTag.
 */
package sonar.fluxnetworks.common.connection;

import java.math.BigInteger;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.network.AccessLevel;
import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.device.energy.UltimateEnergyStorage;

/**
 * Lightweight personal flux network owned by a single player. Provides basic
 * energy storage, energy statistics and network properties.
 */
public final class PersonalFluxNetwork {

    /**
     * Compared against the player's UUID in getPlayerAccess and written under the "owner" key.
     */
    private final UUID mOwnerUUID;
    private final UltimateEnergyStorage mEnergyStorage = new UltimateEnergyStorage();

    /**
     * No setter exists, so only load changes this; a newly built network blocks every non-owner.
     */
    private SecurityLevel mSecurityLevel = SecurityLevel.PRIVATE;

    // Energy statistics
    private BigInteger mTotalInput = BigInteger.ZERO;
    private BigInteger mTotalOutput = BigInteger.ZERO;
    /**
     * The last-tick counters grow during the current tick and are emptied by onEndServerTick, so
     * they never reach save.
     */
    private BigInteger mLastTickInput = BigInteger.ZERO;
    private BigInteger mLastTickOutput = BigInteger.ZERO;

    // Energy type
    private int mEnergyType;

    // Disable limit setting
    private boolean mDisableLimit;

    public PersonalFluxNetwork(UUID owner) {
        mOwnerUUID = owner;
    }

    /**
     * Meant to run once after each tick's transfers; two inputs of 100 and 50 leave mLastTickInput
     * at 150, then this adds 150 to mTotalInput and resets the counter to zero.
     */
    public void onEndServerTick() {
        mTotalInput = mTotalInput.add(mLastTickInput);
        mTotalOutput = mTotalOutput.add(mLastTickOutput);
        mLastTickInput = BigInteger.ZERO;
        mLastTickOutput = BigInteger.ZERO;
    }

    /**
     * Add energy to this network's buffer and track statistics.
     */
    public void addEnergyInput(BigInteger amount) {
        // Zero or negative amounts change neither the buffer nor the statistics.
        if (amount.signum() <= 0) return;
        mEnergyStorage.addEnergy(amount);
        mLastTickInput = mLastTickInput.add(amount);
    }

    /**
     * Remove energy from this network's buffer and track statistics.
     */
    public BigInteger addEnergyOutput(BigInteger requested) {
        // The statistics record what the storage actually gave back, which may be less than
        // requested; unlike input, there is no sign check here.
        BigInteger removed = mEnergyStorage.removeEnergy(requested);
        mLastTickOutput = mLastTickOutput.add(removed);
        return removed;
    }

    /**
     * Aliases for {@link #addEnergyInput} and {@link #addEnergyOutput}.
     */
    public void addEnergy(BigInteger amount) {
        addEnergyInput(amount);
    }

    public BigInteger removeEnergy(BigInteger amount) {
        return addEnergyOutput(amount);
    }

    public BigInteger getStoredEnergy() {
        return mEnergyStorage.getEnergy();
    }

    public UltimateEnergyStorage getEnergyStorage() {
        return mEnergyStorage;
    }

    public String getNetworkName() {
        return "Personal Network";
    }

    public int getNetworkColor() {
        return 0xB2B2B2; // Neutral gray
    }

    public UUID getOwnerUUID() {
        return mOwnerUUID;
    }

    public BigInteger getTotalInput() {
        return mTotalInput;
    }

    public BigInteger getTotalOutput() {
        return mTotalOutput;
    }

    public BigInteger getLastTickInput() {
        return mLastTickInput;
    }

    public BigInteger getLastTickOutput() {
        return mLastTickOutput;
    }

    public int getEnergyType() {
        return mEnergyType;
    }

    public void setEnergyType(int type) {
        // Clamps to 0..8, so 12 becomes 8 and -3 becomes 0.
        mEnergyType = Math.max(0, Math.min(8, type)); // Clamp to valid 0-8 range
    }

    public boolean isDisableLimit() {
        return mDisableLimit;
    }

    public void setDisableLimit(boolean disable) {
        mDisableLimit = disable;
    }

    public boolean isValid() {
        return true; // Personal networks are always valid once created
    }

    public AccessLevel getPlayerAccess(@Nonnull Player player) {
        if (player.getUUID().equals(mOwnerUUID)) {
            return AccessLevel.OWNER;
        }
        // For non-owners, PUBLIC gives USER and any other level gives BLOCKED.
        return mSecurityLevel == SecurityLevel.PUBLIC ? AccessLevel.USER : AccessLevel.BLOCKED;
    }

    /**
     * Save this personal network to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("owner", mOwnerUUID);
        // Stored as the enum constant's name so load can read it back with valueOf.
        tag.putString("security", mSecurityLevel.name());
        tag.putInt("energy_type", mEnergyType);
        tag.putBoolean("disable_limit", mDisableLimit);
        // Saved as decimal strings because the values can exceed the range of long.
        tag.putString("total_input", mTotalInput.toString());
        tag.putString("total_output", mTotalOutput.toString());
        // The storage writes its own keys into the same tag as the fields above.
        mEnergyStorage.writeNBT(tag);
        return tag;
    }

    /**
     * Load a personal network from NBT.
     */
    public static PersonalFluxNetwork load(CompoundTag tag) {
        PersonalFluxNetwork network = new PersonalFluxNetwork(tag.getUUID("owner"));

        try {
            // A missing key reads as an empty string, so valueOf throws and the level falls back
            // to PRIVATE.
            network.mSecurityLevel = SecurityLevel.valueOf(tag.getString("security"));
        } catch (IllegalArgumentException e) {
            network.mSecurityLevel = SecurityLevel.PRIVATE; // Default fallback
        }

        // Clamped the same way as setEnergyType, so a stored 20 loads as 8.
        network.mEnergyType = Math.max(0, Math.min(8, tag.getInt("energy_type"))); // Clamp to valid 0-8 range
        network.mDisableLimit = tag.getBoolean("disable_limit");

        try {
            // An empty or malformed string gives zero, and a stored negative value is raised to
            // zero by max.
            network.mTotalInput = new BigInteger(tag.getString("total_input")).max(BigInteger.ZERO);
        } catch (NumberFormatException e) {
            network.mTotalInput = BigInteger.ZERO;
        }

        try {
            network.mTotalOutput = new BigInteger(tag.getString("total_output")).max(BigInteger.ZERO);
        } catch (NumberFormatException e) {
            network.mTotalOutput = BigInteger.ZERO;
        }

        // The per-tick counters are not restored and keep their zero start values.
        network.mEnergyStorage.readNBT(tag);

        return network;
    }
}
