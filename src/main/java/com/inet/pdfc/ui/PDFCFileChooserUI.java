package com.inet.pdfc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * UI for the file chooser. Makes the panels transparent, uses the PDFC button design
 * and paints the labels white.
 */
public class PDFCFileChooserUI extends MetalFileChooserUI
{

    /**
     * Lower bound for the preferred size on each axis; the layout's own preference wins only where
     * it is larger.
     */
    private static Dimension defaultPreferredSize = new Dimension( 500, 326 );

    /**
     * Returned as is by getMinimumSize, so every chooser gets this same Dimension instance.
     */
    private static Dimension defaultMinimumSize = new Dimension( 500, 326 );


    /**
     * UI for the JFileChooser.
     * 
     * @param filechooser the file chooser to use the UI on
     */
    public PDFCFileChooserUI( JFileChooser filechooser )
    {
        super( filechooser );
    }


    /**
     * Create an UI for a component.
     * 
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCFileChooserUI( (JFileChooser)c );
    }


    /**
     * Removes every child of the chooser, not just those the superclass added, so the next
     * installComponents starts from an empty container.
     */
    @Override
    public void uninstallComponents( JFileChooser fc )
    {
        fc.removeAll();
    }


    /**
     * Walks the whole component tree. A component can match several checks; a JButton is also a
     * Container, so its children are styled too.
     */
    private void styleComponents( Component component )
    {
        if( component instanceof JPanel )
        {
            ( (JPanel)component ).setOpaque( false );
        }
        if( component instanceof JButton )
        {
            ( (JButton)component ).setUI( new PDFCButtonUI() );
        }
        if( component instanceof JLabel )
        {
            component.setForeground( Color.WHITE );
        }
        if( component instanceof Container )
        {
            Component[] components = ((Container)component).getComponents();
            for (Component c : components) {
                styleComponents( c );
            }
        }
    }

    @Override
    public void installComponents( JFileChooser fc )
    {
        // The children exist only after the superclass has installed them, so styling must come
        // second.
        super.installComponents( fc );
        styleComponents( fc );
    }

    @Override
    public Dimension getPreferredSize( JComponent c )
    {
        int width = defaultPreferredSize.width;
        // Takes the larger value on each axis, e.g. a layout preference of 620x300 gives 620x326.
        // The chooser must have a layout manager here.
        Dimension dimension = c.getLayout().preferredLayoutSize( c );
        if( dimension != null )
        {
            return new Dimension( (dimension.width < width) ? width
                : dimension.width,
                (dimension.height < defaultPreferredSize.height)
                    ? defaultPreferredSize.height
                    : dimension.height );
        }
        // Reached only when the layout returns no preferred size.
        return new Dimension( width, defaultPreferredSize.height );
    }


    @Override
    public Dimension getMinimumSize( JComponent c )
    {
        return defaultMinimumSize;
    }


    @Override
    public Dimension getMaximumSize( JComponent c )
    {
        return new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
    }


    /**
     * Null in gives null out. Directory-only choosers show the full path. When files and
     * directories are both selectable, only file system roots show the full path, since getName()
     * of a root such as "/" is empty.
     */
    private String toDisplayName(File file)
    {
        if( file == null )
        {
            return null;
        }

        JFileChooser fileChooser = getFileChooser();

        // && binds tighter than ||, so this reads: directory-only mode, or both modes on and the
        // file is a root.
        if( fileChooser.isDirectorySelectionEnabled()
            && !fileChooser.isFileSelectionEnabled()
            || ( fileChooser.isDirectorySelectionEnabled()
                && fileChooser.isFileSelectionEnabled()
                && fileChooser.getFileSystemView().isFileSystemRoot( file ) ) )
        {
            return file.getPath();
        }

        return file.getName();
    }


    /**
     * Returns the default button.
     * 
     * @param fc The JFileChooser for which the default button is being queried
     * @return the default button
     */
    @Override
    public JButton getDefaultButton(JFileChooser fc)
    {
        // The approve button acts as the default, so Enter approves.
        return getApproveButton( fc );
    }


    /**
     * Called when the selected item in the list changes.
     * 
     * @param e the value change event
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        File selectedFile = getFileChooser().getSelectedFile();
        // Skips events while the selection is still adjusting and skips traversable entries, so
        // opening a directory never fills the name field.
        if( !e.getValueIsAdjusting() && selectedFile != null
            && !getFileChooser().isTraversable( selectedFile ) )
        {
            setFileName( toDisplayName( selectedFile ) );
        }
    }
}
