package com.inet.lib.ui.progress;

/**
 * A cancelable task. It should be implemented by the {@link ProgressCallable} task itself.
 */
public interface Cancelable {

    /**
     * Cancel the running task.<br>
     */
    void cancel();

}
