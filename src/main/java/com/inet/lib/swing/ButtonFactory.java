/*
 * Builds buttons and toolbars with a flat look: borders stay hidden until the mouse is over an
 * enabled button, handled by the shared hoverListener toggling setBorderPainted. Most creators go
 * through styleSizedButton (tooltip, margin, hidden action text, fixed size, hover) or
 * styleFlatButton (margin and hover only). Toggle buttons override setSelected so a selected
 * button shows its border, and hoverListener leaves a selected toggle's border painted when the
 * mouse leaves. pairButtons styles two buttons so that hovering the secondary one also lights the
 * main one.
 */
package com.inet.lib.swing;

import com.inet.lib.layout2.SwingHelper;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ButtonFactory {
	
	/**
	 * A single listener instance is attached to every styled button; it keeps no state and acts
	 * only on the event's source.
	 */
	private static MouseAdapter hoverListener = new MouseAdapter()
	{
	    @Override
		public void mouseEntered(MouseEvent e)
	    {
	        AbstractButton but = (AbstractButton)e.getSource();
	        
	        if( but.isEnabled() ) {
	            but.setBorderPainted( true );
	        }
	    }
	    @Override
		public void mouseExited(MouseEvent e)
	    {
	        AbstractButton but = (AbstractButton)e.getSource();
	        
	        // A selected toggle keeps its border on exit, matching the setSelected overrides that
	        // paint the border while selected.
	        if( but instanceof JToggleButton ) {
	            if( ((JToggleButton)but).getModel().isSelected() ){
	                return;
	            }
	        }
	        but.setBorderPainted( false );
	    }
	};
	
	/**
	 * Create a non-floatable rollover JToolBar. Actions added to it become toggle buttons.
	 * @param align the orientation (HORIZONTAL or VERTICAL)
	 * @return the ToolBar
	 */
	public static JToolBar createToolBar(int align){
		// Actions added through add(Action) become styled toggle buttons. Callers receive null
		// rather than a button, so the created toggle cannot be reached from the return value.
		JToolBar toolbar = new JToolBar( align ){
		    @Override
            public JButton add( Action a )
		    {
		        // The added component is a toggle button, which is not a JButton.
		        super.add( ButtonFactory.createActionToggleButton( a, null ) );
		        return null;
		    }
		};
        toolbar.setFloatable( false );
        toolbar.setRollover( true );
        return toolbar;
	}
	/**
	 * Create a plain button with an icon.
	 * @param icon the icon for the button.
	 * @return the button.
	 */
	public static JButton createIconButton( Icon icon ){
	    return new JButton( icon );
	}
	/**
	 * Create a plain icon button with a tooltip.
	 * @param icon the icon for the button.
	 * @param tip the tip for the button.
	 * @return the button.
	 */
	public static JButton createIconButtonWithTooltip( Icon icon, String tip ){
	    JButton button = createIconButton( icon );
	    button.setToolTipText( tip );
	    return button;
	}
	/**
	 * Create a plain button with a text label.
	 * @param label the label for the button.
	 * @return the button.
	 */    
    public static JButton createTextButton( String label ){
        return new JButton( label );
    }

    /**
     * Create a plain button for an action.
     * @param a the action to use.
     * @return the button.
     */
	public static JButton createActionButton( Action a ){
	    return new JButton( a );
	}
	/**
	 * Goes through styleButton: 26×26 with 2-pixel margins and the action text hidden, so only the
	 * icon shows.
	 */
	public static JButton createActionButtonWithTooltip( Action a, String tip ){
	    JButton but = new JButton( a );
        return styleButton( but, tip );
	}
	/**
	 * Unlike the sized variants, the flat style fixes no size and keeps the action text visible.
	 */
	public static JButton createFlatActionButton( Action a, String tip ){
	    JButton but = new JButton( a );
        return styleFlatButton( but, tip );
	}
	/**
	 * Also uses the flat style, so the text label stays visible and the button keeps its natural
	 * size.
	 */
	public static JButton createTextButtonWithTooltip( String act, String tip ){
	    JButton but = new JButton( act );
        return styleFlatButton( but, tip );
	}
    public static JButton createIconButtonTooltip( Icon icon, String tip ){
        JButton button = new JButton( icon );
        return styleButton(button, tip);
    }
	public static JButton createSizedActionButton( Action a, String tip, Insets insets, int width, int height ){
	    JButton but = new JButton( a );
        return styleSizedButton( but, tip, insets, width, height );
	}
	
    private static <T extends AbstractButton> T styleButton(T but, String tip) {
        return styleSizedButton( but, tip, new Insets( 2, 2, 2, 2), 26, 26 );
    }

    private static <T extends AbstractButton> T styleSizedButton(T but, String tip, Insets insets, int width, int height) {
        // A null or empty tip leaves any existing tooltip unchanged, such as one a JButton takes
        // from its Action's short description.
        if(tip != null && !tip.isEmpty()){
            but.setToolTipText( tip );
        }
        // Null insets keep the look-and-feel's default margin; pairButtons passes asymmetric
        // insets here.
        if( insets != null ) {
            but.setMargin( insets );
        }
        but.setHideActionText( true );
        SwingHelper.setFixedSize( but, width, height );
        but.setOpaque( false );
        // The border starts hidden and appears only through hoverListener or a selected toggle.
        but.setBorderPainted( false );
        but.addMouseListener( hoverListener );
        return but;
    }

    private static <T extends AbstractButton> T styleFlatButton(T but, String tip) {
        if(tip != null && !tip.isEmpty()){
            but.setToolTipText( tip );
        }
        but.setMargin( new Insets( 2, 2, 2, 2) );
        but.setOpaque( false );
        but.setBorderPainted( false );
        but.addMouseListener( hoverListener );
        return but;
    }
    
    /**
     * Same styling as styleButton, but 16×16 instead of 26×26.
     */
    public static JButton createSmallActionButton( Action a, String tip ){
        JButton but = new JButton( a );
        return styleSizedButton( but, tip, new Insets( 2, 2, 2, 2), 16, 16 );
    }
    
    public static JToggleButton createActionToggleButton( Action a, String tip ){
        // Selecting the button programmatically also paints its border, so the selection stays
        // visible without hovering.
        return styleButton(new JToggleButton( a ){
            @Override
            public void setSelected( boolean b )
            {
                super.setSelected( b );
                setBorderPainted( b );
            }}, tip );
    }

    public static JToggleButton createIconToggleButton( Icon icon, String tip ){
        // Unlike the other toggle creators, this one fixes no size or margin and sets the tooltip
        // even when the tip is null.
        JToggleButton but = new JToggleButton( icon ){
            @Override
            public void setSelected( boolean b )
            {
                if( b ){
                    // focus the button when it was already selected, otherwise its focus cycle root
                    if( getClientProperty( "selected" ) != null && (boolean) getClientProperty( "selected" ) ) {
                        requestFocus();
                    } else {
                        java.awt.Container root = getFocusCycleRootAncestor();
                        if( root != null ) {
                            root.requestFocus();
                        }
                    }
                    putClientProperty( "selected", true );
                } else {
                    putClientProperty( "selected", false );
                }
                super.setSelected( b );
                setBorderPainted( b );
            }};

        but.setOpaque( false );
        but.setBorderPainted( false );
        but.addMouseListener( hoverListener );

        but.setToolTipText( tip );
        
        return but;
    }

    public static void pairButtons(final JButton main, final JButton extra) {
        // Both buttons are styled to meet flush: the main one has no right margin and the extra
        // one no left margin. The main button keeps the shared hoverListener from
        // styleSizedButton. The extra button has no fixed size and gets its own listener instead.
        styleSizedButton( main, null, new Insets( 2, 2, 2, 0 ), 26, 26 );
        extra.setHideActionText( true );
        extra.setMargin( new Insets( 2, 0, 2, 2 ) );
        extra.setOpaque( false );
        extra.setBorderPainted( false );
        extra.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent e )
            {
                AbstractButton but = (AbstractButton)e.getSource();
                
                if( but.isEnabled() ) {
                    but.setBorderPainted( true );
                }
                if( main.isEnabled() ) {
                    main.setBorderPainted( true );
                    // Setting rollover on the main button's model makes it draw its hover state
                    // even though the mouse is over the extra button.
                    main.getModel().setRollover( true );
                }
            }
    
            @Override
            public void mouseExited( MouseEvent e )
            {
                // On exit both borders and the main rollover are cleared regardless of enabled
                // state.
                AbstractButton but = (AbstractButton)e.getSource();
                but.setBorderPainted( false );
                main.setBorderPainted( false );
                main.getModel().setRollover( false );
            }
        });
    }
}
