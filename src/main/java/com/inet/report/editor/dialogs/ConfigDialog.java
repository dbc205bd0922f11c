/*
 * Edits one configuration category in a dialog. The constructor loads the category for the
 * configuration's scope and name, filtered by the visibility mode, and builds the view, which then
 * calls back into this presenter. saveChanges collects every property with an option, including
 * nested ones, and writes them through ConfigLoader. On errors it shows them; on success it clears
 * the modified flag and can hide the dialog. The modified flag is the single dirty state, and
 * setModified mirrors it to the view.
 */
package com.inet.report.editor.dialogs;

import com.inet.config.Configuration;
import com.inet.report.config.ConfigLoader;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.config.ui.CategoryDialog;
import com.inet.report.config.ui.CategoryDialogContentPanel;
import com.inet.report.config.ui.CategoryView;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;
import com.inet.report.editor.widgets.ValueRenderer;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Presenter of the dialog that edits one category of a configuration: loads the category with its values, shows it
 * in a {@link CategoryDialog} and saves the edited properties back to the configuration.
 */
public class ConfigDialog implements CategoryPresenter {

    private final Configuration config;

    private final Window owner;

    /**
     * The same visibility mode is used to load the category and to save its properties, so saving
     * covers the set that was shown.
     */
    private final int mode;

    private final Category category;

    private final CategoryView view;

    private boolean modified;

    /**
     * @param config the configuration to edit
     * @param categoryKey the key of the category to show
     * @param owner the owner window of the dialog
     * @param mode the {@link com.inet.report.config.d.b.property.Property#getVisibility() visibility} to filter for
     */
    public ConfigDialog( Configuration config, String categoryKey, Window owner, int mode ) {
        this.config = config;
        this.owner = owner;
        this.mode = mode;
        category = ConfigLoader.loadCategory( config.getScope(), config.getName(), categoryKey, Locale.getDefault(), mode );
        // Built after the category is loaded because it takes the category's description, icon,
        // label and read-only state.
        view = new CategoryDialog( owner, new CategoryDialogContentPanel( category, this ), this, category.getDescription(),
                                   category.getIcon(), category.getLabel(), categoryKey, category.isReadonly() );
    }

    /** {@inheritDoc} */
    @Override
    public void setConfigItem( ValueRenderer currentSelection ) {
        // the editors register themselves; their values are read from the category's properties on save
    }

    /** {@inheritDoc} */
    @Override
    public int saveChanges( boolean close ) {
        List<Property<?>> properties = new ArrayList<>();
        NullSafeStrings.visitAll( category.getProperties(), property -> {
            // Properties without an option carry no setting, so they are left out of the save.
            if( property.getOption() != null ) { // the settings, also those in groups; no labels
                properties.add( property );
            }
        } );
        // The returned list holds error messages; an empty list means every property was stored.
        List<String> errors = ConfigLoader.saveProperties( config.getScope(), config.getName(), properties, mode );
        if( !errors.isEmpty() ) {
            view.showErrors( errors );
            // On errors the modified flag and the dialog stay as they are, so the user can correct
            // the values; 0 reports failure, 1 success.
            return 0;
        }
        setModified( false );
        if( close ) {
            view.hide();
        }
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Clears the field directly rather than through setModified, so the view's dirty state is
        // not updated and nothing is saved.
        modified = false;
    }

    /** {@inheritDoc} */
    @Override
    public void show() {
        view.show();
    }

    /** {@inheritDoc} */
    @Override
    public void clearChanges() {
        setModified( false );
    }

    /** {@inheritDoc} */
    @Override
    public void setCategory( PropertySet sectionToShow, JComponent anchor ) {
        // Opens a separate dialog for one sub-section, anchored at the given component and passed
        // the category's key and read-only state. It shares this presenter, so its edits affect
        // the same modified flag and are written by the same saveChanges.
        new CategoryDialog( owner, new CategoryDialogContentPanel( sectionToShow, this ), this, null, null, null,
                            category.getKey(), category.isReadonly(), anchor ).show();
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        view.refresh();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChanges() {
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public void setModified( boolean modified ) {
        // The field is updated first, so hasChanges is right even while the view does not exist
        // yet.
        this.modified = modified;
        if( view != null ) { // the editors report their state while the view is built
            view.setDirty( modified );
        }
    }
}
