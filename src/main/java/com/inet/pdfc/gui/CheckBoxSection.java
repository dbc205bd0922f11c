package com.inet.pdfc.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * An item section that uses a {@link JCheckBox} in the section header as control to show or hide the section content.
 */
public class CheckBoxSection extends CollapsiblePanel {

	/**
	 * Null until createHeader runs; only setTitle guards against that, and every other method
	 * expects it to exist.
	 */
	private JCheckBox checkBox;

	/**
	 * Construct a new {@link CheckBoxSection}.
	 *
	 * @param title
	 *            the section title
	 */
	public CheckBoxSection( String title ) {
		super( title );
	}

	/**
	 * Set the tooltip text. The text is redirected to the check box.
	 * 
	 * @param text
	 *            the text
	 */
	@Override
	public void setToolTipText( String text ) {
		// The tooltip goes only to the check box; the panel keeps none.
		checkBox.setToolTipText( text );
	}

	/**
	 * Set the section title text. The text is also set on the check box.
	 * 
	 * @param title
	 *            the title
	 */
	@Override
	public void setTitle( String title ) {
		super.setTitle( title );
		// Without the check box only the superclass keeps the title; createHeader reads it back
		// through getTitle.
		if( checkBox != null ) {
			// A null title shows as empty check box text.
			String t = title != null ? title : "";

			checkBox.setText( t );
			checkBox.repaint();
		}
	}

	/**
	 * Create the header {@link JPanel}.
	 * 
	 * @return the header panel
	 */
	@Override
	protected JPanel createHeader() {
		// Starts selected, so a new section is expanded.
		checkBox = new JCheckBox( getTitle(), true );
		checkBox.setFont( checkBox.getFont().deriveFont( Font.BOLD, 13.0f ) );
		checkBox.setIconTextGap( 5 );
		checkBox.setBorderPainted( false );
		checkBox.setFocusPainted( false );

		JPanel p = new JPanel( new BorderLayout( 5, 5 ) );
		p.setOpaque( false );
		p.add( checkBox, BorderLayout.CENTER );
		return p;
	}

	/**
	 * Init listeners.
	 */
	@Override
	protected void initListeners() {
		checkBox.addItemListener( new ItemListener() {

			@Override
			public void itemStateChanged( ItemEvent e ) {
				// setExpanded and setSelected change the selection programmatically, which also
				// fires this listener and animates the content.
				animateContent( e.getStateChange() == ItemEvent.SELECTED );
			}
		} );
	}

	/**
	 * @return true if the section is expanded
	 */
	@Override
	public boolean isExpanded() {
		// The expanded state is held only by the check box selection, not by the panel.
		return checkBox.isSelected();
	}

	/**
	 * Enable or disable this section
	 *
	 * @param enabled
	 *            if true, enable the content, if false disable the content
	 */
	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		checkBox.setEnabled( enabled );
	}

	/**
	 * @return true if control is enabled
	 */
	@Override
	public boolean isEnabled() {
		// Reports the check box state, not the panel's own enabled flag.
		return checkBox.isEnabled();
	}

	/**
	 * Set if this section is expanded.
	 * 
	 * @param expanded
	 *            if true, section will be expanded
	 */
	@Override
	public void setExpanded( boolean expanded ) {
		checkBox.setSelected( expanded );
	}

	/**
	 * @param selected
	 *            true if nested {@link JCheckBox} is selected
	 */
	public void setSelected( boolean selected ) {
		checkBox.setSelected( selected );
	}

}
