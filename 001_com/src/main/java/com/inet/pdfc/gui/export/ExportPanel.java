/*
 * Builds the export side panel: a combo box picks PDF, PNG or another type handled as printing, a
 * card panel shows that type's size settings, and page-range and option panels sit below. Every
 * settings change ends in refreshPreview, which turns the current page size into pixels, asks the
 * PrintPainter for the page count and pushes size, count and page range into the comparison view's
 * print preview. The painter arrives through applyPainter and stays null until then. On OK,
 * printer types run a print task directly, while PDF and PNG go through the file chooser, whose
 * writeFile callback calls exportTo.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.GuiComponents;
import com.inet.pdfc.gui.PreviewPanel;
import com.inet.pdfc.gui.settings.CompareModePanel;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.util.FileExportChooser;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PdfExporter;
import com.inet.pdfc.print.PngExporter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.report.config.model.units.Unit;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * The export panel with the export type, page range and option settings.
 */
@SuppressWarnings("serial")
public class ExportPanel extends ExportPreviewPanel
{
    /**
     * Page margin in pixels. It is subtracted twice from each page dimension when the preview
     * paginates PDF pages, and it is passed as all four PDF margins unless the painter does a
     * one-side export.
     */
    private static final int MARGIN = 10;

    private JScrollPane scrollPane;
    private JPanel exportTypePanel;

    /**
     * Attribute set shared by PDF and PNG. The PDF paper panel receives this same instance, the
     * constructor adds landscape orientation to it, and PDF/PNG page ranges are read from it.
     */
    private PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();;

    private PageSetupPanel pageRangePanel;

    private PrintPainter painter;

    private OptionsPanel optionsPanel;

    private JComboBox<ExportType> typeBox;

    private JPanel typeSection;

    private FileExportChooser fileChooser;

    /**
     * Page count from the last refreshPreview. When no page range is set, onOk uses it to choose
     * between png and zip.
     */
    private int pageCount;

    /**
     * Number of images the next PNG export writes, set in onOk. defaultFile names a single image
     * .png and any other count .zip.
     */
    private int exportCount;

    private PaperSizePanel pdfPanel;

    private PngSizePanel imagePanel;

    private PrintSetupPanel printPanel;

    private ComparisonView host3;

    /**
     * create the panel.
     * 
     * @param host the settings host
     * @param host3 the comparison view
     */
    public ExportPanel( SettingsHost host, ComparisonView host3 )
    {
        super( host, host3 );
        this.host3 = host3;
        buildLayout();

        // Runs after buildLayout, so the paper panel already holds this set when landscape is
        // added. PDF page sizes are therefore swapped to landscape until the orientation is
        // changed.
        printAttributes.add( OrientationRequested.LANDSCAPE );

        fileChooser = new FileExportChooser( Messages.getMsg( "Export.exportPanel.filechooser.title" ), Repository.get( AnimatedFrame.class ), "pdf" )
        {
            @Override
            public void writeFile( File file )
            {
                // The chooser calls this with the chosen file. The export type is read again from
                // typeBox at that moment.
                exportTo( file );
            }

            @Override
            public File defaultFile()
            {
                File def = super.defaultFile();
                // Drops the first six characters of the base default name and prefixes
                // PDFC_Export_ instead.
                def = new File( def.getParent(), "PDFC_Export_" + def.getName().substring( 6, def.getName().length() ) );
                if( typeBox.getSelectedItem() == ExportType.PDF )
                {
                    return def; // no append
                }
                // For non-PDF types the last three characters, taken as the extension, are
                // replaced. With exportCount 1, Name.pdf becomes Name.png; otherwise it becomes
                // Name.zip.
                return new File( def.getAbsolutePath().substring( 0, def.getAbsolutePath().length() - 3 ) + ( exportCount == 1 ? "png" : "zip" ) );
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createSettingsPanel()
    {
        return scrollPane;
    }

    private void buildLayout()
    {
        JPanel comp = new CompareModePanel();
        // One column, 270 wide. The rows are: title 25, export type section at preferred height,
        // page range 125, options at preferred height, buttons 50.
        double[][] fixedSize = {
                                {
                                  270, },
                                {
                                  25, TableLayout.PREFERRED, 125, TableLayout.PREFERRED, 50 } };
        comp.setLayout( new TableLayout( fixedSize ) );
        comp.setOpaque( false );
        scrollPane = new JScrollPane( comp );
        setupScrollPane( scrollPane );

        comp.add( createTitle( "Export.exportPanel.title" ), "0, 0" ); //$NON-NLS-1$

        typeSection = createExportTypePanel();
        comp.add( typeSection, "0, 1" ); // $NON-NLS-1$

        pageRangePanel = new PageSetupPanel( this );
        comp.add( pageRangePanel, "0, 2" ); // $NON-NLS-1$

        optionsPanel = new OptionsPanel( this );
        comp.add( optionsPanel, "0, 3" ); // $NON-NLS-1$

        comp.add( createButtonPanel(), "0, 4" ); //$NON-NLS-1$
        // The initial label follows the first selected type: types without a print service get the
        // export label, the rest get the print label. The type box listener keeps the label in
        // step afterwards.
        if( ( (ExportType)typeBox.getSelectedItem() ).getPrintService() == null )
        {
            getOkButton().setText( Messages.getMsg( "Export.exportPanel.okButton" ) ); //$NON-NLS-1$
        }
        else
        {
            getOkButton().setText( Messages.getMsg( "Export.exportPanel.printButton" ) ); //$NON-NLS-1$
        }

        // Calls the overridden setEnabled, so every sub-panel created above must already exist at
        // this point.
        setEnabled( false );
        bind();
    }

    private void bind()
    {
        // Range edits refresh without clearing the cache, so the page range panel is not handed a
        // new page count while its own value is changing.
        pageRangePanel.addPropertyChangeListener( "pageRangeProperty", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                refreshPreview( false );
            }
        } );
        pageRangePanel.addPropertyChangeListener( "orientationProperty", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // For PNG, an orientation change swaps the image width and height rather than
                // paper dimensions.
                if( typeBox.getSelectedItem() == ExportType.PNG )
                {
                    imagePanel.swapSizes();
                }
                refreshPreview( true );
            }
        } );
    }

    private JPanel createExportTypePanel()
    {
        exportTypePanel = new JPanel();
        double[][] size = {
                           {
                             245, },
                           {
                             TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED } };
        exportTypePanel.setLayout( new TableLayout( size ) );
        exportTypePanel.setOpaque( false );

        TitledBorder border = BorderFactory.createTitledBorder( Messages.getMsg( "Export.exportPanel.exportType.title" ) ); //$NON-NLS-1$
        border.setTitleColor( Color.black );
        exportTypePanel.setBorder( BorderFactory.createCompoundBorder(
                                                                       BorderFactory.createEmptyBorder( 2, 5, 5, 0 ), border ) );
        // Wraps the titled border just built in a further 5-pixel inner padding.
        exportTypePanel.setBorder( BorderFactory.createCompoundBorder(
                                                                       exportTypePanel.getBorder(), BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );

        typeBox = new JComboBox<>();
        for( ExportType l : ExportType.ALL_TYPES )
        {
            typeBox.addItem( l );
        }
        // Renders each type with its icon next to the default label text.
        typeBox.setRenderer( new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent( JList<?> rlist, Object value, int rindex, boolean risSelected,
                                                           boolean rcellHasFocus )
            {
                JLabel comp = (JLabel)super.getListCellRendererComponent( rlist, value, rindex, risSelected, rcellHasFocus );
                comp.setIcon( ( (ExportType)value ).getIcon() );
                return comp;
            }

        } );

        final CardLayout cardLayout = new CardLayout();
        final JPanel cardPanel = new JPanel( cardLayout );
        cardPanel.setOpaque( false );

        // Each card is registered under a key, so cardLayout.show can select it by the selected
        // type's getKey.
        pdfPanel = new PaperSizePanel( printAttributes, this );
        cardPanel.add( pdfPanel, ExportType.PDF.getKey() );

        imagePanel = new PngSizePanel( this );
        cardPanel.add( imagePanel, ExportType.PNG.getKey() );

        printPanel = new PrintSetupPanel( this, typeBox );
        // The print card uses a literal key, so showing it depends on printer types' getKey
        // returning this same string.
        cardPanel.add( printPanel, "Exporttype.print" ); // $NON-NLS-1$

        GuiComponents.FooterBar sep = new GuiComponents.FooterBar();
        JPanel hostSep = new JPanel( new BorderLayout() );
        hostSep.setOpaque( false );
        hostSep.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
        hostSep.add( sep, BorderLayout.CENTER );
        exportTypePanel.add( typeBox, "0, 0" );
        exportTypePanel.add( hostSep, "0, 1" );
        exportTypePanel.add( cardPanel, "0, 2" );

        typeBox.addItemListener( new ItemListener()
        {

            @Override
            public void itemStateChanged( ItemEvent e )
            {
                // PrintSetupPanel was handed typeBox. Selection events it causes while updating
                // the printer are ignored here.
                if( printPanel.isUpdatingPrinter() )
                {
                    return;
                }
                ExportType type = ( (ExportType)typeBox.getSelectedItem() );
                cardLayout.show( cardPanel, type.getKey() );
                // PDF pages get a white background; PNG and print render with a null background
                // colour. These calls need painter to be set, so applyPainter must have run before
                // the first type change.
                if( type == ExportType.PDF )
                {
                    painter.setBackgroundColor( Color.white );
                    getOkButton().setText( Messages.getMsg( "Export.exportPanel.okButton" ) ); //$NON-NLS-1$
                }
                else if( type == ExportType.PNG )
                {
                    painter.setBackgroundColor( null );
                    getOkButton().setText( Messages.getMsg( "Export.exportPanel.okButton" ) ); //$NON-NLS-1$
                }
                else
                {
                    painter.setBackgroundColor( null );
                    getOkButton().setText( Messages.getMsg( "Export.exportPanel.printButton" ) ); //$NON-NLS-1$
                }
                refreshPreview( true );
            }
        } );

        // Shows the card of the initially selected type, because no item event fires for that
        // selection.
        cardLayout.show( cardPanel, ( (ExportType)typeBox.getSelectedItem() ).getKey() );

        return exportTypePanel;
    }

    @Override
    public void refreshPreview( boolean clearCache )
    {
        // Skips all work while the panel is inactive.
        if( !isActive() )
        {
            return;
        }
        super.refreshPreview( clearCache );

        imagePanel.stopTimer();
        PreviewPanel preview = host3.getPrintPreview();
        ExportType type = ( (ExportType)typeBox.getSelectedItem() );
        if( type == ExportType.PDF )
        {
            // Paper size in inches comes from the shared attribute set. Landscape orientations
            // swap the two values, e.g. 8.5 x 11 becomes 11 x 8.5.
            MediaSize size = MediaSize.getMediaSizeForName( (MediaSizeName)printAttributes.get( Media.class ) );
            double x = size.getX( MediaSize.INCH );
            double y = size.getY( MediaSize.INCH );
            OrientationRequested or = (OrientationRequested)printAttributes.get( OrientationRequested.class );
            if( or == OrientationRequested.LANDSCAPE || or == OrientationRequested.REVERSE_LANDSCAPE )
            {
                double h = x;
                x = y;
                y = h;
            }
            if( painter != null )
            {
                // Pages are counted on the printable area, which is the page in pixels minus
                // MARGIN on every side. The preview below gets the full page size.
                pageCount =
                    painter.calculatePages( (int)Unit.PIXEL.fromTwips( Unit.INCH.toTwips( x ) ) - 2 * MARGIN,
                                            (int)Unit.PIXEL.fromTwips( Unit.INCH.toTwips( y ) ) - 2 * MARGIN );
            }
            preview.updatePageCount( new Dimension( (int)Unit.PIXEL.fromTwips( Unit.INCH.toTwips( x ) ), (int)Unit.PIXEL.fromTwips( Unit.INCH.toTwips( y ) ) ) );
        }
        else if( type == ExportType.PNG )
        {
            int w = imagePanel.getWidthValue();
            int h = imagePanel.getHeightValue();
            if( painter != null )
            {
                // For PNG, the image size from the size panel is used unchanged as the page size.
                pageCount = painter.calculatePages( w, h );
            }
            preview.updatePageCount( new Dimension( w, h ) );
        }
        else
        {
            PageFormat format = printPanel.getPageFormat2();
            int w = (int)format.getImageableWidth();
            int h = (int)format.getImageableHeight();
            // For printing, the page format's imageable area is the page. The preview's own count
            // is kept only while painter is null.
            pageCount = preview.updatePageCount( new Dimension( w, h ) );
            if( painter != null )
            {
                pageCount = painter.calculatePages( w, h );
            }
            printPanel.setPageCount( pageCount );
        }
        // getAttributes returns the print panel's set for printer types, so the range shown
        // follows the active type.
        PageRanges range = (PageRanges)getAttributes().get( PageRanges.class );
        if( range != null )
        {
            // next(-1) gives the lowest page, and the loop walks to the highest: ranges 2-4 give
            // start 2 and end 4. A set such as 1,5 is shown as the span 1 to 5.
            int start = range.next( -1 );
            int n;
            int end = start;
            while( ( n = range.next( end ) ) != -1 )
            {
                end = n;
            }
            preview.setPageRange( start, end );
        }
        else
        {
            preview.setPageRange( -1, -1 );
        }
        preview.repaint();
        // Only a full refresh resets the page range panel's page count.
        if( clearCache )
        {
            pageRangePanel.setPageCount( pageCount );
        }
    }

    @Override
    public PrintPainter getPrintPainter()
    {
        return painter;
    }

    @Override
    protected void applyPainter( PrintPainter painter )
    {
        this.painter = painter;
        // If a file was already chosen, its name is reset to the default, which depends on the
        // type and on exportCount.
        if( fileChooser.getSelectedFile() != null )
        {
            fileChooser.setFileName( fileChooser.defaultFile().getName() );
        }
    }

    @Override
    protected void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        typeBox.setEnabled( enabled );
        pdfPanel.setEnabled( enabled );
        imagePanel.setEnabled( enabled );
        printPanel.setEnabled( enabled );
        pageRangePanel.setEnabled( enabled );
        optionsPanel.setEnabled( enabled );
        exportTypePanel.setEnabled( enabled );
    }

    @Override
    protected OptionsPanel getPageRenderer()
    {
        return optionsPanel;
    }

    @Override
    protected void onOk()
    {
        File currentFile = fileChooser.getSelectedFile();
        String ext = null;
        ExportType l = ( (ExportType)typeBox.getSelectedItem() );
        if( l == ExportType.PDF )
        {
            ext = "pdf";
        }
        else if( l == ExportType.PNG )
        {
            // With no range the whole document is exported. One page gives png and more give zip,
            // e.g. pageCount 3 writes three images into a zip.
            PageRanges pages = (PageRanges)printAttributes.get( PageRanges.class );
            if( pages == null )
            {
                if( pageCount == 1 )
                {
                    ext = "png";
                }
                else
                {
                    ext = "zip";
                }
                exportCount = pageCount;
            }
            else
            {
                int start = pages.next( -1 );
                int n;
                int end = start;
                while( ( n = pages.next( end ) ) != -1 )
                {
                    end = n;
                }
                // A range of 2-4 gives exportCount 3 and zip; a single page 3 gives exportCount 1
                // and png.
                if( start == end )
                {
                    exportCount = 1;
                    ext = "png";
                }
                else
                {
                    exportCount = Math.abs( start - end ) + 1;
                    ext = "zip";
                }
            }
        }
        // ext stays null only for printer types.
        if( ext != null )
        {
            fileChooser.setExtension( ext );
            // A chosen file with a different ending gets its extension replaced, e.g. report.pdf
            // becomes report.zip. A name without a dot just gets the extension appended.
            if( currentFile != null && !currentFile.getName().endsWith( ext ) )
            {
                String currentName = currentFile.getName();
                int lastDot = currentName.lastIndexOf( '.' );
                if( lastDot != -1 )
                {
                    currentName = currentName.substring( 0, lastDot );
                }
                currentName += '.' + ext;
                fileChooser.setSelectedFile( new File( currentFile.getParentFile(), currentName ) );
            }
            fileChooser.approveSelection();
        }
        else
        {
            executeTask( printPanel.createPrintTask() );
            printPanel.resetPrinterJob();
        }
    }

    /**
     * Store the current document in a file.
     * 
     * @param f
     *            the file to write to
     */
    private void exportTo( final File f )
    {
        // Dispatches on the type that is selected when the chooser writes the file.
        ExportType type = ( (ExportType)typeBox.getSelectedItem() );
        if( type == ExportType.PDF )
        {
            exportPdf( f );
        }
        else if( type == ExportType.PNG )
        {
            exportImages( f );
        }
        else
        {
            ( (ExportPanel)null ).toString();
        }
    }

    private void exportImages( final File f )
    {
        // Each exporter writes straight to the chosen file through its getOutputStream override.
        final PngExporter exporter = new PngExporter( painter )
        {
            @Override
            protected OutputStream getOutputStream() throws FileNotFoundException
            {
                return new FileOutputStream( f );
            }
        };
        PageRanges pages = (PageRanges)printAttributes.get( PageRanges.class );
        if( pages != null )
        {
            int start = pages.next( -1 );
            int n;
            int end = start;
            while( ( n = pages.next( end ) ) != -1 )
            {
                end = n;
            }
            // PageRanges are 1-based and the exporter range is 0-based, so pages 2-4 become 1 to
            // 3.
            exporter.setPrintRange( start - 1, end - 1 );
        }
        exporter.setSize( imagePanel.getWidthValue(), imagePanel.getHeightValue() );
        // The file is opened in its desktop application only when executeTask returns true.
        if( executeTask( exporter ) )
        {
            try
            {
                Desktop.getDesktop().open( f );
            }
            catch( Throwable e )
            {
                //ignore. not supported on some platforms
            }
        }

    }

    private void exportPdf( final File f )
    {
        final PdfExporter exporter = new PdfExporter( painter )
        {
            @Override
            protected OutputStream getOutputStream() throws IOException
            {
                return new FileOutputStream( f );
            }
        };
        MediaSize size = MediaSize.getMediaSizeForName( (MediaSizeName)printAttributes.get( Media.class ) );
        double x = size.getX( MediaSize.INCH );
        double y = size.getY( MediaSize.INCH );
        OrientationRequested or = (OrientationRequested)printAttributes.get( OrientationRequested.class );
        // Landscape orientations swap width and height; the page size goes to the exporter in pixels.
        if( or == OrientationRequested.LANDSCAPE || or == OrientationRequested.REVERSE_LANDSCAPE )
        {
            double h = x;
            x = y;
            y = h;
        }
        x = Unit.PIXEL.fromTwips( Unit.INCH.toTwips( x ) );
        y = Unit.PIXEL.fromTwips( Unit.INCH.toTwips( y ) );
        int margins = MARGIN;
        // One-side exports get no margins; all other exports get MARGIN on all four sides.
        if( getPrintPainter().isOneSideExport() )
        {
            margins = 0;
        }
        exporter.setPagelayout( (int)x, (int)y, margins, margins, margins, margins );

        PageRanges pages = (PageRanges)printAttributes.get( PageRanges.class );
        if( pages != null )
        {
            int start = pages.next( -1 );
            int n;
            int end = start;
            while( ( n = pages.next( end ) ) != -1 )
            {
                end = n;
            }
            exporter.setPrintRange( start - 1, end - 1 );
        }
        if( executeTask( exporter ) )
        {
            try
            {
                Desktop.getDesktop().open( f );
            }
            catch( Throwable e )
            {
                //ignore. not supported on some platforms
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintRequestAttributeSet getAttributes()
    {
        // Types with a print service use the print panel's attributes. PDF and PNG share
        // printAttributes, which onOk and the exporters also read directly.
        if( ( (ExportType)typeBox.getSelectedItem() ).getPrintService() != null )
        {
            return printPanel.getAttributes();
        }
        return printAttributes;
    }
}
