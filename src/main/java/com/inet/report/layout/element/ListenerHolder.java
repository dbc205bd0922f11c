package com.inet.report.layout.element;

/**
 * Simple helper to hold {@link RowListener} behaviour
 */
public class ListenerHolder {

    private RowListener listeners;

    /**
     * Adds a {@link RowListener}
     *
     * @param listener - {@link RowListener}
     */
    public void addListener(final RowListener listener) {
        // Listeners form a tree of pairs with older ones in first, so notification follows
        // registration order.
        listeners = combine(listeners, listener);
    }

    /**
     * Removes a {@link RowListener}
     *
     * @param rowListener - {@link RowListener}
     */
    public void removeListener(RowListener rowListener) {
        listeners = without(listeners, rowListener);
    }

    /**
     * Returns a composite consisting of listeners {@code first} and {@code second}.
     */
    protected static RowListener combine(RowListener first, RowListener second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return new CompositeListener(first, second);
    }

    /**
     * Returns the given listener without {@code toRemove}.
     */
    protected static RowListener without(RowListener currentListener, RowListener toRemove) {
        // Removal compares by identity; removing the only listener leaves none.
        if (currentListener == toRemove || currentListener == null) {
            return null;
        }
        if (currentListener instanceof CompositeListener) {
            return ((CompositeListener)currentListener).without(toRemove);
        }
        return currentListener;
    }

    /**
     * Notifies the {@link RowListener#onChange(int)} about the current row
     * 
     * @param rowNumber - the currentRow
     */
    public void notifyListeners(int rowNumber) {
        if (listeners != null) {
            listeners.onChange(rowNumber);
        }
    }

    private static class CompositeListener implements RowListener {
        private RowListener first;

        private RowListener second;

        private CompositeListener(RowListener first, RowListener second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Returns this when toRemove is not in the tree, so an unchanged result is the same
         * instance.
         */
        private RowListener without(RowListener toRemove) {
            if (toRemove == first) {
                return second;
            }
            if (toRemove == second) {
                return first;
            }
            RowListener newFirst = ListenerHolder.without(first, toRemove);
            RowListener newSecond = ListenerHolder.without(second, toRemove);
            if (newFirst == first && newSecond == second) {
                return this;
            }
            return ListenerHolder.combine(newFirst, newSecond);
        }

        @Override
        public void onChange(int rowNumber) {
            // An exception from first stops notification of second.
            first.onChange(rowNumber);
            second.onChange(rowNumber);
        }
    }
}
