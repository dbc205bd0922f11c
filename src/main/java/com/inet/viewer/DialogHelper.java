package com.inet.viewer;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class DialogHelper {

	// wraps the content into a popup dialog with an empty border of 5 pixels and adds it to the container
	static void addBorderedDialog( ContainerPanel p, DialogContent panel ) {
		PopupDialog popupDialog = new PopupDialog();
		// The content must be both a Component and a JComponent, or these casts throw
		// ClassCastException.
		popupDialog.getContentPane().add( (Component)panel );
		((JComponent)panel).setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		p.add( popupDialog );		
	}
	
}
