package com.inet.pdfc.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.filter.AnnotationTreeEntry;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.gui.persistence.GuiComparePersistence;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.work.CompareWorkController;

/**
 * The result screens of the desktop program. The program runs in its own process on the test's display (Xvfb in CI);
 * its comparison stops at the license check, so the driver then hands the program's comparison listener the data a
 * comparison produces behind the check (pages read by the parser, groups of the comparison engine), in the order the
 * runner sends it, and walks the result screens. Without a display the tests are skipped.
 */
public class ResultScreensTest {

    @TempDir
    static Path dir;

    static String out;

    @BeforeAll
    static void runProgram() throws Exception {
        assumeTrue( System.getenv( "DISPLAY" ) != null, "no display" );
        Files.createDirectories( dir.resolve( "home" ) );
        pdf( dir, "a.pdf", "jumps", "over the lazy dog" );
        pdf( dir, "b.pdf", "leaps", "over the lazy dog" );
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=false",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ), "-cp",
                        System.getProperty( "java.class.path" ), Driver.class.getName(), "a.pdf", "b.pdf" ) );
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( p.waitFor( 180, TimeUnit.SECONDS ), "the program did not end" );
    }

    /** A document with a line of text on each page. */
    static void pdf( Path dir, String name, String... lines ) throws Exception {
        try( PDDocument doc = new PDDocument() ) {
            for( String line : lines ) {
                PDPage page = new PDPage();
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 24 );
                    cs.newLineAtOffset( 72, 680 );
                    cs.showText( "The quick brown fox " + line );
                    cs.endText();
                }
            }
            if( name.startsWith( "b" ) ) {
                PDAnnotationText note = new PDAnnotationText();
                note.setRectangle( new PDRectangle( 72, 600, 20, 20 ) );
                note.setContents( "check this" );
                doc.getPage( 0 ).getAnnotations().add( note );
            }
            doc.save( dir.resolve( name ).toFile() );
        }
    }

    static String seen( String name ) {
        for( String line : out.split( "\\R" ) ) {
            if( line.startsWith( "SEEN " + name + " " ) ) {
                return line.substring( name.length() + 6 );
            }
        }
        return "not reported; output:\n" + out;
    }

    @Test
    public void resultsShownSideBySide() {
        assertEquals( "true", seen( "licenseCheckReached" ) );
        // both pages of each file; the changed line is one removed and one added text, the note an added annotation
        assertEquals( "2 2 3", seen( "pagesAndDiffs" ) );
        assertTrue( Integer.parseInt( seen( "markedText" ) ) > 50, seen( "markedText" ) );
    }

    @Test
    public void zoomInAndFit() {
        assertEquals( "true", seen( "zoom" ) );
    }

    @Test
    public void pageAndDifferenceNavigation() {
        assertEquals( "true", seen( "pageDown" ) );
        assertEquals( "true", seen( "nextDiff" ) );
    }

    @Test
    public void differenceListAndDetails() {
        assertEquals( "true 3", seen( "diffList" ) );
        assertEquals( "true", seen( "details" ) );
    }

    @Test
    public void tooltipAndContextMenuOnTheMarker() {
        assertEquals( "true", seen( "marker" ) );
        assertEquals( "true", seen( "tooltip" ) );
        assertEquals( "true", seen( "contextMenu" ) );
    }

    @Test
    public void selectedTextIsCopied() {
        assertTrue( seen( "copy" ).endsWith( "brown fox jumps" ), seen( "copy" ) );
    }

    @Test
    public void overlayViewAndBack() {
        assertEquals( "true false", seen( "overlay" ) );
    }

    @Test
    public void searchFindsTheWordInBothDocuments() {
        // a heading and a hit for each document
        assertEquals( "TextSearchPanel 4", seen( "search" ) );
    }

    @Test
    public void annotationList() {
        // the heading of page 1 of the second document (a negative page number) and the note
        assertEquals( "AnnotationListPanel [-1, check this]", seen( "annotations" ) );
    }

    @Test
    public void exportToPdfAndPng() {
        // a PNG of each page in a zip; a PDF of page 2 of the export only, portrait, opened with its password alone
        assertEquals( "ExportPanel 2 protected 1 portrait", seen( "export" ) );
    }

    /** Runs in the program's process. */
    public static class Driver {

        public static void main( String[] args ) throws Exception {
            try {
                run( args );
            } catch( Throwable t ) {
                t.printStackTrace( System.out );
            }
            System.out.flush();
            System.exit( 0 );
        }

        static void report( String name, Object value ) {
            System.out.println( "SEEN " + name + " " + value );
        }

        static void run( String[] args ) throws Exception {
            Startup.main( args );
            MainWindow main = (MainWindow)DesktopTest.Driver.await( "MainWindow" );
            DesktopTest.Driver.close( DesktopTest.Driver.await( "LicenseErrorDialog" ) );
            String log = "";
            for( int i = 0; i < 300 && !log.contains( "No valid license" ); i++ ) {
                Thread.sleep( 100 );
                File file = new File( "pdfcgui.log" );
                log = file.exists() ? Files.readString( file.toPath() ) : "";
            }
            report( "licenseCheckReached", log.contains( "No valid license" ) );
            DesktopTest.Driver.close( DesktopTest.Driver.await( "ErrorDialog" ) );

            ComparePanel panel = DesktopTest.Driver.find( main, ComparePanel.class ).get( 0 );
            GuiComparePersistence persistence = (GuiComparePersistence)panel.getPersistence();
            compareBehindTheCheck( persistence, args );
            // the runner's future completes normally: the work controller shows the results
            Field worker = MainWindow.class.getDeclaredField( "pageWorker" );
            worker.setAccessible( true );
            ((CompareWorkController)worker.get( main )).onComparisonFinished();
            Thread.sleep( 3000 );
            ResultModel model = persistence.getResult();
            report( "pagesAndDiffs", model.getPageCount( true ) + " " + model.getPageCount( false ) + " " + model.getDifferencesCount( false ) );
            JComponent leftPage = panel.getPageContainer( true );
            report( "markedText", marked( shot( panel.getScrollPane( true ).getViewport(), "side" ) ) );
            step( "zoom", () -> {
                double before = panel.getViewScale();
                key( main, KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK );
                double in = panel.getViewScale();
                key( main, KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK );
                return in > before * 1.1 && panel.getViewScale() < in;
            } );
            step( "pageDown", () -> {
                int before = panel.getScrollPane( false ).getVerticalScrollBar().getValue();
                key( main, KeyEvent.VK_PAGE_DOWN, 0 );
                boolean down = panel.getScrollPane( false ).getVerticalScrollBar().getValue() > before;
                key( main, KeyEvent.VK_HOME, 0 );
                return down && panel.getScrollPane( false ).getVerticalScrollBar().getValue() == before;
            } );
            Field markers = ComparePanel.class.getDeclaredField( "markerManager" );
            markers.setAccessible( true );
            MarkerManager markerManager = (MarkerManager)markers.get( panel );
            step( "nextDiff", () -> {
                key( main, KeyEvent.VK_RIGHT, 0 );
                return markerManager.getHighlightedMarker() != null;
            } );
            step( "details", () -> {
                key( main, KeyEvent.VK_ENTER, 0 );
                Window details = DesktopTest.Driver.await( "DiffGroupDetailDialog" );
                shot( details, "details" );
                // a click into the main window closes it, as for a user
                Robot robot = new Robot();
                robot.mouseMove( main.getX() + main.getWidth() / 2, main.getY() + 20 );
                robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
                robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
                for( int i = 0; i < 30 && details.isShowing(); i++ ) {
                    Thread.sleep( 100 );
                }
                return !details.isShowing() && main.isActive();
            } );
            step( "diffList", () -> {
                SwingUtilities.invokeAndWait( () -> panel.setDiffListVisible( true ) );
                Thread.sleep( 1000 );
                shot( main, "difflist" );
                DiffListPanel list = DesktopTest.Driver.find( main, DiffListPanel.class ).get( 0 );
                return list.isShowing() + " " + DesktopTest.Driver.find( list, javax.swing.JList.class ).get( 0 ).getModel().getSize();
            } );
            // the marker of the first difference on the left page, in screen coordinates
            Point marker = null;
            for( int y = 0; y < leftPage.getHeight() && marker == null; y += 2 ) {
                if( panel.markerAt( new Point( 10, y ), true ) != null ) {
                    marker = new Point( leftPage.getLocationOnScreen().x + leftPage.getWidth() / 4, leftPage.getLocationOnScreen().y + y + 6 );
                }
            }
            report( "marker", marker != null );
            Robot robot = new Robot();
            Point at = marker;
            step( "tooltip", () -> {
                robot.mouseMove( at.x, at.y - 20 );
                robot.mouseMove( at.x, at.y );
                boolean shown = false;
                for( int i = 0; i < 50 && !shown; i++ ) {
                    Thread.sleep( 100 );
                    shown = java.util.Arrays.stream( Window.getWindows() ).anyMatch( w -> w.isShowing() && w instanceof javax.swing.JWindow && w.getWidth() > 10 );
                }
                shot( main, "tooltip" );
                return shown;
            } );
            step( "contextMenu", () -> {
                robot.mousePress( InputEvent.BUTTON3_DOWN_MASK );
                robot.mouseRelease( InputEvent.BUTTON3_DOWN_MASK );
                Thread.sleep( 1000 );
                shot( main, "context" );
                List<JPopupMenu> menus = new ArrayList<>();
                for( Window w : Window.getWindows() ) {
                    menus.addAll( DesktopTest.Driver.find( w, JPopupMenu.class ) );
                }
                boolean shown = menus.stream().anyMatch( JPopupMenu::isShowing );
                robot.keyPress( KeyEvent.VK_ESCAPE );
                robot.keyRelease( KeyEvent.VK_ESCAPE );
                return shown;
            } );
            step( "copy", () -> {
                robot.mouseMove( at.x - 5, at.y );
                robot.mouseMove( at.x, at.y );
                Thread.sleep( 200 );
                robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
                for( int x = at.x; x < leftPage.getLocationOnScreen().x + leftPage.getWidth() - 10; x += 10 ) {
                    robot.mouseMove( x, at.y );
                    Thread.sleep( 10 );
                }
                robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
                Thread.sleep( 500 );
                shot( main, "selection" );
                robot.keyPress( KeyEvent.VK_CONTROL );
                robot.keyPress( KeyEvent.VK_C );
                robot.keyRelease( KeyEvent.VK_C );
                robot.keyRelease( KeyEvent.VK_CONTROL );
                Thread.sleep( 500 );
                return Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor );
            } );
            step( "overlay", () -> {
                key( main, KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK );
                Thread.sleep( 1500 );
                shot( main, "overlay" );
                boolean overlap = panel.isOverlapState();
                key( main, KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK );
                Thread.sleep( 1500 );
                key( main, KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK );
                Thread.sleep( 1500 );
                return overlap + " " + panel.isOverlapState();
            } );
            com.inet.pdfc.gui.settings.SettingsSidebar sidebar = DesktopTest.Driver.find( main, com.inet.pdfc.gui.settings.SettingsSidebar.class ).get( 0 );
            step( "search", () -> {
                key( main, KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK );
                String panelName = DesktopTest.Driver.waitPanel( sidebar, com.inet.pdfc.gui.textselection.search.TextSearchPanel.class );
                Thread.sleep( 1000 );
                javax.swing.JTextField field = DesktopTest.Driver.find( sidebar, javax.swing.JTextField.class ).stream().filter( f -> f.getColumns() == 500 ).findFirst().get();
                SwingUtilities.invokeAndWait( () -> {
                    field.setText( "lazy" );
                    field.postActionEvent();
                } );
                Thread.sleep( 2000 );
                shot( main, "search" );
                return panelName + " " + DesktopTest.Driver.find( sidebar, javax.swing.JList.class ).stream().filter( JComponent::isShowing ).findFirst().get().getModel().getSize();
            } );
            step( "annotations", () -> {
                Thread.sleep( 1000 );
                key( main, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK );
                String name = DesktopTest.Driver.waitPanel( sidebar, com.inet.pdfc.gui.annotation.AnnotationListPanel.class );
                Thread.sleep( 1000 );
                shot( main, "annotations" );
                Field entries = com.inet.pdfc.gui.annotation.AnnotationListPanel.class.getDeclaredField( "entryList" );
                entries.setAccessible( true );
                javax.swing.JList<?> list = (javax.swing.JList<?>)entries.get( settingsPanel( sidebar, com.inet.pdfc.gui.annotation.AnnotationListPanel.class ) );
                List<String> texts = new ArrayList<>();
                for( int i = 0; i < list.getModel().getSize(); i++ ) {
                    Object entry = list.getModel().getElementAt( i );
                    texts.add( entry instanceof AnnotationTreeEntry ? ((AnnotationTreeEntry)entry).getCaption() : String.valueOf( entry ) );
                }
                return name + " " + texts;
            } );
            step( "export", () -> {
                Thread.sleep( 1000 );
                key( main, KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK );
                String name = DesktopTest.Driver.waitPanel( sidebar, com.inet.pdfc.gui.export.ExportPanel.class );
                Thread.sleep( 1000 );
                shot( main, "export" );
                Object exportPanel = settingsPanel( sidebar, com.inet.pdfc.gui.export.ExportPanel.class );
                Field format = com.inet.pdfc.gui.export.ExportPanel.class.getDeclaredField( "formatCombo" );
                format.setAccessible( true );
                javax.swing.JComboBox<?> formats = (javax.swing.JComboBox<?>)format.get( exportPanel );
                SwingUtilities.invokeAndWait( () -> formats.setSelectedItem( com.inet.pdfc.gui.export.ExportType.PNG ) );
                Thread.sleep( 1000 );
                try( java.util.zip.ZipFile zip = new java.util.zip.ZipFile( exportTo( exportPanel, "export.zip" ) ) ) {
                    name += " " + zip.size();
                }
                // a PDF of page 2, portrait, with a password
                SwingUtilities.invokeAndWait( () -> formats.setSelectedItem( com.inet.pdfc.gui.export.ExportType.PDF ) );
                Thread.sleep( 1000 );
                com.inet.pdfc.gui.export.PageRangePanel range = DesktopTest.Driver.find( main, com.inet.pdfc.gui.export.PageRangePanel.class ).get( 0 );
                SwingUtilities.invokeAndWait( () -> {
                    radio( range, "Export.printerDialog.areaPages.pageRange.range" ).doClick();
                    DesktopTest.Driver.find( range, javax.swing.JFormattedTextField.class ).forEach( field -> field.setValue( 2 ) );
                    range.updatePageRange();
                    radio( main, "Export.exportPanel.exportType.pdf.portrait" ).doClick();
                    DesktopTest.Driver.find( main, javax.swing.JPasswordField.class ).get( 0 ).setText( "secret" );
                } );
                Thread.sleep( 1000 );
                shot( main, "export" );
                File file = exportTo( exportPanel, "export.pdf" );
                try {
                    org.apache.pdfbox.Loader.loadPDF( file ).close();
                } catch( org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e ) {
                    name += " protected";
                }
                try( PDDocument doc = org.apache.pdfbox.Loader.loadPDF( file, "secret" ) ) {
                    PDRectangle box = doc.getPage( 0 ).getMediaBox();
                    return name + " " + doc.getNumberOfPages() + ( box.getHeight() > box.getWidth() ? " portrait" : " landscape" );
                }
            } );
        }

        static javax.swing.JRadioButton radio( java.awt.Component root, String key ) {
            String text = com.inet.pdfc.i18n.Msg.getMsg( key );
            return DesktopTest.Driver.find( root, javax.swing.JRadioButton.class ).stream().filter( b -> text.equals( b.getText() ) ).findFirst().get();
        }

        interface Step {
            Object run() throws Exception;
        }

        /** Reports the result of the step, or its failure. */
        static void step( String name, Step step ) {
            try {
                report( name, step.run() );
            } catch( Throwable t ) {
                t.printStackTrace( System.out );
                report( name, t );
            }
        }

        /** Runs the action the window binds to the key, as pressing it does, and waits for the screen to follow. */
        static void key( MainWindow main, int key, int modifiers ) throws Exception {
            JComponent content = (JComponent)main.getContentPane();
            Object name = content.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).get( KeyStroke.getKeyStroke( key, modifiers ) );
            SwingUtilities.invokeAndWait( () -> content.getActionMap().get( name ).actionPerformed( new ActionEvent( content, 0, name.toString() ) ) );
            Thread.sleep( 500 );
        }

        /** Exports to the file as the export panel does with the file its chooser hands on, and waits for the end. */
        static File exportTo( Object exportPanel, String name ) throws Exception {
            java.lang.reflect.Method toFile = com.inet.pdfc.gui.export.ExportPanel.class.getDeclaredMethod( "exportToFile", File.class );
            toFile.setAccessible( true );
            File file = new File( name ).getAbsoluteFile();
            new Thread( () -> {
                try {
                    toFile.invoke( exportPanel, file );
                } catch( Exception e ) {
                    e.printStackTrace( System.out );
                }
            } ).start();
            for( int i = 0; i < 100 && !( file.length() > 0 && !showing( "PrintProgressDialog" ) ); i++ ) {
                Thread.sleep( 100 );
            }
            return file;
        }

        /** The panel of the sidebar's tab. */
        static Object settingsPanel( com.inet.pdfc.gui.settings.SettingsSidebar sidebar, Class<?> type ) throws Exception {
            Field tabs = sidebar.getClass().getDeclaredField( "tabs" );
            tabs.setAccessible( true );
            for( Object tab : (List<?>)tabs.get( sidebar ) ) {
                Field panel = tab.getClass().getDeclaredField( "settingsPanel" );
                panel.setAccessible( true );
                if( type.isInstance( panel.get( tab ) ) ) {
                    return panel.get( tab );
                }
            }
            return null;
        }

        static boolean showing( String name ) {
            return java.util.Arrays.stream( Window.getWindows() ).anyMatch( w -> w.isShowing() && w.getClass().getName().endsWith( name ) );
        }

        /** The number of dark pixels tinted by the marker colour: text of a difference. */
        static int marked( BufferedImage img ) {
            int count = 0;
            for( int x = 0; x < img.getWidth(); x++ ) {
                for( int y = 0; y < img.getHeight(); y++ ) {
                    int rgb = img.getRGB( x, y );
                    int r = ( rgb >> 16 ) & 0xff, g = ( rgb >> 8 ) & 0xff, b = rgb & 0xff;
                    count += r + g + b < 300 && g < r - 20 && b > 20 ? 1 : 0;
                }
            }
            return count;
        }

        /** Sends the data of a comparison of the two files to the listener the program gives its compare runner. */
        static void compareBehindTheCheck( GuiComparePersistence persistence, String[] files ) throws Exception {
            Class<?> type = Class.forName( GuiComparePersistence.class.getName() + "$ChunkDispatcher" );
            Constructor<?> create = type.getDeclaredConstructor( GuiComparePersistence.class, ResultModel.class );
            create.setAccessible( true );
            DataGeneratorListener listener = (DataGeneratorListener)create.newInstance( persistence, persistence.getResult() );
            IProfile profile = persistence.getProfile();
            Exception[] failed = new Exception[1];
            persistence.execute( result -> {
                try {
                    PdfSource s1 = new FilePdfSource( new File( files[0] ) ), s2 = new FilePdfSource( new File( files[1] ) );
                    listener.addData( new ProgressState( State.START, 0f ) );
                    listener.addData( new InfoData( s1, s2, profile ) );
                    List<DrawableElement> left = new ArrayList<>(), right = new ArrayList<>();
                    // the annotations, which the comparator's convert filter collects from the pages
                    ConvertFilter convert = new ConvertFilter( profile, PdfcSession.getSession().getStoreMap() );
                    int n1 = read( s1, true, left, listener, profile, convert );
                    int n2 = read( s2, false, right, listener, profile, convert );
                    listener.addData( convert.getHighlightProvider() );
                    listener.addData( new ProgressState( State.COMPARING, 3f ) );
                    listener.addData( new InfoData( s1, s2, n1, n2, profile ) );
                    listener.addData( new PartialDiffs( AbstractComparator.simpleDiff( left, right, profile, true ), true ) );
                    listener.addData( new ProgressState( State.FINISHED ) );
                } catch( Exception e ) {
                    failed[0] = e;
                }
            }, false );
            if( failed[0] != null ) {
                throw failed[0];
            }
        }

        static int read( PdfSource source, boolean first, List<DrawableElement> elements, DataGeneratorListener listener, IProfile profile,
                         ConvertFilter convert )
                        throws Exception {
            int count = 0;
            try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
                EnumerationProgress<Page> pages = MultiEnumerationProgress.forPageRanges( doc, FilterUtils.getPageRange( profile, first ) );
                while( pages.hasMoreElements() ) {
                    Page page = pages.nextElement();
                    PdfcSession.getSession().getStoreMap().putPage( page, first );
                    listener.addData( new PageDataImpl( page.getPageIndex(), first, page.getWidth(), page.getHeight() ) );
                    elements.addAll( page.getElementList().getList() );
                    convert.sortOrFilterPage( page.getPageIndex(), new ArrayList<>( page.getElementList().getList() ), first, new ArrayList<>() );
                    // the texts for selection and search, as the comparator's page data generator sends them
                    listener.addData( new PageDataImpl( page.getPageIndex(), first, TextInfoFactory.getTextInfos( page.getElementList().getList(), page.getPageIndex(), first ) ) );
                    listener.addData( new PageReadDone( page.getPageIndex(), first ) );
                    count++;
                }
            }
            return count;
        }

        /** A screenshot of the window, kept as NAME.png in the working directory. */
        static BufferedImage shot( java.awt.Component window, String name ) throws Exception {
            Rectangle bounds = new Rectangle( window.getLocationOnScreen(), window.getSize() );
            BufferedImage img = new Robot().createScreenCapture( bounds );
            ImageIO.write( img, "png", new File( name + ".png" ) );
            return img;
        }
    }
}
