package com.inet.report.config.ui;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.lib.layout2.SwingHelper;
import com.inet.lib.swing.UiUtils;
import com.inet.report.validation.HelpManager;
import com.inet.report.validation.UiHelper;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * A Simple View for a category with possible changeable Configuration.
 */
public class CategoryDialog implements CategoryView {

   /** Handles business logic.
    */
   private CategoryPresenter presenter;

   /** The view content.
    */
   private JDialog dialog;

   /** Eventlistener for closing Events.
    */
   private WindowAdapter windowListener;

   /** The category view to embedd inside the Dialog.
    */
   private final CategoryDialogContentPanel categoryPanel;

   /**
    * The anchor component to place the dialog at. If null then the dialog will be
    * centered on its owner.
    */
   private JComponent anchorComponent = null;

   /**
    * The cancel action with the code to execute.
    */
   private AbstractAction cancelAction = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed( ActionEvent e ) {
         // With unsaved changes, the dialog is disposed only if the user confirms with YES; NO
         // leaves it open. Without changes it is disposed at once. Disposing fires windowClosed,
         // which calls presenter.close().
         if( presenter.hasChanges() ) {
            if( JOptionPane.showConfirmDialog( dialog, LicenseMessages.getInstance().getMsg( "message.confirm.cancel" ),
                  LicenseMessages.getInstance().getMsg( "message.confirm.cancel.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
               dialog.dispose();
            }
         } else {
            dialog.dispose();
         }
      }

   };

   /** The visible screen bound.
    */
   private Rectangle screenBounds = null;

   /** Shows message if an action ist taken.
    */
   private FadingLabel messageLabel = new FadingLabel();

   /** Help topic.
    */
   private final String helpTopic;

   /** Apply button.
    */
   private JButton applyButton;

   /** Ok Button.
    */
   private JButton okButton;
   
   /** readonly property.
    */
   private boolean readOnly;

   /** Creates a new instance.
    * 
    * @param owner the owner window where the created Dialog will be  launched if the presenter calls show();
    * @param cv   the contentPanel for the dialog. Should be a category dialog based layout.
    * @param presenter the presenter handling the logic
    * @param description the description shown in the header
    * @param iconName the name of the header icon
    * @param title the dialog title
    * @param helpTopic topic to show
    * @param readOnly if true the apply and ok button will be disable
    */
   public CategoryDialog( Window owner, CategoryDialogContentPanel cv, CategoryPresenter presenter, String description, String iconName, String title, String helpTopic, boolean readOnly ) {
      // No anchor: the header with the description is built, and the given title is kept.
      this( owner, cv, presenter, description, iconName, title, helpTopic, readOnly, null, false );
   }
   
   /** Creates a new instance.
    * 
    * @param owner the owner window where the created Dialog will be  launched if the presenter calls show();
    * @param cv   the contentPanel for the dialog. Should be a category dialog based layout.
    * @param presenter the presenter handling the logic
    * @param description the description shown in the header
    * @param iconName the name of the header icon
    * @param title the dialog title
    * @param helpTopic topic to show
    * @param readOnly if true the apply and ok button will be disable
    * @param anchor component the anchor component to place the dialog at. The dialog takes the anchor's label as title.
    */
   public CategoryDialog( Window owner, CategoryDialogContentPanel cv, CategoryPresenter presenter, String description, String iconName, String title, String helpTopic, boolean readOnly, JComponent anchor) {
      // With an anchor, no header is added, and the anchor's "label" client property becomes the
      // title.
      this( owner, cv, presenter, description, iconName, title, helpTopic, readOnly, anchor, true);
   }
   
   /** 
    * Creates a new instance.
    * 
    * @param owner the owner window where the created Dialog will be  launched if the presenter calls show();
    * @param cv   the contentPanel for the dialog. Should be a category dialog based layout.
    * @param presenter the presenter handling the logic
    * @param description the description shown in the header
    * @param iconName the name of the header icon
    * @param title the dialog title
    * @param helpTopic topic to show
    * @param readOnly if true the apply and ok button will be disable
    * @param anchor component the anchor component to place the dialog at. The dialog takes the anchor's label as title.
    * @param showTitle if true, no header is added to the content panel
    */
   private CategoryDialog( Window owner, CategoryDialogContentPanel cv, CategoryPresenter presenter, String description, String iconName, String title, String helpTopic, boolean readOnly, JComponent anchor, boolean showTitle) {
      categoryPanel = cv;
      this.presenter = presenter;
      this.helpTopic = helpTopic;
      this.anchorComponent = anchor;
      this.readOnly = readOnly;
      
      JPanel pnlWrapper = new JPanel();
      pnlWrapper.setName("CategoryViewImpl_pnlWrapper");
      pnlWrapper.setLayout(new BorderLayout());
      // The button panel fills the wrapper, and the wrapper sits at the bottom of the category
      // panel.
      pnlWrapper.add(createButtonPanel(readOnly), BorderLayout.CENTER);

      if (!showTitle) {
         String viewDescription = description;
         Category currentCat = categoryPanel.getCategory();
         // The license hint is added only for a non-null category that is not visible but contains
         // input. A null description becomes just the hint. "Text" becomes "Text<br><font
         // ...>hint</font>".
         if (currentCat != null && !currentCat.isVisible() && currentCat.containsInput()) {
            if (viewDescription == null) {
               viewDescription = "";
            } else {
               viewDescription += "<br>";
            }
            viewDescription += "<font color=\"#AA0000\">" + LicenseMessages.getInstance().getMsg("categoryPlusLicenseRequired") + "</font>";
         }
         // The header's title text is blank; only the description and icon carry content.
         categoryPanel.add(UiUtils.createDialog("  ", viewDescription, UiHelper.loadIcon(iconName)), BorderLayout.NORTH);
      }
      categoryPanel.add(pnlWrapper, BorderLayout.SOUTH);
      if (readOnly) {
         // This title is used only without an anchor. With an anchor, the anchor's label replaces
         // it, suffix included.
         title += "  (" + LicenseMessages.getInstance().getMsg("config.category.header.readonly") + ")";
      }
      // DOCUMENT_MODAL blocks the owner's document tree but not unrelated top-level windows.
      dialog = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);

      // Closing is left to windowClosing, so unsaved changes can be confirmed before the dialog
      // goes away.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.setName("CategoryViewImpl_jDialog");

      if (anchorComponent != null) {
         // An anchor must have a "label" client property, or this throws a NullPointerException.
         dialog.setTitle(anchorComponent.getClientProperty("label").toString());
      }

      dialog.getContentPane().add(categoryPanel);

      // okButton exists only after createButtonPanel() has run above. In read-only mode it is
      // disabled, so Enter does nothing.
      dialog.getRootPane().setDefaultButton(okButton);

      // Packing here fixes the dialog size that show() uses to place it next to the anchor.
      dialog.pack();

      // WHEN_IN_FOCUSED_WINDOW makes Escape and F1 work whichever child has focus. Escape takes
      // the same confirming path as the window's close button.
      categoryPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
      categoryPanel.getActionMap().put("escape", cancelAction);
      categoryPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
      categoryPanel.getActionMap().put("help", new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            HelpManager.showHelp(helpTopic, false, dialog);
         }
      });

      windowListener = new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent evt) {

            if( presenter.hasChanges() ) {
               if( JOptionPane.showConfirmDialog( dialog, LicenseMessages.getInstance().getMsg( "message.confirm.cancel" ),
                     LicenseMessages.getInstance().getMsg( "message.confirm.cancel.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                  dialog.dispose();
               }
            } else {
               dialog.dispose();
            }
         }

         @Override
         public void windowClosed(WindowEvent e) {
            // Runs only after dispose(); hide() alone does not fire windowClosed.
            CategoryDialog.this.presenter.close();
         }
      };

      dialog.addWindowListener(windowListener);

   }

   /** {@inheritDoc}
    */
   @Override
   public void hide() {
      dialog.setVisible(false);
   }

   /** {@inheritDoc}
    */
   @Override
   public void show() {
      if (anchorComponent != null) {
         
         // calculate the location of the dialog.
         Rectangle paneSize = anchorComponent.getBounds();
         // The anchor must be showing on screen, or getLocationOnScreen() throws.
         Point paneLocation = anchorComponent.getLocationOnScreen();
         Rectangle dialogSize = dialog.getBounds();
         
         // The union of all screens is computed on the first show() and cached afterwards.
         if( screenBounds == null ) {
            int xMin = Integer.MAX_VALUE;
            int yMin = Integer.MAX_VALUE;
            int xMax = Integer.MIN_VALUE;
            int yMax = Integer.MIN_VALUE;
            for( GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() ) {
               Rectangle bounds = device.getDefaultConfiguration().getBounds();
               xMin = Math.min( xMin, bounds.x );
               yMin = Math.min( yMin, bounds.y );
               xMax = Math.max( xMax, bounds.x + bounds.width );
               yMax = Math.max( yMax, bounds.y + bounds.height );
               
            }
            // Width and height hold the far right and bottom edges, not sizes. Two 1920x1080
            // screens side by side give (0, 0, 3840, 1080), so the checks below compare absolute
            // coordinates.
            screenBounds = new Rectangle( xMin, yMin, xMax, yMax );
         }

         // These are the dialog's right and bottom edges if it were placed below the anchor,
         // left-aligned with it.
         int rightLocationX = paneLocation.x + dialogSize.width;
         int downLocationY = paneLocation.y + paneSize.height + dialogSize.height;

         boolean fitHorizontal = rightLocationX < screenBounds.width;
         boolean fitVertical = downLocationY < screenBounds.height;

         // Placement order: below and left-aligned; above if it does not fit below; right-aligned
         // to the anchor if it does not fit to the right. Example: an anchor at y 900, 20 high,
         // with a 300 high dialog and bottom edge 1080 gives 1220, so the dialog goes above at y
         // 600.
         if (fitHorizontal && fitVertical) {
            dialog.setLocation(new Point(paneLocation.x, paneLocation.y + paneSize.height));
         } else if (fitHorizontal && !fitVertical) {
            dialog.setLocation(new Point(paneLocation.x, paneLocation.y - dialogSize.height));
         } else if (!fitHorizontal && fitVertical) {
            dialog.setLocation(new Point(paneLocation.x + paneSize.width - dialogSize.width, paneLocation.y + paneSize.height));
         } else {
            dialog.setLocation(new Point(paneLocation.x + paneSize.width - dialogSize.width, paneLocation.y - dialogSize.height));
         }
      } else {
         dialog.setLocationRelativeTo(dialog.getOwner());
      }

      // The dialog is modal, so this call returns only once it is hidden or disposed.
      dialog.setVisible(true);

   }

   /** {@inheritDoc}
    */
   @Override
   public Component getComponent() {
      return dialog;
   }

   /** {@inheritDoc}
    */
   @Override
   public void refresh() {
      categoryPanel.refresh();
   }

   /** {@inheritDoc}
    */
   @Override
   public void showErrors(List<String> errors) {
      // An empty list shows nothing. Blank entries are dropped. [" a", "", "b "] yields the
      // save-error text, then "a,\nb" on the next lines.
      if( errors.size() > 0 ) {
         StringBuilder valMsg = new StringBuilder();
         for( String error : errors ) {
            String trim = error.trim();
            if( trim.length() > 0 ) {
               if( valMsg.length() > 0 ) {
                  valMsg.append( ",\n" );
               }
               valMsg.append( trim );
            }
         }
         if( valMsg.length() > 0 ) {
            valMsg.insert( 0, "\n" );
            valMsg.insert( 0, LicenseMessages.getInstance().getMsg( "message.error.save" ) );
         }
         JOptionPane.showMessageDialog( dialog, valMsg.toString(), LicenseMessages.getInstance().getMsg( "message.error.save.title" ), JOptionPane.ERROR_MESSAGE );
      }
   }

   /** Creates the buttons.
    * @param readOnly buttons in readyOnly mode.
    */
   private Component createButtonPanel(boolean readOnly) {

      JPanel bbPanel = new JPanel();
      bbPanel.setName("CategoryViewImpl_pnlButton");
      bbPanel.setBorder(BorderFactory.createCompoundBorder(UiUtils.createBorder(SwingConstants.TOP),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

      TableLayout tableLayout = new TableLayout(new double[][] { // columns
            { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED }, // rows
            { TableLayout.PREFERRED }
            });
      tableLayout.setHGap(10);
      tableLayout.setVGap(10);
      bbPanel.setLayout(tableLayout);

      // The message label takes the filling column 0; the four buttons occupy columns 1 to 4.
      bbPanel.add(messageLabel, "0,0");

      // "Ok" Button
      okButton = new JButton(LicenseMessages.getInstance().getMsg("accept"));
      okButton.setName("inet.lib.ok");
      okButton.setEnabled(!readOnly);

      okButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // true asks the presenter to close after saving; closing the dialog is left to it.
            presenter.saveChanges(true);
         }
      });

      // "Cancel" Button
      JButton btnCancel = new JButton(LicenseMessages.getInstance().getMsg("cancel"));
      btnCancel.setName("inet.lib.cancel");
      btnCancel.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Hides without the confirmation that Escape and the window's close button ask for.
            // Because it does not dispose, presenter.close() is not called.
            hide();
         }
      });

      // "Apply" Button
      applyButton = new JButton(LicenseMessages.getInstance().getMsg("apply"));
      applyButton.setName("inet.lib.apply");
      // Apply starts disabled and is enabled only through setDirty(true).
      applyButton.setEnabled(false);
      applyButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Only a result above 0 counts as success; only then is the message shown and the
            // dirty state cleared.
            if (presenter.saveChanges(false) > 0) {
               messageLabel.fadeText(LicenseMessages.getInstance().getMsg("message.successful.saved"));
               setDirty(false);
            }
         }
      });

      // "Help" Button
      JButton btnHelp = new JButton(LicenseMessages.getInstance().getMsg("help"));
      btnHelp.setName("inet.lib.help");
      btnHelp.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            HelpManager.showHelp(helpTopic, false, dialog);
         }
      });

      ArrayList<JButton> list = new ArrayList<JButton>();
      list.add(okButton);
      list.add(btnCancel);
      list.add(applyButton);
      list.add(btnHelp);
      JButton[] array = list.toArray(new JButton[list.size()]);
      SwingHelper.sortButtons(array);
      for (int i = 0; i < array.length; i++) {
         bbPanel.add(array[i], (i + 1) + ",0");
      }

      return bbPanel;
   }

   /** {@inheritDoc}
    */
   @Override
   public void setDirty(boolean flag) {
      // In read-only mode Apply stays disabled whatever flag says.
      applyButton.setEnabled(!readOnly && flag);
   }
}
