package com.inet.pdfc.generator.message;

/**
 * This Chunk holds data about the status of the backend engine
 *
 */
public class ProgressData implements Chunk {

    /**
     * Represent the progressstates
     */
    public enum State {
        STATE_START,
        STATE_READ_FILES,
        STATE_FINISH,
        STATE_PAGED,
    }

    private State state = State.STATE_START;
    private float value;
    private float maxValue;

    /**
     * Create a current state progress chunk
     *
     * @param state the state
     */
    public ProgressData(State state) {
        this(state, 0, 0);
    }

    /**
     * Create a progress chunk
     *
     * @param state the current state
     * @param value the current value
     * @param maxvalue the maximum value to calculate the current value
     */
    public ProgressData(State state, float value, float maxvalue) {
        // Clamps the value to be at least 0, and the max to be at least the value. (-2, 10)
        // becomes (0, 10); (15, 10) becomes (15, 15).
        float min = Math.max(value, 0);
        float max = Math.max(maxvalue, min);
        this.state = state;
        this.value = min;
        this.maxValue = max;
    }

    /**
     * Get the State
     *
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * Get the current progress value
     *
     * @return the current value
     */
    public float getValue() {
        return value;
    }

    /**
     * Set the current progress value
     *
     * @param value the value
     */
    public void setValue(float value) {
        // No clamping here, unlike the constructor.
        this.value = value;
    }

    /**
     * Get the percentage of the current progress
     *
     * @return a float, range 0-100
     */
    public float getPercent() {
        float res;
        // Each state covers its own band: START is fixed at 3, READ_FILES runs 3 to 98, FINISH
        // runs 98 to 100, and PAGED runs 0 to 100. READ_FILES with value 5 and max 10 gives 3 +
        // 47.5 = 50.5.
        switch (state) {
            case STATE_START:
                res = 3;
                break;
            case STATE_PAGED:
                res = value > maxValue ? 100 : maxValue == 0 ? 0 : 100 * value / maxValue;
                break;
            case STATE_READ_FILES:
                res = value > maxValue ? 100 : 3 + (maxValue == 0 ? 0 : 95 * value / maxValue);
                break;
            case STATE_FINISH:
                res = value > maxValue ? 100 : 98 + (maxValue == 0 ? 0 : 2 * value / maxValue);
                break;
            default:
                res = 100;
        }
        return res;
    }

}
