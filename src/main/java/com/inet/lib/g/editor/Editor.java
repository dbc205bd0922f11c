package com.inet.lib.g.editor;

import com.inet.lib.g.events.ChangeListenerSource;

import javax.swing.Icon;

/**
 * An editor component which can commit its changes and describe itself.
 */
@SuppressWarnings("UnusedDeclaration")
public interface Editor extends ChangeListenerSource
{

    /**
     * Commit the changes in editor.
     */
    public abstract void commit();

    /**
     * @return help id.
     */
    String getHelpId();

    /**
     * @return description of the component.
     */
    public abstract String getDescription();

    /**
     * @return name of the component.
     */
    public abstract String getEditorName();

    /**
     * @return icon to present the component.
     */
    public abstract Icon getLargeIcon();

    /**
     * @return icon to render the name of the component.
     */
    public abstract Icon getSmallIcon();

}
