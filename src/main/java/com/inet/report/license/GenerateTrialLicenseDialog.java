/*
 * A modal dialog that asks the user to pick one of two trial license kinds and one local host
 * address. The constructor builds the whole UI, packs it and calls setVisible(true), which blocks
 * because the dialog is modal. The constructor therefore returns only after the user has closed
 * the dialog. actionPerformed records the chosen kind in the type field and disposes the dialog,
 * so a caller reads getLicenseType and getSelectedHostAddress after construction. The Enter,
 * Escape and arrow-key bindings all route through the same buttons and radio selection as mouse
 * input.
 */
package com.inet.report.license;

import com.inet.config.ConfigHub;
import com.inet.lib.layout2.SwingHelper;
import com.inet.lib.swing.TitlePanel;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.license.LicenseMessages;
import com.inet.viewer.ErrorDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog to generate a trial license.
 */
public class GenerateTrialLicenseDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /** The return value if the dialog was canceled */
    public static final int TYPE_NONE = 0;

    /** The return value if a standard trial license was selected */
    public static final int TYPE_STANDARD = 1;

    /** The return value if a plus trial license was selected */
    public static final int TYPE_PLUS = 2;

    /**
     * Component name given to the dialog through setName, so the dialog can be found by name in
     * the component tree.
     */
    public static final String DIALOG_NAME = "GenerateTrialLicenseDialog";

    /**
     * Stays TYPE_NONE unless the approve button picks a kind. Closing the window through its frame
     * never touches this field.
     */
    private int type = TYPE_NONE;

    private ButtonGroup licenseTypeGroup;
    private JButton approveButton;
    private JButton cancelButton;
    private TitlePanel headerPanel;
    private JRadioButton standardRadio;
    private JRadioButton plusRadio;
    /**
     * Raw combo box whose items are ChoiceItem<String> values that carry the host address string,
     * which getSelectedHostAddress casts back.
     */
    private JComboBox ipComboBox;

    /**
     * Creates a new dialog.
     * 
     * @param window the owner of this dialog
     */
    public GenerateTrialLicenseDialog( Window window )
    {
        super( window );

        setTitle( LicenseMessages.getInstance().getMsg( "license.generateTrial" ) );
        // Modal mode is what makes the final setVisible(true) in this constructor block until
        // dispose is called.
        setModal( true );
        setName( DIALOG_NAME );

        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout( new BorderLayout() );
        headerPanel = new TitlePanel( LicenseMessages.getInstance().getMsg( "license.generateTrial" ),
                                      LicenseMessages.getInstance().getMsg( "license.generateTrial.info" ), null );
        contentPane.add( headerPanel, BorderLayout.NORTH );

        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.PAGE_AXIS ) );
        panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        JPanel panel2 = new JPanel();
        panel2.setBorder( createTitledBorder( LicenseMessages.getInstance().getMsg( "license.generateTrial.licenseType" ) ) );
        panel2.setLayout( new BoxLayout( panel2, BoxLayout.PAGE_AXIS ) );
        licenseTypeGroup = new ButtonGroup();
        // Wrapping the message in html tags lets the radio label render markup and wrap. Plus is
        // listed first and is selected by default.
        plusRadio = new JRadioButton( "<html>" + LicenseMessages.getInstance().getMsg( "license.plus" ) + "</html>" );
        plusRadio.setSelected( true );
        licenseTypeGroup.add( plusRadio );
        panel2.add( plusRadio );
        standardRadio = new JRadioButton( "<html>" + LicenseMessages.getInstance().getMsg( "license.standard" ) + "</html>" );
        licenseTypeGroup.add( standardRadio );
        panel2.add( standardRadio );

        // A button styled as a hyperlink: no border, no content fill, an underlined plain font and
        // blue text. Clicking it opens a URI taken from a message key.
        JButton linkToMatrix = new JButton( LicenseMessages.getInstance().getMsg( "license.generateTrial.linktoMatrix.title" ) );
        linkToMatrix.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        linkToMatrix.setBorderPainted( false );
        linkToMatrix.setContentAreaFilled( false );
        linkToMatrix.setRolloverEnabled( true );

        // Attribute map used with deriveFont to add underlining to a plain copy of the button's
        // current font.
        @SuppressWarnings("rawtypes")
        HashMap attributes = new HashMap();
        attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        linkToMatrix.setFont( new Font( linkToMatrix.getFont().getName(), Font.PLAIN, linkToMatrix.getFont().getSize() ).deriveFont( attributes ) );
        linkToMatrix.setForeground( Color.BLUE );
        linkToMatrix.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    // An IOException or a malformed URI is shown in an ErrorDialog. The trial
                    // dialog itself stays open.
                    Desktop.getDesktop().browse( new URI( LicenseMessages.getInstance().getMsg( "license.generateTrial.linktoMatrix.href" ) ) );
                }
                catch( IOException ex )
                {
                    ErrorDialog.show( GenerateTrialLicenseDialog.this, ex );
                }
                catch( URISyntaxException ex )
                {
                    ErrorDialog.show( GenerateTrialLicenseDialog.this, ex );
                }
            }
        } );
        panel2.add( linkToMatrix );

        panel.add( panel2 );
        // Center alignment keeps the titled panels lined up inside the vertical BoxLayout.
        panel2.setAlignmentX( 0.5f );

        JPanel ipSelectPanel = new JPanel();
        ipSelectPanel.setBorder( createTitledBorder( LicenseMessages.getInstance().getMsg( "license.generateTrial.ip" ) ) );
        ipSelectPanel.setLayout( new BoxLayout( ipSelectPanel, BoxLayout.LINE_AXIS ) );

        ipComboBox = new JComboBox();
        // Caps the maximum height at the preferred height so the horizontal BoxLayout stretches
        // the combo box in width only, not in height.
        ipComboBox.setMaximumSize( new Dimension( ipComboBox.getMaximumSize().width, ipComboBox.getPreferredSize().height ) );
        // Each local address becomes one item. Its label is the address, a colon, this JVM's
        // processor count and the processors message. The count is the same for every address:
        // with 4 processors, each label reads "<address>: 4 " followed by that message.
        InetAddress[] addresses = ConfigHub.getInstance().getLocalAddresses();
        JComboBox combo = ipComboBox;
        for( int i = 0; i < addresses.length; i++ )
        {
            String ip = addresses[i].getHostAddress();
            ChoiceItem<String> item = new ChoiceItem<String>( ip + ": " + Runtime.getRuntime().availableProcessors() + " " + LicenseMessages.getInstance().getMsg( "license.generateTrial.processors" ), ip );
            combo.addItem( item );
            // The first address starts selected. If the array is empty, no item exists and nothing
            // is selected.
            if( i == 0 )
            {
                combo.setSelectedItem( item );
            }
        }
        ipSelectPanel.add( ipComboBox );
        ipComboBox.setAlignmentY( 0f );
        ipSelectPanel.add( Box.createGlue() );

        panel.add( ipSelectPanel );
        ipSelectPanel.setAlignmentX( 0.5f );

        contentPane.add( panel, BorderLayout.CENTER );

        approveButton = new JButton( LicenseMessages.getInstance().getMsg( "license.generateTrial.button" ) );
        cancelButton = new JButton( LicenseMessages.getInstance().getMsg( "cancel" ) );
        // Fixed component names let the buttons be found by name, independent of their localized
        // text.
        approveButton.setName( "inet.lib.ok" );
        approveButton.addActionListener( this );
        cancelButton.setName( "inet.lib.cancel" );
        cancelButton.addActionListener( this );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
        buttonPanel.setBorder( UiUtils.createBorderWithInsets( 1, new Insets( 10, 10, 10, 10 ) ) );
        JButton[] buttonSet = new JButton[] { approveButton, cancelButton };
        // The buttons are added in whatever order the array has after SwingHelper.sortButtons
        // returns.
        SwingHelper.sortButtons( buttonSet );
        for( int i = 0; i < buttonSet.length; ++i )
        {
            buttonPanel.add( buttonSet[i] );
        }
        contentPane.add( buttonPanel, BorderLayout.SOUTH );

        // install the keys
        InputMap inMap = contentPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap actionMap = contentPane.getActionMap();
        inMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        inMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        actionMap.put( "approve", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                approveButton.doClick();
            }
        } );
        actionMap.put( "cancel", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                cancelButton.doClick();
            }
        } );

        // These bindings use each radio button's focused-state input map, so they apply only while
        // that button has focus. Down on the standard radio moves the selection and focus to plus,
        // but only when standard is selected.
        InputMap licenceInMap = standardRadio.getInputMap();
        ActionMap licenceActionMap = standardRadio.getActionMap();
        licenceInMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "selectNext" );
        licenceActionMap.put( "selectNext", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( standardRadio.isSelected() )
                {
                    standardRadio.setSelected( false );
                    plusRadio.setSelected( true );
                    plusRadio.requestFocus();
                }
            }
        } );

        // The mirror binding: Up on the plus radio moves the selection and focus to standard, but
        // only when plus is selected.
        licenceInMap = plusRadio.getInputMap();
        licenceActionMap = plusRadio.getActionMap();
        licenceInMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "selectPrevious" );
        licenceActionMap.put( "selectPrevious", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( plusRadio.isSelected() )
                {
                    plusRadio.setSelected( false );
                    standardRadio.setSelected( true );
                    standardRadio.requestFocus();
                }
            }
        } );

        getRootPane().setDefaultButton( approveButton );
        // Packing and positioning must come before setVisible, because the modal call does not
        // return until the dialog is disposed. A null owner skips the relative placement.
        pack();

        if( window != null )
        {
            setLocationRelativeTo( window );
        }
        setVisible( true );
    }

    /**
     * Builds a titled border with no line around it and a bold title. The font comes from the
     * border, or from a fresh JLabel when the look and feel supplies no title font.
     */
    private Border createTitledBorder( String string )
    {
        TitledBorder border = new TitledBorder( BorderFactory.createEmptyBorder(), string );
        Font titleFont = border.getTitleFont();
        if( titleFont == null )
        {
            titleFont = new JLabel().getFont();
        }
        if( titleFont != null )
        {
            border.setTitleFont( titleFont.deriveFont( Font.BOLD ) );
        }
        return border;
    }

    /**
     * @return the selected type of the license
     */
    public int getLicenseType()
    {
        // Meaningful only after the constructor has returned, that is, after the user has closed
        // the dialog.
        return type;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Cancel always yields TYPE_NONE. Approve maps the selected radio to its constant and
        // keeps TYPE_NONE if neither is selected. Both paths dispose the dialog, which releases
        // the blocked setVisible call.
        if( cancelButton.equals( e.getSource() ) )
        {
            type = TYPE_NONE;
            dispose();
        }
        else if( approveButton.equals( e.getSource() ) )
        {
            type = TYPE_NONE;
            if( standardRadio.isSelected() )
            {
                type = TYPE_STANDARD;
            }
            else if( plusRadio.isSelected() )
            {
                type = TYPE_PLUS;
            }
            dispose();
        }
    }

    /**
     * Returns the value carried by the selected ChoiceItem, which is the host address string of
     * that entry.
     */
    public String getSelectedHostAddress()
    {
        // Expects a selected host address item; with no host addresses the selected item is null.
        return ( (ChoiceItem<String>)ipComboBox.getSelectedItem() ).getValue();
    }

}
