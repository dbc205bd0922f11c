/*
 * Shows a text editor for a deletable property, with a remove button beside it. The button marks
 * the DeletableItem as deleted and refreshes the editor context. On the rebuild, buildComponent
 * returns null, so the row disappears.
 */
package com.inet.report.editor.widgets;

import com.inet.lib.swing.ButtonFactory;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.DeletableItem;
import com.inet.report.editor.images.Icons;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Concrete instance of a property editor.
 *
 */
public class RemoveButtonEditor extends TextEditor {

    /**
     * @param property the property to edit
     * @param presenter the current category view context
     */
    public RemoveButtonEditor( Property<String> property, CategoryPresenter presenter )
    {
        super( property, presenter );
    }

    /**
     * @see com.inet.report.editor.widgets.FieldEditor#buildComponent()
     */
    @Override
    public JComponent buildComponent()
    {
        Property property = getModel();
        // A null result means no component is shown. This happens for a property already marked
        // deleted and also for any property that is not a DeletableItem.
        if (property instanceof DeletableItem && !((DeletableItem)property).isDeleted()) {
            return super.buildComponent();
        } else {
            return null;
        }
    }

    @Override
    public Component createExtraComponent()
    {
        return ButtonFactory.createActionButton( createRemoveAction() );
    }

    /**
     * @return the action that marks the property as deleted
     */
    private Action createRemoveAction()
    {
        return new AbstractAction( "", Icons.getIcon("button_remove_16.png" ) )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                Property property = getModel();
                if (property instanceof DeletableItem) {
                    ((DeletableItem)property).setDeleted(true);
                }
                // The refresh is what removes the row, because the rebuilt view calls
                // buildComponent again. It runs even when the model is not deletable.
                getEditorContext().refresh();
            }
        };
    }

}
