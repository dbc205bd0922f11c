/*
 * Builds and shows a modal dialog in which the user picks a trial edition (plus or standard) and
 * one of this machine's IP addresses. The constructor builds the panels, wires the buttons and
 * keys, and ends with setVisible(true), which blocks for an application-modal dialog until it is
 * disposed. Callers therefore read getChoosenType and getSelectedIp only after the constructor
 * returns. OK and Cancel both go through actionPerformed, which stores the result in the shared
 * type field and disposes the dialog; Enter and Escape just click those buttons.
 */
package com.inet.swing.configuration.renderer.license;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.swing.LaF;
import com.inet.swing.SwingFunctions;
import com.inet.swing.configuration.renderer.LocalizedKeyCellRenderer;
import com.inet.swing.configuration.renderer.Renderer;
import com.inet.swing.configuration.util.ConfigUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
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
 * Dialog to select some license information needed to create a trial license.
 */
public class GenerateTrialLicenseDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * TRIAL_NONE don't create a trial license.
     */
    public static final int        TRIAL_NONE    = 0;

    /**
     * TRIAL_DEFAULT create for the standard edition.
     */
    public static final int        TRIAL_DEFAULT = 1;

    /**
     * TRIAL_PLUS create for the plus edition.
     */
    public static final int        TRIAL_PLUS    = 2;

    public static final String NAME_DIALOG   = "GenerateTrialLicenseDialog";

    /**
     * Result read by getChoosenType; only actionPerformed changes it, so any way of closing other
     * than the OK button leaves it at TRIAL_NONE.
     */
    private int                    type          = TRIAL_NONE;

    private ButtonGroup            grp;

    private JButton                btOk;

    private JButton                btCancel;

    private JRadioButton           rbtDefault;

    private JRadioButton           rbtPlus;

    /**
     * Each item's key is the raw host address, which getSelectedIp returns; its display text adds
     * the processor count.
     */
    private JComboBox<LocalizedKey> ipCombobox;

    private JDialog                dialog;

    /**
     * @param parent main window
     */
    public GenerateTrialLicenseDialog( Window parent ) {
        // The dialog is application-modal, so the setVisible call at the end of this constructor
        // blocks until actionPerformed disposes the dialog.
        dialog = LaF.DIALOGFACTORY.createDialog( parent, Renderer.MSG_RENDERER.getMsg( "license.generateTrial" ), Dialog.ModalityType.APPLICATION_MODAL );
        dialog.setName(NAME_DIALOG);
        JPanel contentPane = (JPanel)dialog.getContentPane();
        contentPane.setLayout( new BorderLayout() );

        JPanel selection = new JPanel();
        selection.setLayout( new BoxLayout(selection, BoxLayout.PAGE_AXIS) );
        selection.setBorder( new EmptyBorder(10, 10, 10, 10) );

        JPanel p = new JPanel();
        p.setBorder( createTitledBorder( Renderer.MSG_RENDERER.getMsg( "license.generateTrial.licenseType" ) ) );
        p.setLayout( new BoxLayout(p, BoxLayout.PAGE_AXIS) );
        grp = new ButtonGroup();
        // Wrapping the message in html tags makes Swing render it as HTML, so long edition texts
        // can wrap and use markup.
        rbtPlus = new JRadioButton("<html>" + Renderer.MSG_RENDERER.getMsg( "license.plus" ) + "</html>");
        // Plus is preselected, so pressing OK without touching the radios yields TRIAL_PLUS.
        rbtPlus.setSelected( true );
        grp.add( rbtPlus );
        p.add( rbtPlus );
        rbtDefault = new JRadioButton("<html>" + Renderer.MSG_RENDERER.getMsg( "license.standard" ) + "</html>");
        grp.add( rbtDefault );
        p.add( rbtDefault );
        
        // Styled as a hyperlink: no border or fill, hand cursor, blue text and an underlined font
        // built through a TextAttribute map.
        JButton linkButton = LaF.BUTTONFACTORY.createPlainButton(Renderer.MSG_RENDERER.getMsg( "license.generateTrial.linktoMatrix.title"));
        linkButton.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
        linkButton.setBorderPainted( false );
        linkButton.setContentAreaFilled( false );
        linkButton.setRolloverEnabled( true );
        HashMap<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
        fontAttributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        linkButton.setFont( new Font( linkButton.getFont().getName(), Font.PLAIN, linkButton.getFont().getSize() ).deriveFont( fontAttributes ) );
        linkButton.setForeground( Color.BLUE );
        linkButton.addActionListener( new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    // On IOException or URISyntaxException the error is shown through the swing
                    // license info when one is set; otherwise it is dropped.
                    Desktop.getDesktop().browse(new URI("https://www.vendor.example/products/clear-reports/features/matrix"));
                } catch( IOException | URISyntaxException e1 ) {
                    if( ConfigUtils.getSwingLicenseInfo() != null ) {
                        ConfigUtils.getSwingLicenseInfo().showError( dialog, e1 );
                    }
                }
            }
        });
        p.add( linkButton );
        
        selection.add( p );
        // Both sections get centre alignment so BoxLayout lines them up on the same axis when it
        // lays out the column.
        p.setAlignmentX( Component.CENTER_ALIGNMENT );
        
        
        

        p = new JPanel();
        p.setBorder( createTitledBorder( Renderer.MSG_RENDERER.getMsg( "license.generateTrial.ip" ) ) );
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        ipCombobox = new JComboBox<LocalizedKey>();
        ipCombobox.setRenderer( new LocalizedKeyCellRenderer() );
        // Caps the height at the preferred height so BoxLayout cannot stretch the combo box
        // vertically, while it may still grow in width.
        ipCombobox.setMaximumSize( new Dimension( ipCombobox.getMaximumSize().width, ipCombobox.getPreferredSize().height ) );

        InetAddress[] ips = ConfigurationManager.getInstance().getAvailableIPAddresses();
        JComboBox<LocalizedKey> comp = ipCombobox;
        for(int i = 0; i < ips.length; i++){
            String ip = ips[i].getHostAddress();
            LocalizedKey cbe = new LocalizedKey( ip, ip + ": " + Runtime.getRuntime().availableProcessors() + " " + Renderer.MSG_RENDERER.getMsg( "license.generateTrial.processors" ) );
            comp.addItem( cbe );
            if(i==0)comp.setSelectedItem( cbe );
        }
        p.add(ipCombobox);
        ipCombobox.setAlignmentY( Component.TOP_ALIGNMENT );
        // Glue takes up the leftover width next to the combo box.
        p.add(Box.createGlue());

        selection.add( p );
        p.setAlignmentX( Component.CENTER_ALIGNMENT );

        contentPane.add( selection, BorderLayout.CENTER );

        // create the buttonbar
        btOk = LaF.BUTTONFACTORY.createPlainButton( Renderer.MSG_RENDERER.getMsg( "license.generateTrial.button" ) );
        btCancel = LaF.BUTTONFACTORY.createPlainButton( Renderer.MSG_RENDERER.getMsg( "cancel" ) );
        btOk.setName( "inet.lib.ok" );
        btOk.addActionListener( this );
        btCancel.setName( "inet.lib.cancel" );
        btCancel.addActionListener( this );
        JPanel buttonbar = new JPanel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
        buttonbar.setBorder( LaF.getBorder( 1, new Insets( 10, 10, 10, 10 ) ) );
        // add the buttons to the buttonbar
        JButton[] i18nbuttons = {btOk, btCancel};
        // The bar adds the buttons in the array's order as it stands after sortButtons has run,
        // not in the order of the literal.
        SwingFunctions.sortButtons( i18nbuttons );
        for( int i = 0; i < i18nbuttons.length; i++ ) {
            buttonbar.add( i18nbuttons[i] );
        }
        contentPane.add( buttonbar, BorderLayout.SOUTH );

        // register keyboard actions (ENTER and ESC)
        InputMap inputMap = contentPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap actionMap = contentPane.getActionMap();

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        actionMap.put( "approve", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                // doClick sends the event through actionPerformed, the same path as a mouse click.
                btOk.doClick();
            }
        } );
        actionMap.put( "cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                btCancel.doClick();
            }
        } );
        
        // Down on the standard button moves selection and focus to the plus button; the action
        // does nothing unless standard is selected.
        inputMap = rbtDefault.getInputMap();
        actionMap = rbtDefault.getActionMap();
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "selectNext" );
        actionMap.put( "selectNext", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                if(rbtDefault.isSelected()) {
                    rbtDefault.setSelected( false );
                    rbtPlus.setSelected( true );
                    rbtPlus.requestFocus();
                }
            }
        } );

        inputMap = rbtPlus.getInputMap();
        actionMap = rbtPlus.getActionMap();
        // Up on the plus button moves selection and focus back to the standard button, again only
        // when plus is selected.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "selectPrevious" );
        actionMap.put( "selectPrevious", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                if(rbtPlus.isSelected()) {
                    rbtPlus.setSelected( false );
                    rbtDefault.setSelected( true );
                    rbtDefault.requestFocus();
                }
            }
        } );

        // The default button also lets the root pane route Enter to OK.
        dialog.getRootPane().setDefaultButton( btOk );
        // pack sizes the dialog to its preferred size before it is placed; without a parent the
        // default location is kept.
        dialog.pack();
        if( parent != null ) {
            dialog.setLocationRelativeTo( parent );
        }
        dialog.setVisible( true );

    }

    /**
     * Creates a borderless titled border with a bold title. It falls back to a fresh JLabel's font
     * when the border reports no title font, and keeps the plain title if neither gives one.
     */
    private Border createTitledBorder( String title ) {
        TitledBorder border = new TitledBorder(BorderFactory.createEmptyBorder(), title);
        Font titleFont = border.getTitleFont();
        if( titleFont == null ) {
            titleFont = new JLabel().getFont();
        }
        if( titleFont != null ) {
            border.setTitleFont( titleFont.deriveFont( Font.BOLD ) );
        }
        return border;
    }

    /**
     * Get the choosen trial type.
     * @return {@link #TRIAL_NONE}, {@link #TRIAL_DEFAULT}, {@link #TRIAL_PLUS}
     */
    public int getChoosenType() {
        // Returns TRIAL_NONE unless the dialog was closed with OK.
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e ) {
        // Cancel resets the result. OK starts again from TRIAL_NONE and maps whichever radio is
        // selected, so the result stays TRIAL_NONE only if neither is selected.
        if( btCancel.equals( e.getSource() ) ) {
            type = TRIAL_NONE;
            dialog.dispose();
        } else if( btOk.equals( e.getSource() ) ) {
            type = TRIAL_NONE;
            if(rbtDefault.isSelected()) type = TRIAL_DEFAULT;
            else if(rbtPlus.isSelected()) type = TRIAL_PLUS;
            dialog.dispose();
        }
    }

    /**
     * Gets the selected IP.
     *
     * @return Returns the selected IP.
     */
    public String getSelectedIp() {
        // Returns the key of the selected item, which is the plain host address without the
        // processor text.
        return ((LocalizedKey)ipCombobox.getSelectedItem()).getKey();
    }
}
