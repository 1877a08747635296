/*
 * Spreads energy over a ring of six targets, starting at a side that advances by one on each
 * transfer call. Each target is first asked in simulate mode how much it would take of what is
 * left, and is then given exactly that amount for real. Replies are clamped to what was offered.
 * The long paths quote an amount from the source first and draw from it only once, for the total
 * that targets took; the container path works on a deep copy and does not draw from the source.
 * Preview methods make the same walk with simulate calls only.
 */
package sonar.fluxnetworks.common.device.energy;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Distributes the transferable amount across up to six destinations, starting from a rotating
 * side that advances by one on every dispatch.
 */
public final class TestEngineOutputScheduler {
    private TestEngineOutputScheduler() {
    }

    @FunctionalInterface
    public interface Target {
        long receive(long amount, boolean simulate);
    }

    @FunctionalInterface
    public interface ContainerTarget {
        BigNumber receive(BigNumber amount, boolean simulate);
    }

    public record Result(long transferred, int nextStartSide) {
    }

    public record ContainerResult(BigNumber transferred, int nextStartSide) {
    }

    /**
     * The source is drawn only after dispatch, and only by what targets actually took: if it
     * quotes 1000 and two targets take 300 and 200, extractChunk(500) is called, and with no
     * takers the source is left alone. The targets array must hold at least six entries, since
     * indexes 0 to 5 are read.
     */
    public static Result transfer(BigNumber source, boolean running, boolean canWork, long limit, int startSide, Target[] targets) {
        long available = available(source, running, canWork, limit);
        Result result = dispatch(available, startSide, targets);
        if (result.transferred() > 0L) {
            source.extractChunk(result.transferred());
        }
        return result;
    }

    public static ContainerResult transferToContainer(BigNumber source, boolean running, boolean canWork, int startSide, ContainerTarget[] targets) {
        // Here the start side is returned unchanged, whereas dispatch still advances it when
        // nothing is available.
        if (!running || !canWork || source == null || source.isEmpty()) {
            return new ContainerResult(new BigNumber(0L), startSide);
        }
        // floorMod keeps negative starts in range: a start of -1 becomes 5, so the next start is
        // 0.
        int normalizedStart = Math.floorMod(startSide, 6);
        int nextStart = (normalizedStart + 1) % 6;
        // The loop subtracts from a copy, so the caller's source keeps its value and nothing is
        // drawn from it here.
        BigNumber remaining = source.deepCopy();
        BigNumber transferred = new BigNumber(0L);

        for (int offset = 0; offset < 6 && !remaining.isEmpty(); ++offset) {
            ContainerTarget target = targets[(normalizedStart + offset) % 6];
            if (target == null) {
                continue;
            }
            // The commit is asked for only the simulated amount and clamped again, so a target
            // counts for at most what it agreed to in simulation.
            BigNumber simulated = clamp(target.receive(remaining, true), remaining);
            if (simulated.isEmpty()) {
                continue;
            }
            BigNumber committed = clamp(target.receive(simulated, false), simulated);
            if (committed.isEmpty()) {
                continue;
            }
            transferred.addEnergy(committed);
            remaining.subtract(committed);
        }
        return new ContainerResult(transferred, nextStart);
    }

    /**
     * Each simulated reply assumes the earlier targets took their share, because remaining is
     * reduced after every reply.
     */
    public static BigNumber previewContainer(BigNumber source, boolean running, boolean canWork, int startSide, ContainerTarget[] targets) {
        if (!running || !canWork || source == null || source.isEmpty()) {
            return new BigNumber(0L);
        }
        int normalizedStart = Math.floorMod(startSide, 6);
        BigNumber remaining = source.deepCopy();
        BigNumber receivable = new BigNumber(0L);

        for (int offset = 0; offset < 6 && !remaining.isEmpty(); ++offset) {
            ContainerTarget target = targets[(normalizedStart + offset) % 6];
            if (target == null) {
                continue;
            }
            BigNumber accepted = clamp(target.receive(remaining, true), remaining);
            if (accepted.isEmpty()) {
                continue;
            }
            receivable.addEnergy(accepted);
            remaining.subtract(accepted);
        }
        return receivable;
    }

    public static long preview(BigNumber source, boolean running, boolean canWork, long limit, int startSide, Target[] targets) {
        long available = available(source, running, canWork, limit);
        return previewDispatch(available, startSide, targets);
    }

    private static long available(BigNumber source, boolean running, boolean canWork, long limit) {
        // Zero is returned when the device is stopped or the limit is not positive; otherwise the
        // source is asked for a quote of at most limit.
        return running && canWork && limit > 0L ? source.quoteChunk(limit) : 0L;
    }

    /**
     * Distributes the given generated amount directly, without drawing it from a source container.
     */
    public static Result transferGenerated(boolean running, boolean canWork, BigNumber limit, int startSide, Target[] targets) {
        // No source is drawn here, and the limit object itself is not reduced.
        long available = quoteAvailable(limit, running, canWork);
        return dispatch(available, startSide, targets);
    }

    public static long previewGenerated(boolean running, boolean canWork, BigNumber limit, int startSide, Target[] targets) {
        long available = quoteAvailable(limit, running, canWork);
        return previewDispatch(available, startSide, targets);
    }

    private static long quoteAvailable(BigNumber limit, boolean running, boolean canWork) {
        if (!running || !canWork || limit == null || limit.isEmpty()) {
            return 0L;
        }
        // The quote is capped at Long.MAX_VALUE because dispatch counts in long.
        return limit.quoteChunk(Long.MAX_VALUE);
    }

    private static Result dispatch(long available, int startSide, Target[] targets) {
        int normalizedStart = Math.floorMod(startSide, 6);
        // nextStart is worked out before the empty check, so a call with nothing to send still
        // rotates the start: 5 becomes 0.
        int nextStart = (normalizedStart + 1) % 6;
        if (available <= 0L) {
            return new Result(0L, nextStart);
        }

        long transferred = 0L;
        for (int offset = 0; offset < 6 && transferred < available; ++offset) {
            Target target = targets[(normalizedStart + offset) % 6];
            if (target == null) {
                continue;
            }
            // Each target is offered only what is still left: with 1000 available and 600 already
            // taken, the next target is offered 400.
            long offer = available - transferred;
            long simulated = clamp(target.receive(offer, true), offer);
            if (simulated <= 0L) {
                continue;
            }
            long accepted = clamp(target.receive(simulated, false), simulated);
            transferred = saturatingAdd(transferred, accepted, available);
        }
        return new Result(transferred, nextStart);
    }

    private static long previewDispatch(long available, int startSide, Target[] targets) {
        if (available <= 0L) {
            return 0L;
        }
        int normalizedStart = Math.floorMod(startSide, 6);
        long receivable = 0L;

        for (int offset = 0; offset < 6 && receivable < available; ++offset) {
            Target target = targets[(normalizedStart + offset) % 6];
            if (target == null) {
                continue;
            }
            long offer = available - receivable;
            long accepted = clamp(target.receive(offer, true), offer);
            // Only simulated amounts are summed, so the total can differ from what a real dispatch
            // delivers.
            receivable = saturatingAdd(receivable, accepted, available);
        }
        return receivable;
    }

    private static BigNumber clamp(BigNumber value, BigNumber maximum) {
        if (value == null || value.signum() <= 0) {
            return new BigNumber(0L);
        }
        // When a value is too large, a copy of maximum is returned, so the clamped result is a
        // separate object from remaining, which is then subtracted from.
        return value.compareTo(maximum) > 0 ? maximum.deepCopy() : value;
    }

    private static long clamp(long value, long maximum) {
        // Negative replies count as nothing accepted.
        if (value <= 0L) {
            return 0L;
        }
        return Math.min(value, maximum);
    }

    private static long saturatingAdd(long current, long value, long maximum) {
        // Comparing against maximum - current avoids overflowing current + value. For example,
        // with current 900, maximum 1000 and value 200, the check 200 >= 100 holds and 1000 is
        // returned. This assumes current <= maximum.
        if (value >= maximum - current) {
            return maximum;
        }
        return current + value;
    }
}
