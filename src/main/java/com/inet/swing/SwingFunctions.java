/*
 * Static Swing helpers for dialogs. sortButtons sorts a button array in place with
 * LocalButtonComparator, which ranks buttons by component name. createRolloverBorder hands off to
 * SwingHelper.
 */
package com.inet.swing;

import com.inet.lib.layout2.SwingHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Helpers for dialog buttons and borders.
 */
public class SwingFunctions {

    /**
     * Sorts dialog buttons into the platform order by their names ("inet.lib.ok", "inet.lib.cancel",
     * "inet.lib.apply", "inet.lib.help").
     *
     * @param buttons the buttons, sorted in place
     */
    public static void sortButtons( JButton... buttons ) {
        Arrays.sort( buttons, new LocalButtonComparator() );
    }

    /**
     * @return a border for buttons that show a frame only under the mouse
     */
    public static Border createRolloverBorder() {
        return SwingHelper.createRolloverBorder();
    }

    /**
     * Orders dialog buttons by their names: ok, cancel, apply, help, reversed where the platform puts the default
     * button last. Buttons with other names follow them in their original order.
     */
    public static class LocalButtonComparator implements Comparator<JButton> {

        private static final List<String> ORDER = Arrays.asList( "inet.lib.ok", "inet.lib.cancel", "inet.lib.apply", "inet.lib.help" );

        /**
         * Fixed when each comparator is created: true on macOS, or when the look and feel sets
         * OptionPane.isYesLast.
         */
        private final boolean reversed = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" )
                        || UIManager.getBoolean( "OptionPane.isYesLast" );

        @Override
        public int compare( JButton button1, JButton button2 ) {
            // A button with a null name or an unknown name gets -1.
            int rank1 = ORDER.indexOf( button1.getName() );
            int rank2 = ORDER.indexOf( button2.getName() );
            if( rank1 < 0 || rank2 < 0 ) {
                // Unknown names sort after known ones, and two unknown names compare equal.
                // Arrays.sort on objects is stable, so such buttons keep their order. Example:
                // when reversed, ok (0) against cancel (1) gives 1 - 0, so ok goes last.
                return (rank1 < 0 ? 1 : 0) - (rank2 < 0 ? 1 : 0);
            }
            return reversed ? rank2 - rank1 : rank1 - rank2;
        }
    }
}
