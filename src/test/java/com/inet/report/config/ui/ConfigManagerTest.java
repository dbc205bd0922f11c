/*
 * Drives the configuration manager window in this JVM. ConfigManagerLauncher.main opens a
 * MainFrame; the test selects a user configuration in its combo box, opens a category dialog
 * through its CategoryButton, and edits the HTTP port field. Afterwards it reads ConfigHub to see
 * what was stored. Components are found and awaited with the ViewerTest helpers and
 * DesktopTest.Driver. State is changed on the event thread with invokeAndWait, while clicks that
 * open modal dialogs go through invokeLater so the test thread is not blocked while the dialog
 * shows.
 */
package com.inet.report.config.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.inet.viewer.ViewerTest.find;
import static com.inet.viewer.ViewerTest.findShowing;
import static com.inet.viewer.ViewerTest.waitFor;

import java.awt.Container;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.pdfc.gui.DesktopTest.Driver;
import com.inet.report.config.importer.ConfigManagerLauncher;
import com.inet.report.config.model.Category;
import com.inet.report.editor.widgets.CategoryButton;
import com.inet.report.validation.ValidationField;

/**
 * The configuration manager as ConfigManagerLauncher starts it (needs a display; .ci/run gives Xvfb).
 */
public class ConfigManagerTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void ownHome() {
        // Done before any test, so settings and preferences that the manager stores go into the
        // temporary folder.
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
    }

    /**
     * The window lists the user's configuration, shows its categories, and a category's dialog stores an edit; a port
     * out of range is refused and nothing is stored.
     */
    @Test
    void editsASettingOfAConfiguration() throws Throwable {
        assumeTrue( System.getenv( "DISPLAY" ) != null, "no display" );
        // The configuration the test edits. Later reads use the same scope number and name through
        // find.
        Configuration config = ConfigHub.getInstance().create( 2, "test" );
        ConfigManagerLauncher.main( new String[0] );
        MainFrame frame = findShowing( MainFrame.class );
        JComboBox<?> combo = find( frame, JComboBox.class, "MainViewImpl_cmbboxConfigs" );
        // Runs on the event thread and waits, so the selection is in place before the category
        // button is looked up.
        SwingUtilities.invokeAndWait( () -> combo.setSelectedItem( config ) );
        // invokeLater, because doClick opens a modal dialog and invokeAndWait would not return
        // until it closed. category is called here on the test thread, so if the key is not found,
        // the method reference on null throws NullPointerException at once.
        SwingUtilities.invokeLater( category( frame, "category.webServer" )::doClick );
        JDialog dialog = findShowing( JDialog.class );
        // Finds the field through its label: the first JLabel whose text starts with "HTTP port",
        // then the first ValidationField in the same parent container. get() throws if no label
        // matches.
        JLabel portLabel = Driver.find( dialog, JLabel.class ).stream()
                        .filter( label -> label.getText() != null && label.getText().startsWith( "HTTP port" ) ).findFirst().get();
        ValidationField port = Driver.find( portLabel.getParent(), ValidationField.class ).get( 0 );
        // 70000 is above 65535, the largest TCP port, so the value must be refused.
        SwingUtilities.invokeAndWait( () -> port.setText( "70000" ) );
        Thread.sleep( 1500 ); // the field reports its value after a pause in typing
        // invokeLater again, because OK with an invalid value is expected to open a modal refusal
        // message.
        SwingUtilities.invokeLater( () -> find( dialog, JButton.class, "inet.lib.ok" ).doClick() );
        // The refusal dialog is found through the JOptionPane it shows.
        JDialog refused = (JDialog)SwingUtilities.getWindowAncestor( findShowing( JOptionPane.class ) );
        assertEquals( "Not Saved", refused.getTitle() );
        // Nothing may be stored for the refused value.
        assertNull( ConfigHub.getInstance().find( 2, "test" ).get( "listener.port" ) );
        SwingUtilities.invokeAndWait( refused::dispose );
        // A valid port, typed into the same still-open dialog.
        SwingUtilities.invokeAndWait( () -> port.setText( "9123" ) );
        Thread.sleep( 1500 ); // the field reports its value after a pause in typing
        assertTrue( find( dialog, JButton.class, "inet.lib.apply" ).isEnabled(), "the edit makes the dialog dirty" );
        // This time no modal dialog is expected, so the test can wait for the click to finish.
        SwingUtilities.invokeAndWait( () -> find( dialog, JButton.class, "inet.lib.ok" ).doClick() );
        waitFor( "dialog closed", () -> !dialog.isShowing() );
        // The value is stored as the string 9123 under listener.port of the same configuration.
        assertEquals( "9123", ConfigHub.getInstance().find( 2, "test" ).get( "listener.port" ) );
        assertTrue( frame.isShowing() );

        // the categories were built several times by now; a font list still names each font once
        SwingUtilities.invokeLater( category( frame, "category.richTextFormatExport" )::doClick );
        JDialog rtf = findShowing( JDialog.class );
        JComboBox<?> fonts = Driver.find( rtf, JComboBox.class ).get( 0 );
        // Items are compared by their string form, so two separate objects with the same font name
        // count once.
        Set<Object> distinct = new HashSet<>();
        for( int i = 0; i < fonts.getItemCount(); i++ ) {
            distinct.add( String.valueOf( fonts.getItemAt( i ) ) );
        }
        // Equal counts mean that no name occurs twice in the list.
        assertEquals( fonts.getItemCount(), distinct.size() );
    }

    /**
     * Returns the button whose Category, stored in the client property CATEGORY_KEY, has the given
     * key, or null if none does. The cast throws if a button holds something other than a Category
     * there.
     */
    static CategoryButton category( Container frame, String key ) {
        for( CategoryButton b : Driver.find( frame, CategoryButton.class ) ) {
            if( ( (Category)b.getClientProperty( "CATEGORY_KEY" ) ).getKey().equals( key ) ) {
                return b;
            }
        }
        return null;
    }
}
