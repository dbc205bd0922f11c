/*
 * Hosts a CompositeEditor in the content area of an ok/cancel/help dialog and keeps the dialog's
 * controls in step with it. Every constructor calls init and then attachEditor, which sets the
 * initial ok and help states and registers one EditorListener for both state changes and editor
 * switches. A state change enables ok only when the event's value is null, and switching editors
 * refreshes the header from the editor now shown.
 */
package com.inet.lib.g.editor;

import com.inet.lib.dialog.OkCancelHelpDialog;
import com.inet.lib.state.StateChangeEvent;
import com.inet.lib.state.StateChangeListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * A dialog with ok, cancel and help buttons which hosts a composite editor.
 */
@SuppressWarnings("UnusedDeclaration")
public class EditorDialog
    extends OkCancelHelpDialog
{

    /**
     * One instance serves as both the state-change listener and the editor-switch listener.
     */
    private EditorListener changeListener;

    private CompositeEditor editor;

    public EditorDialog( String title, Frame parent, CompositeEditor editor )
    {
        super( title, parent, null );
        // init must run before attachEditor, otherwise a null listener would be registered.
        init();
        attachEditor( editor );
    }

    public EditorDialog( String title, Frame parent, Icon icon, CompositeEditor editor )
    {
        super( title, parent, icon );
        init();
        attachEditor( editor );
    }

    public EditorDialog( String title, Frame parent, String description, Icon icon, CompositeEditor editor )
    {
        super( title, parent, description, icon );
        init();
        attachEditor( editor );
    }

    public EditorDialog( String title, Dialog dialog, CompositeEditor editor )
    {
        super( title, dialog, null );
        init();
        attachEditor( editor );
    }

    public EditorDialog( String title, Dialog dialog, Icon icon, CompositeEditor editor )
    {
        super( title, dialog, icon );
        init();
        attachEditor( editor );
    }

    public EditorDialog( String title, Dialog dialog, String description, Icon icon, CompositeEditor editor )
    {
        super( title, dialog, description, icon );
        init();
        attachEditor( editor );
    }

    private void init()
    {
        changeListener = new EditorListener();
    }

    private void attachEditor( CompositeEditor editor )
    {
        this.editor = editor;
        getContentPanel().add( this.editor.getComponent(), BorderLayout.CENTER );
        // The ok button's first state comes from the validity of all editors at attach time; later
        // state events update it.
        setOkEnabled( editor.isContentValid() );
        // Help is enabled from the help id of the editor shown at attach time.
        setHelpEnabled( editor.getHelpId() != null );
        this.editor.addChangeListener( changeListener );
        // This listener is registered only for editor switches, not for other property changes of
        // the composite.
        this.editor.addPropertyChangeListener( CompositeEditor.EDITOR_CHANGE_PROPERTY, changeListener );
    }

    private class EditorListener
        implements StateChangeListener, PropertyChangeListener
    {

        @Override
        public void stateChanged( StateChangeEvent event )
        {
            // A null value marks a valid state; any non-null value disables ok.
            setOkEnabled( event.getValue() == null );
        }

        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            // The composite updates its index before firing, so these getters already describe the
            // newly shown editor.
            setHeader( editor.getLargeIcon(), editor.getEditorName(), editor.getDescription() );
        }
    }

}
