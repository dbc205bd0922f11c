package com.inet.report.editor.widgets;

import com.inet.lib.layout.WrapFlowLayout;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.Section;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel showing the navigation options per section.
 *
 */
public class CategoryPanel extends JPanel {

    /**
     * standard serial version
     */
    private static final long serialVersionUID = 1L;

    /**
     * the represented section
     */
    private final Section model;

    /**
     * current buttons panel
     */
    private JPanel buttonPanel;

    /**
     * callback
     */
    private final ActionListener categoryListener;

    /**
     * @param model the section to show
     * @param categoryListener the navigation callback
     * @param borderWidth the border width
     * @param owner the owner window
     */
    public CategoryPanel( Section model, final ActionListener categoryListener, int borderWidth, Window owner )
    {
        this.model = model;
        this.categoryListener = categoryListener;

        setLayout( new BorderLayout() );

        JLabel label = new JLabel( model.getLabel() );
        Font bold = label.getFont().deriveFont( Font.BOLD );
        label.setFont( bold );
        // A 10 px left inset applies to the heading only.
        label.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
        add( label, BorderLayout.NORTH );

        // WrapFlowLayout wraps the buttons into rows with 10 px gaps.
        buttonPanel = new JPanel( new WrapFlowLayout( FlowLayout.LEFT, 10, 10 ) );
        buttonPanel.setOpaque( false );
        add( buttonPanel, BorderLayout.CENTER );
    }

    /**
     * Add the available subsections.
     */
    public void populateCategories()
    {
        // add a separate button to this panel
        for( Category c : model.getCategories() )
        {
            JButton b = new CategoryButton( c );
            b.addActionListener( categoryListener );
            buttonPanel.add( b );
            // All buttons share one listener; this client property carries the category each
            // button stands for.
            b.putClientProperty( "CATEGORY_KEY", c );
            b.setBackground( this.getBackground() );
        }
        // Children are added after the panel may already be shown, so the layout has to be redone.
        revalidate();
    }
}
