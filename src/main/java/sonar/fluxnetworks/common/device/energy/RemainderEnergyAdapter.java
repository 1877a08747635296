package sonar.fluxnetworks.common.device.energy;

/**
 * Converts a remainder-style receive result into the amount that was actually accepted.
 *
 * accepted = maxReceive - remainder. If remainder <= 0, the whole maxReceive was accepted.
 * If remainder >= maxReceive (or maxReceive <= 0), nothing was accepted.
 */
public final class RemainderEnergyAdapter {
    private RemainderEnergyAdapter() {
    }

    /**
     * Example: maxReceive 100 and remainder 30 give 70, remainder -5 gives 100, and remainder 150
     * gives 0.
     */
    public static long accepted(long maxReceive, long remainder) {
        if (maxReceive <= 0 || remainder >= maxReceive) {
            return 0L;
        }
        if (remainder <= 0) {
            return maxReceive;
        }
        return maxReceive - remainder;
    }
}
