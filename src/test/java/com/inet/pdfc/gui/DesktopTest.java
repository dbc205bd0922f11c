/*
 * Runs the desktop program once, in a separate JVM, and checks what it did. The Driver main method
 * starts the program through Startup.main, operates the windows through their key bindings,
 * buttons and links, and prints one "SEEN name value" line per observation. runProgram creates the
 * input files, starts that process, and keeps its whole output in the static field out; each test
 * then reads a single value through seen. All the tests share that one run, so runProgram must
 * finish first, and each Driver step relies on the windows and profiles left by the steps before
 * it.
 */
package com.inet.pdfc.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.swing.HelpWindow;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevelsDefaults;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.Startup;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.settings.AlphaSlider;
import com.inet.pdfc.gui.settings.ColorSettingPanel;
import com.inet.pdfc.gui.settings.ProfileManagerPanel;
import com.inet.pdfc.gui.settings.SettingsComponent;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.settings.VisibilitySettingsPanel;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.gui.textselection.search.TextSearchPanel;
import com.inet.pdfc.i18n.Msg;
import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.BaseRenderer;

/**
 * The desktop program as a user starts it: {@code Startup -c profile.xml a.pdf b.pdf} in its own process on the display
 * of the test (Xvfb in CI). A driver in that process walks the screens through the program's own key bindings and
 * reports what it saw; each test checks one job. Without a display the tests are skipped.
 */
public class DesktopTest {

    @TempDir
    static Path dir;

    /**
     * The whole stdout and stderr of the child process, including any stack trace the driver
     * printed; it is set once by runProgram and only read afterwards.
     */
    static String out;

    /**
     * Does the only real work of the class: all observations come from this single run, and the
     * tests just parse its output.
     */
    @BeforeAll
    static void runProgram() throws Exception {
        // A failed assumption in @BeforeAll marks every test of the class as skipped rather than
        // failed when no X display is set.
        assumeTrue( System.getenv( "DISPLAY" ) != null, "no display" );
        // The home folder must exist before the child starts, because it is passed to the child as
        // user.home.
        Files.createDirectories( dir.resolve( "home" ) );
        pdf( dir, "a.pdf", "first document" );
        pdf( dir, "b.pdf", "second document" );
        // A Java XML properties file that the driver passes with -c. Its two entries are what
        // profileFromArgument (STRICT) and mergeFactor (5) look for later.
        Files.writeString( dir.resolve( "profile.xml" ), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                        + "<properties><entry key=\"CONTINUOUS_COMPARE\">STRICT</entry><entry key=\"DIFF_MERGE_FACTOR\">5</entry></properties>\n" );
        // The child uses the same JDK and classpath as the test, so Driver and the program classes
        // load from the same build. Headless is forced off because the driver needs real windows.
        // The file names are relative, so they resolve against the working directory set below.
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=false",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ), "-cp",
                        System.getProperty( "java.class.path" ), Driver.class.getName(), "-c", "profile.xml", "a.pdf", "b.pdf" ) );
        // Merging stderr into stdout means exceptions and log output also end up in out, where the
        // failure message of seen can show them.
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // readAllBytes returns only at end of stream, which comes when the child ends or closes
        // its output. Driver.main always calls System.exit, so in practice this line waits for the
        // whole run.
        out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        // Checks that the child has really ended. The output has already been read to its end, so
        // this normally returns at once.
        assertTrue( p.waitFor( 180, TimeUnit.SECONDS ), "the program did not end" );
    }

    /**
     * Writes a one-page PDF with a single line of Helvetica 12 text, placed 72 points from the
     * left and 700 from the bottom of the page. Helvetica is one of the standard 14 fonts, so
     * nothing needs to be embedded.
     */
    static File pdf( Path dir, String name, String text ) throws IOException {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                cs.endText();
            }
            doc.save( file );
        }
        return file;
    }

    /** The value the driver reported under the name. */
    static String seen( String name ) {
        // Only the first matching line counts. The trailing space in the prefix keeps a name such
        // as "ctrl K" from matching a longer name that starts the same way.
        for( String line : out.split( "\\R" ) ) {
            if( line.startsWith( "SEEN " + name + " " ) ) {
                // Skips "SEEN " (5 characters), the name and one space. For "SEEN files a.pdf
                // b.pdf" and the name "files" that is 5 + 6 = 11 characters, which leaves "a.pdf
                // b.pdf".
                return line.substring( name.length() + 6 );
            }
        }
        // A missing value never equals any expected value, so the test fails and its message shows
        // the full child output, including a stack trace that ended the driver early.
        return "not reported; output:\n" + out;
    }

    /**
     * The reported title must be the localized text of the dialog title key, read in this JVM with
     * its default locale.
     */
    @Test
    public void windowOpensWithTitleHeaderAndLicenseNotice() {
        assertEquals( Msg.getMsg( "Gui.dialog.title" ), seen( "title" ) );
        // configuration, help, info on the left; minimize, maximize, close on the right
        assertEquals( "6", seen( "titleBarButtons" ) );
        // without a license the trial request is refused by the license server and the notice says so
        assertEquals( "LicenseErrorDialog", seen( "licenseNotice" ) );
    }

    /**
     * profileFromArgument requires both the profile name given for the -c argument and the STRICT
     * entry of profile.xml.
     */
    @Test
    public void startArgumentsGiveProfileAndBothFiles() {
        assertEquals( "true", seen( "profileFromArgument" ) );
        assertEquals( "a.pdf b.pdf", seen( "files" ) );
    }

    /**
     * These values come from the program's log file and license model; they show that both the
     * first comparison and the one started again with Ctrl+S reached the license check.
     */
    @Test
    public void comparisonOfTheStartFilesAndItsRestartStopAtTheLicenseCheck() {
        assertEquals( "true", seen( "licenseCheckReached" ) );
        assertEquals( "false", seen( "licenseValid" ) );
        assertEquals( "true", seen( "restartChecked" ) );
        assertEquals( "true", seen( "licenseErrorShown" ) );
    }

    /**
     * Each shortcut value is the simple class name of the window that the bound action opened, or
     * "chooser" for Ctrl+1.
     */
    @Test
    public void shortcutsOpenSettingsLicenseHelpAndChooser() {
        assertEquals( "ConfigurationDialog", seen( "ctrl K" ) );
        assertEquals( "LicenseDialog", seen( "ctrl L" ) );
        assertEquals( "HelpWindow", seen( "F1" ) );
        assertEquals( "chooser", seen( "ctrl 1" ) );
        // a key entered in the license dialog is refused: the license server stand-in refuses every request
        assertEquals( "refused", seen( "enteredKey" ) );
    }

    /**
     * Both values are the simple names of the panel classes that the settings sidebar reported
     * after the shortcut.
     */
    @Test
    public void sidePanelsOpenInTheExpandedWindow() {
        assertEquals( "VisibilitySettingsPanel", seen( "ctrl V" ) );
        assertEquals( "ProfileSettings", seen( "ctrl R" ) );
    }

    /**
     * Shows that the profile's merge factor still reads 5 after the visibility and profile panels
     * have been opened in the sidebar.
     */
    @Test
    public void mergeFactorOfTheProfileStaysWhenItsPanelsOpen() {
        assertEquals( "5", seen( "mergeFactor" ) );
    }

    /**
     * The driver reports "copyName isCurrent isListed", so the end of the value must be " true
     * true".
     */
    @Test
    public void profileIsDuplicatedAndDeleted() {
        // the copy of the profile given with -c gets a free name and becomes the current profile
        assertTrue( seen( "duplicate" ).endsWith( " true true" ), seen( "duplicate" ) );
        assertEquals( "true", seen( "deleted" ) );
    }

    /**
     * An empty list means no label, button text or tool tip in the window starts with "Settings.",
     * the prefix of the desktop's message keys.
     */
    @Test
    public void profileEditorShowsTextsInsteadOfKeys() {
        // the texts and tool tips of the profile editor, of the given and of the duplicated profile
        assertEquals( "[]", seen( "unresolvedTexts" ) );
    }

    /**
     * The keys arrive sorted, so the list for Images is in alphabetical order. The logging list
     * only has to start with log.file and contain the GUI logger's level key.
     */
    @Test
    public void settingsCategoriesImagesAndLoggingShowTheirSettings() {
        assertEquals( "[image.useref, parser.image.dpi]", seen( "images" ) );
        assertTrue( seen( "logging" ).matches( "\\[log\\.file, log\\.levels\\..*log\\.levels\\.PDFC-GUI.*" ), seen( "logging" ) );
        // the level chosen for a logger is stored with the levels of all loggers and used by the logger
        assertEquals( "4 4", seen( "logLevel" ) );
    }

    /**
     * Each entry in missing is a help entry point whose page had no h1 heading, followed by the
     * page that was shown instead.
     */
    @Test
    public void helpShowsThePageOfEachEntryPoint() {
        assertEquals( "[]", seen( "missingHelp" ) );
    }

    /**
     * Passes when the error dialog contains a text component holding the exception's message.
     */
    @Test
    public void errorDialogShowsTheMessage() {
        assertEquals( "true", seen( "errorDialog" ) );
    }

    /**
     * The answer is what the dialog factory's confirm call returned after the Escape binding of
     * the dialog's root pane was run.
     */
    @Test
    public void questionClosedWithEscapeIsAnsweredNo() {
        assertEquals( String.valueOf( JOptionPane.NO_OPTION ), seen( "questionEscape" ) );
    }

    /**
     * Runs in the program's process: starts the program as its main does, then walks the screens and prints
     * {@code SEEN name value} lines.
     */
    public static class Driver {

        /**
         * Any Throwable is caught so the stack trace goes to stdout, which the parent captures.
         * The values reported before the failure stay valid, and the ones after it show up as "not
         * reported".
         */
        public static void main( String[] args ) throws Exception {
            try {
                run( args );
            } catch( Throwable t ) {
                t.printStackTrace( System.out );
            }
            System.out.flush();
            // Needed because the program's open windows keep the AWT threads, and with them the
            // JVM, alive. Without it the parent's readAllBytes would not return.
            System.exit( 0 );
        }

        static void report( String name, Object value ) {
            // One line per value; seen matches the name followed by a single space, so a value may
            // contain spaces but must not span lines.
            System.out.println( "SEEN " + name + " " + value );
        }

        static void run( String[] args ) throws Exception {
            // The arguments are passed unchanged, so the program reads -c profile.xml and the two
            // PDFs exactly as a user's command line would give them.
            Startup.main( args );
            MainWindow main = (MainWindow)await( "MainWindow" );
            report( "title", main.getTitle() );
            // The count of TitleBarCloseButton instances in the window's tree, minus one. The test
            // expects 6, which means seven instances were found.
            report( "titleBarButtons", find( main, TitleBarCloseButton.class ).size() - 1 );
            Window notice = await( "LicenseErrorDialog" );
            report( "licenseNotice", notice == null ? null : notice.getClass().getSimpleName() );
            // its close button would end the program, as it does for a user without a license
            close( notice );
            // Both conditions must hold: the persistence name is the localized name used for a
            // profile given as an argument, and the profile carries the STRICT entry from
            // profile.xml.
            report( "profileFromArgument", Msg.getMsg( "Gui.args.defaultconfig.name" ).equals( ProfileManager.getPersistence().getName() )
                            && "STRICT".equals( ProfileManager.getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) ) );
            String log = "";
            // Polls pdfcgui.log in the working directory for up to 300 × 100 ms = 30 seconds. A
            // missing file counts as empty text until the program creates it.
            for( int i = 0; i < 300 && !log.contains( "No valid license" ); i++ ) {
                Thread.sleep( 100 );
                File file = new File( "pdfcgui.log" );
                log = file.exists() ? Files.readString( file.toPath() ) : "";
            }
            report( "licenseCheckReached", log.contains( "No valid license" ) );
            report( "licenseValid", PDFCLicenseChecker.getCurrentLicenseModel().isValid() );
            // Ctrl+S starts the comparison again; it stops at the license check again
            int checks = log.split( "No valid license", -1 ).length;
            shortcut( main, KeyEvent.VK_S, null );
            // Waits up to 30 seconds for the count to grow, which means the restarted comparison
            // has written a new license message.
            for( int i = 0; i < 300 && log.split( "No valid license", -1 ).length == checks; i++ ) {
                Thread.sleep( 100 );
                log = Files.readString( Path.of( "pdfcgui.log" ) );
            }
            report( "restartChecked", log.split( "No valid license", -1 ).length > checks );
            // the comparison stopped by the license check shows its message in the error dialog
            boolean shown = false;
            // Polls for up to 10 seconds. Every showing window whose class name ends with
            // ErrorDialog is closed, whether or not it holds the license text, so none of them
            // stays open to disturb later steps.
            for( int i = 0; i < 100 && !shown; i++ ) {
                Thread.sleep( 100 );
                for( Window window : Window.getWindows() ) {
                    if( window.isShowing() && window.getClass().getName().endsWith( "ErrorDialog" ) ) {
                        shown |= find( window, JComponent.class ).stream().anyMatch( c -> c instanceof javax.swing.text.JTextComponent
                                        && ((javax.swing.text.JTextComponent)c).getText().contains( "No valid license" ) );
                        close( window );
                    }
                }
            }
            report( "licenseErrorShown", shown );
            // The first ComparePanel2 in the window's tree. Its input and output files should be
            // a.pdf and b.pdf, in the order of the start arguments.
            ComparePanel2 files = find( main, ComparePanel2.class ).get( 0 );
            report( "files", files.getInputFile().getName() + " " + files.getOutputFile().getName() );

            report( "ctrl K", shortcut( main, KeyEvent.VK_K, "ConfigurationDialog" ) );
            report( "F1", shortcut( main, KeyEvent.VK_F1, "HelpWindow" ) );
            // No window class is passed, because the license dialog must stay open to have a key
            // entered; it is awaited separately.
            shortcut( main, KeyEvent.VK_L, null );
            Window licenseDialog = await( "LicenseDialog" );
            report( "ctrl L", licenseDialog == null ? "nothing" : "LicenseDialog" );
            // If no license dialog appeared, await returned null, find returns an empty list, and
            // get(0) throws, which ends the driver through main's catch.
            JTextField field = find( licenseDialog, JTextField.class ).get( 0 );
            // postActionEvent notifies the field's action listeners, as pressing Enter would. Both
            // calls run on the event thread because they change a Swing component.
            SwingUtilities.invokeAndWait( () -> {
                field.setText( "ABCD-EFGH-IJKL-MNOP" );
                field.postActionEvent();
            } );
            // the license panel shows its "no connection" lines
            String noConnection = Msg.getMsg( "License.Gui.NoConn1" );
            boolean refused = false;
            // Polls for up to 10 seconds for a showing label whose text equals the first "no
            // connection" line.
            for( int i = 0; i < 100 && !refused; i++ ) {
                Thread.sleep( 100 );
                refused = find( licenseDialog, JLabel.class ).stream().anyMatch( label -> label.isShowing() && noConnection.equals( label.getText() ) );
            }
            report( "enteredKey", refused ? "refused" : "not refused" );
            close( licenseDialog );

            // The sidebar and its side panels exist only in the expanded window, so it is opened
            // before the sidebar is looked up.
            SwingUtilities.invokeAndWait( () -> main.setPanelOpen( true ) );
            SettingsSidebar sidebar = find( main, SettingsSidebar.class ).get( 0 );
            shortcut( main, KeyEvent.VK_V, null );
            report( "ctrl V", waitPanel( sidebar, VisibilitySettingsPanel.class ) );
            // Runs while the visibility panel, which holds the color settings and their alpha
            // sliders, is open.
            report( "alphaAfterRelease", alphaAfterRelease( main ) );
            // the sidebar ignores a switch while it is still sliding open
            Thread.sleep( 1000 );
            shortcut( main, KeyEvent.VK_R, null );
            report( "ctrl R", waitPanel( sidebar, com.inet.pdfc.gui.settings.ProfileSettings.class ) );
            // Read after two panels have been opened, so a panel that rewrote the profile when it
            // opened would change this value.
            report( "mergeFactor", ProfileManager.getProfile().getString( PDFCProperty.DIFF_MERGE_FACTOR ) );

            // the profile editor: duplicate the current profile, then delete the copy
            Thread.sleep( 1000 );
            // Opened directly through the sidebar rather than through a shortcut; the pauses
            // around it let the sidebar finish its animation before the next switch.
            SwingUtilities.invokeAndWait( () -> sidebar.openPanel( ProfileManagerPanel.class ) );
            waitPanel( sidebar, ProfileManagerPanel.class );
            Thread.sleep( 1000 );
            // Collected from the given profile first; the texts of the duplicated profile are
            // added after the copy is created.
            Set<String> unresolved = unresolvedTexts( main );
            pressLink( main, Msg.getMsg( "Settings.gui.configuration.duplicate" ) );
            Window save = await( "ProfileSaveTask" );
            // The name the save dialog proposes for the copy, read before the create button is
            // pressed; the later checks compare against it.
            String copy = find( save, JTextField.class ).get( 0 ).getText();
            SwingUtilities.invokeAndWait( () -> button( save, Msg.getMsg( "Label.Create" ) ).doClick() );
            report( "duplicate", copy + " " + copy.equals( ProfileManager.getPersistence().getName() ) + " " + profileNames().contains( copy ) );
            Thread.sleep( 1000 );
            unresolved.addAll( unresolvedTexts( main ) );
            report( "unresolvedTexts", unresolved );
            pressLink( main, Msg.getMsg( "Settings.gui.configuration.delete" ) );
            // Waits for the confirmation asked before the copy is deleted; answering yes removes
            // it, and the check after the pause looks for its name in the list.
            Window confirm = await( "ThemedDialog" );
            SwingUtilities.invokeAndWait( () -> button( confirm, Msg.getMsg( "Gui.dialog.yes" ) ).doClick() );
            Thread.sleep( 500 );
            report( "deleted", !profileNames().contains( copy ) );

            // the settings dialog: the categories Images and Logging
            shortcut( main, KeyEvent.VK_K, null );
            Window settings = await( "ConfigurationDialog" );
            Window images = openCategory( settings, "Images" );
            report( "images", settingKeys( images ) );
            close( images );
            Window logging = openCategory( settings, "Logging" );
            report( "logging", settingKeys( logging ) );
            // the level Debug for the desktop's logger
            find( logging, BaseRenderer.class ).stream().filter( r -> r.getProperty().getKey().equals( "log.levels.PDFC-GUI" ) ).forEach( r -> {
                JComboBox<?> level = find( r, JComboBox.class ).get( 0 );
                // invokeLater puts the selection on the event queue before the OK click below. The
                // queue is first in, first out, so the choice is made before the dialog is
                // confirmed.
                SwingUtilities.invokeLater( () -> {
                    for( int i = 0; i < level.getItemCount(); i++ ) {
                        if( ((LocalizedKey<?>)level.getItemAt( i )).getKey().equals( "4" ) ) {
                            level.setSelectedIndex( i );
                        }
                    }
                } );
            } );
            // The OK button is found by its component name, not its text, so the lookup does not
            // depend on the language; invokeAndWait returns after the click has been handled.
            SwingUtilities.invokeAndWait( () -> find( logging, JButton.class ).stream().filter( b -> "inet.lib.ok".equals( b.getName() ) ).findFirst().get().doClick() );
            // The stored value is JSON holding the levels of all loggers. The report pairs the
            // stored level of PDFC-GUI with the level the GUI logger now uses, for example "4 4".
            String levels = ConfigurationManager.getInstance().getCurrent().get( "log.levels" );
            report( "logLevel", (levels == null ? null : new Json().fromJson( levels, LogLevelsDefaults.class ).get( "PDFC-GUI" )) + " " + Startup.LOGGER_GUI.getLogLevel() );

            // the help of each entry point: F1 in each side panel, the settings dialog's button, the error dialog's link
            List<String> missing = new ArrayList<>();
            // Uses the settings dialog's own help button while that dialog is still open, then
            // closes it.
            helpPage( missing, "configuration", () -> button( settings, Msg.getMsg( "Gui.plugin.button.help" ) ).doClick() );
            close( settings );
            for( Class<? extends SettingsComponent> panel : List.of( ProfileManagerPanel.class, VisibilitySettingsPanel.class, ExportPanel.class, AnnotationListPanel.class,
                            TextSearchPanel.class, RegexSettingsPanel.class ) ) {
                // GUIUtils.openHelp is called for each panel class, which should show the same
                // page that F1 shows in that side panel.
                helpPage( missing, panel.getSimpleName(), () -> GUIUtils.openHelp( main, panel ) );
            }
            // with the side bar closed F1 opens the overview
            SwingUtilities.invokeAndWait( () -> sidebar.setOpen( false ) );
            Thread.sleep( 1000 );
            // Runnable cannot throw checked exceptions, so the shortcut's exceptions are wrapped
            // in an unchecked one.
            helpPage( missing, "F1", () -> {
                try {
                    shortcut( main, KeyEvent.VK_F1, null );
                } catch( Exception e ) {
                    throw new IllegalStateException( e );
                }
            } );
            // invokeLater is used because a modal dialog shown from the event thread would block
            // invokeAndWait until it closed. The OutOfMemoryError dialog offers the help link
            // checked next.
            SwingUtilities.invokeLater( () -> ErrorDialog.showError( new OutOfMemoryError( "heap" ), main.getRootPane() ) );
            Window oom = await( "ErrorDialog" );
            helpPage( missing, "outofmemory", () -> pressLink( oom, Msg.getMsg( "Error.Link.HelpForOOM" ) ) );
            close( oom );
            report( "missingHelp", missing );

            SwingUtilities.invokeLater( () -> ErrorDialog.showError( new IOException( "disk gone" ), main.getRootPane() ) );
            Window error = await( "ErrorDialog" );
            report( "errorDialog", error != null && find( error, JComponent.class ).stream().anyMatch( c -> c instanceof javax.swing.text.JTextComponent
                            && ((javax.swing.text.JTextComponent)c).getText().contains( "disk gone" ) ) );
            close( error );

            // a yes/no question of the dialog factory, closed with Escape
            int[] answer = { -2 };
            // invokeLater because the confirm call blocks on a modal dialog until it is closed.
            SwingUtilities.invokeLater( () -> answer[0] = LaF.DIALOGFACTORY.showConfirmDialog( main, "Delete it?", "Question", JOptionPane.YES_NO_OPTION ) );
            // await matches on the end of the class name, so the factory's question is found by
            // the suffix ErrorDialog.
            JRootPane question = ((javax.swing.JDialog)await( "ErrorDialog" )).getRootPane();
            // Runs the action bound to Escape in the dialog's root pane, the same path a key press
            // would take, and passes the root pane as the event source.
            SwingUtilities.invokeAndWait( () -> question.getActionMap().get( question.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW )
                            .get( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ) ) ).actionPerformed( new ActionEvent( question, 0, "escape" ) ) );
            // Waits up to 5 seconds for the confirm call to return after the dialog closes.
            for( int i = 0; i < 50 && answer[0] == -2; i++ ) {
                Thread.sleep( 100 );
            }
            report( "questionEscape", answer[0] );

            // the file chooser is a JavaFX dialog outside of Swing, while it is open the main window is disabled;
            // without JavaFX the program falls back to a Swing file chooser
            shortcut( main, KeyEvent.VK_1, null );
            boolean chooser = false;
            for( int i = 0; i < 300 && !chooser; i++ ) {
                Thread.sleep( 100 );
                // Counts as a chooser if the main window is disabled or any showing window
                // contains a JFileChooser. The loop polls for up to 30 seconds.
                chooser = !main.isEnabled() || java.util.Arrays.stream( Window.getWindows() ).anyMatch( w -> w.isShowing() && !find( w, JFileChooser.class ).isEmpty() );
            }
            report( "ctrl 1", chooser ? "chooser" : "no chooser" );
        }

        /** The texts and tool tips in the window that are keys of the desktop's messages instead of their texts. */
        static Set<String> unresolvedTexts( Window window ) {
            // A TreeSet sorts the keys and drops duplicates, so the reported list is stable and
            // "[]" when nothing is unresolved.
            Set<String> keys = new TreeSet<>();
            for( JComponent c : find( window, JComponent.class ) ) {
                // Only labels and buttons contribute their text, while every component contributes
                // its tool tip. A null text is skipped below.
                for( String text : new String[] { c instanceof JLabel ? ((JLabel)c).getText() : c instanceof AbstractButton ? ((AbstractButton)c).getText() : null,
                                c.getToolTipText() } ) {
                    if( text != null && text.startsWith( "Settings." ) ) {
                        keys.add( text );
                    }
                }
            }
            return keys;
        }

        /** Opens the category of the settings dialog with its button and returns the dialog of the category. */
        static Window openCategory( Window settings, String name ) throws InterruptedException {
            // Windows that are already open are excluded, so the first newly showing window after
            // the click is taken to be the category's dialog.
            List<Window> before = List.of( Window.getWindows() );
            // invokeLater because the click may show a modal dialog, which would keep
            // invokeAndWait from returning.
            SwingUtilities.invokeLater( () -> button( settings, name ).doClick() );
            // Waits up to 10 seconds and returns null if no new window shows up. The extra 300 ms
            // gives the dialog time to fill its content.
            for( int i = 0; i < 100; i++ ) {
                Thread.sleep( 100 );
                for( Window window : Window.getWindows() ) {
                    if( window.isShowing() && !before.contains( window ) ) {
                        Thread.sleep( 300 );
                        return window;
                    }
                }
            }
            return null;
        }

        /** The keys of the settings that the dialog shows. */
        static List<String> settingKeys( Window dialog ) {
            List<String> keys = new ArrayList<>();
            // Each BaseRenderer in the dialog holds one setting. The keys are sorted in natural
            // order so the reported list does not depend on layout.
            find( dialog, BaseRenderer.class ).forEach( renderer -> keys.add( renderer.getProperty().getKey() ) );
            keys.sort( null );
            return keys;
        }

        /** Runs the action that opens the help and adds the name to missing if the help window shows no page. */
        static void helpPage( List<String> missing, String name, Runnable open ) throws Exception {
            // Remembers the page of a help window that is already showing, so that the same window
            // displaying a new page is noticed as a change.
            Window help = java.util.Arrays.stream( Window.getWindows() ).filter( w -> w.isShowing() && w instanceof HelpWindow ).findFirst().orElse( null );
            String before = help == null ? "" : find( help, JEditorPane.class ).get( 0 ).getText();
            SwingUtilities.invokeLater( open );
            help = await( "HelpWindow" );
            String page = before;
            // Waits up to 5 seconds for the page text to change. If it stays the same, the old
            // page is still checked for a heading.
            for( int i = 0; i < 50 && page.equals( before ); i++ ) {
                Thread.sleep( 100 );
                page = find( help, JEditorPane.class ).get( 0 ).getText();
            }
            // A page counts as found only if its HTML has an h1 heading; otherwise the name and
            // the whole page text are added to missing.
            if( !page.contains( "<h1>" ) ) {
                missing.add( name + ": " + page );
            }
        }

        static List<String> profileNames() throws IOException {
            List<String> names = new ArrayList<>();
            // The names of all stored profiles, as GUIUtils lists them; used to see whether a copy
            // exists.
            GUIUtils.getAllConfiguration().forEach( profile -> names.add( profile.getName() ) );
            return names;
        }

        /** Presses the shown link with the text as a user does, on the event thread. */
        static void pressLink( Window window, String text ) {
            // Only a showing label with exactly this text qualifies; get() throws if there is
            // none.
            JLabel link = find( window, JLabel.class ).stream().filter( label -> label.isShowing() && text.equals( label.getText() ) ).findFirst().get();
            SwingUtilities.invokeLater( () -> {
                // A left-button press with no modifiers at (1, 1). It is handed straight to each
                // mouse listener, not dispatched, so the label's press handling runs whatever the
                // label's position.
                MouseEvent press = new MouseEvent( link, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1 );
                for( MouseListener listener : link.getMouseListeners() ) {
                    listener.mousePressed( press );
                }
            } );
        }

        static JButton button( Window window, String text ) {
            // The first button whose text equals the given text exactly; get() throws if no button
            // matches.
            return find( window, JButton.class ).stream().filter( button -> text.equals( button.getText() ) ).findFirst().get();
        }

        /** Runs the action the main window binds to Ctrl (or no modifier for function keys) and the key. */
        static String shortcut( MainWindow main, int key, String windowClass ) throws Exception {
            JComponent content = (JComponent)main.getContentPane();
            // F1 is bound without modifiers and every other key with Ctrl, so Ctrl+F1 or a bare
            // letter cannot be triggered through this helper.
            KeyStroke stroke = KeyStroke.getKeyStroke( key, key == KeyEvent.VK_F1 ? 0 : InputEvent.CTRL_DOWN_MASK );
            // Looks in the content pane's WHEN_IN_FOCUSED_WINDOW map, so the action runs
            // regardless of which component has focus.
            Object name = content.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).get( stroke );
            if( name == null ) {
                return "no binding";
            }
            // invokeLater because the action may open a modal dialog; invokeAndWait would not
            // return until that dialog closed.
            SwingUtilities.invokeLater( () -> content.getActionMap().get( name ).actionPerformed( new ActionEvent( content, 0, name.toString() ) ) );
            // Callers that must work in the opened window pass null and await it themselves;
            // otherwise the window is awaited, closed and named.
            if( windowClass == null ) {
                return null;
            }
            Window window = await( windowClass );
            close( window );
            return window == null ? "nothing" : window.getClass().getSimpleName();
        }

        static String waitPanel( SettingsSidebar sidebar, Class<?> panel ) throws InterruptedException {
            // Polls up to 5 seconds for the wanted panel class, then reports whichever panel is
            // open, or "none".
            for( int i = 0; i < 50 && sidebar.getPanelClass() != panel; i++ ) {
                Thread.sleep( 100 );
            }
            return sidebar.getPanelClass() == null ? "none" : sidebar.getPanelClass().getSimpleName();
        }

        /** Waits up to a minute for a shown window whose class name ends with the name. */
        static Window await( String name ) throws InterruptedException {
            // 600 rounds of about 100 ms each make roughly a minute. Only showing windows count,
            // so a disposed window that is still listed is never returned.
            for( int i = 0; i < 600; i++ ) {
                for( Window window : Window.getWindows() ) {
                    if( window.isShowing() && window.getClass().getName().endsWith( name ) ) {
                        // The pause gives a newly shown window time to finish its layout before
                        // its components are searched.
                        Thread.sleep( 300 );
                        return window;
                    }
                }
                Thread.sleep( 100 );
            }
            return null;
        }

        static void close( Window window ) throws Exception {
            if( window != null ) {
                // Disposal runs on the event thread and is finished before the driver continues; a
                // null window is ignored.
                SwingUtilities.invokeAndWait( window::dispose );
            }
        }

        /** Releases the mouse on each alpha slider of the colors, unmoved; gives the stored alphas before and after. */
        static String alphaAfterRelease( MainWindow main ) throws Exception {
            // Reads the panel's private fields by reflection, so the names "settings" and
            // "colorSetting" must match the declared fields, or getDeclaredField throws.
            Field settingsField = ColorSettingPanel.class.getDeclaredField( "settings" );
            Field settingField = ColorSettingPanel.class.getDeclaredField( "colorSetting" );
            settingsField.setAccessible( true );
            settingField.setAccessible( true );
            List<String> alphas = new ArrayList<>();
            for( ColorSettingPanel panel : find( main, ColorSettingPanel.class ) ) {
                UserSettings settings = (UserSettings)settingsField.get( panel );
                ColorSetting setting = (ColorSetting)settingField.get( panel );
                for( AlphaSlider slider : find( panel, AlphaSlider.class ) ) {
                    // Reads the alpha, dispatches the release and reads it again in one
                    // event-thread task. dispatchEvent handles the event at once, so the second
                    // read sees its effect, as in "255->255".
                    SwingUtilities.invokeAndWait( () -> {
                        int before = settings.getColor( setting ).getAlpha();
                        slider.dispatchEvent( new MouseEvent( slider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1 ) );
                        alphas.add( before + "->" + settings.getColor( setting ).getAlpha() );
                    } );
                }
            }
            return alphas.toString();
        }

        /**
         * Depth-first search that includes the root itself, in tree order. Separate windows such
         * as dialogs are not children of a container, which is why the driver scans
         * Window.getWindows to find them. A null root yields an empty list.
         */
        public static <T> List<T> find( Component root, Class<T> type ) {
            List<T> found = new ArrayList<>();
            if( type.isInstance( root ) ) {
                found.add( type.cast( root ) );
            }
            if( root instanceof Container ) {
                for( Component child : ((Container)root).getComponents() ) {
                    found.addAll( find( child, type ) );
                }
            }
            return found;
        }
    }

    @Test
    public void colorKeepsItsAlphaWhenTheSliderIsReleasedUnmoved() {
        // each color with an alpha slider: the stored alpha before and after a release of the mouse on the slider
        String alphas = seen( "alphaAfterRelease" );
        // The value must be a non-empty list of before->after pairs, such as "[255->255,
        // 128->128]"; a missing value fails here and shows the output.
        assertTrue( alphas.matches( "\\[\\d+->\\d+(, \\d+->\\d+)*\\]" ), alphas );
        // Strips the brackets and compares each pair, so every slider release must have left the
        // stored alpha unchanged.
        for( String pair : alphas.substring( 1, alphas.length() - 1 ).split( ", " ) ) {
            String[] values = pair.split( "->" );
            assertEquals( values[0], values[1], alphas );
        }
    }
}
