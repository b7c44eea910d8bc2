/*
 * Stand-in from the hardware throttle's SDK (a device, not available here): maps the throttle's
 * raw 0..255 range linearly onto 0..250 between a lower and an upper dead zone.
 */
package unnamed;

public class ValueMapper {
    private final int low;
    private final int high;

    /** Raw values at or below low give 0, at or above high give 250. */
    public ValueMapper(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public int map(int raw) {
        if (raw <= low) return 0;
        if (raw >= high) return 250;
        return (raw - low) * 250 / (high - low);
    }
}
