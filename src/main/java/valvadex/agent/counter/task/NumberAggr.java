package valvadex.agent.counter.task;

import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.Value;

/**
 * Sums one field over a pod's containers. The sum stays a LongValue while only whole numbers are
 * added and becomes a FloatValue once a float is.
 */
public class NumberAggr {
    private long longSum;
    private float floatSum;
    private boolean isFloat;

    public void add(long v) {
        longSum += v;
    }

    public void add(float v) {
        floatSum += v;
        isFloat = true;
    }

    public Value asValue() {
        return isFloat ? new FloatValue(floatSum + longSum) : new LongValue(longSum);
    }
}
