package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.util.TextContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * The search field, a panel with a search icon, an integrated search text field and a status field.
 */
public class SearchPanel extends JPanel
{

    private JTextField searchField;

    private JTextField statusField;

    private JPanel textPanel = new JPanel( new BorderLayout( 2, 0 ) );

    private JComponent iconLabel;

    private String hint;

    /**
     * Create a new {@link SearchPanel}
     */
    public SearchPanel()
    {
        super( new BorderLayout() );
        initLayout();
    }

    /**
     * Set an optional hint. If it is set and the text field is empty, a placeholder text is drawn. Can be null.
     * @param hint the hint text or null.
     */
    public void setHint( String hint )
    {
        this.hint = hint;
    }

    private void initLayout()
    {
        setOpaque( false );
        add( textPanel, BorderLayout.CENTER );
        iconLabel = new JLabel( GUIUtils.getImageIcon( "lupe.png" ) ); //$NON-NLS-1$
        iconLabel.setBorder( null );
        iconLabel.setOpaque( false );

        statusField = new JTextField();
        statusField.setBorder( null );
        // The status field is display only; it shows progress and match counts beside the search
        // text.
        statusField.setEditable( false );
        statusField.setBackground( Color.white );
        // Keeps the status readable in black when the panel is disabled.
        statusField.setDisabledTextColor( Color.black );

        // The column count only sets the preferred width. In the CENTER of textPanel the field
        // gets whatever width the icon and the status leave.
        searchField = new JTextField( 500 )
        {

            @Override
            protected void paintComponent( Graphics g )
            {
                super.paintComponent( g );
                // The placeholder is drawn only when a non-empty hint is set and nothing has been
                // typed. The drawn text is the hint itself.
                if( (hint != null) && !hint.isEmpty() && getText().isEmpty() )
                {
                    // Uses the field's own baseline and left inset so the placeholder sits where
                    // typed text would start.
                    int h = getBaseline( getWidth(), getHeight() );
                    g.setFont( getFont() );
                    g.setColor( isEditable() && isEnabled() ? Color.GRAY : Color.LIGHT_GRAY );
                    g.drawString( hint, getInsets().left, h );
                }
            }

        };

        searchField.setBorder( null );
        // The borderless field and the panel share one background, so icon, field and status look
        // like a single input.
        textPanel.setBackground( searchField.getBackground() );
        textPanel.add( iconLabel, BorderLayout.WEST );
        textPanel.add( statusField, BorderLayout.EAST );
        textPanel.add( searchField, BorderLayout.CENTER );
        TextContextMenu.install( searchField );
    }

    /**
     * @param l Add an action listener that will be called when the user presses ENTER.
     */
    public void addSearchListener( ActionListener l )
    {
        searchField.addActionListener( l );
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return searchField.getText();
    }

    /**
     * @return the document model
     */
    public Document getDocument()
    {
        return searchField.getDocument();
    }

    /**
     * @see {@link JTextField#selectAll()}
     */
    public void selectAll()
    {
        searchField.selectAll();
    }

    /**
     * Forward focus request to the internal text field
     */
    @Override
    public void requestFocus()
    {
        // The inner field is asked last so that it ends up owning the keyboard focus.
        super.requestFocus();
        searchField.requestFocus();
    }

    /**
     * Propagate the new font to all subcomponents
     */
    @Override
    public void setFont( Font font )
    {
        super.setFont( font );
        // The JPanel constructor already calls setFont during look-and-feel setup, before the
        // fields are assigned, hence the null check.
        if( searchField != null )
        {
            searchField.setFont( font );
            statusField.setFont( font );
        }
    }

    /**
     * @param status the status to set
     */
    public void setStatus( String status )
    {
        statusField.setText( status );
        // The status text width changes, so the layout is redone to resize the EAST component.
        invalidate();
        validate();
    }

    /**
     * @param background the new background
     */
    public void setStatusBackground( Color background )
    {
        statusField.setBackground( background );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        searchField.setEnabled( enabled );
        statusField.setEnabled( enabled );
    }

    /**
     * Sets the current string value of this panel.
     * 
     * @param msg the new string
     */
    public void setText( String msg )
    {
        searchField.setText( msg );
    }
}
