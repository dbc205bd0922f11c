package com.inet.report.config.ui;

import com.inet.report.config.model.PropertySet;
import com.inet.report.editor.widgets.ValueRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

/** 
 * View for a category with possible changeable Cofigurations.
 * <p>
 * The logic will be handled by the Interface {@link CategoryPresenter}
 * </p>
 */
public interface CategoryView
{
   /** Handles business logic from the Views to the model.
    */
   public interface CategoryPresenter
   {
      /** 
       * @param currentSelection The Configuration to present in {@link CategoryView}.
       */
      public void setConfigItem( ValueRenderer currentSelection );

      /**
       * Save all changes.
       * @param close true if the view is closed after saving
       * @return if Changes was successful. a value greater as 0 indicates success.
       */
      public int saveChanges(boolean close);

      /** Inform Presenter to close.
       */
      public void close();

      /** Informs the presenter that the user want to open the the category view.
       */
      public void show();

      /**
       * Clears the changes.
       */
      public void clearChanges();

      /**
       * @param sectionToShow category to show
       * @param anchor component used for recalculating the location of the {@link CategoryView}.
       */
      public void setCategory( PropertySet sectionToShow, JComponent anchor );

      /**
       * Informs a <i> possible </i> category change.
       */
      public void refresh();

      /** Indicates that the category under consideration has changes.
       * @return true if changes are available.
       */
      public boolean hasChanges();
      
      /** Informs the modification state of the configuration.
       * 
       * @param modified true if the configuration is modified, else false.
       */
      public void setModified( boolean modified );
   }

   /**
    * Hide view.
    */
   public void hide();

   /**
    * Show View.
    */
   public void show();

   /** @return the {@link Component}.
    */
   public Component getComponent();

   /**
    * Refreshes the view.
    */
   public void refresh();

   /**
    * Show the Error message.
    * 
    * @param errors with the error message.
    */
   public void showErrors( List<String> errors );

   /**
    * Mark the view as dirty if <code>flag</code> is true
    * 
    * @param flag true if the view has unsaved changes
    */
   public void setDirty( boolean flag );
}
