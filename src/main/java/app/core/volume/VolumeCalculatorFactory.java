/*
 * Returns a new VolumeCalculator on each call, with no shared state.
 */
package app.core.volume;

public class VolumeCalculatorFactory {

    public VolumeCalculator create() {
        return new VolumeCalculator();
    }
}
