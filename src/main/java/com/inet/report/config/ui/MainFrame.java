/*
 * Builds the main configuration window with a header, a ConfigSelectionPanel in the center, and a
 * bottom bar holding close and help buttons. The constructor sets the window properties,
 * initContent then creates the components, and bind attaches listeners to the buttons created
 * during that step. The ConfigListView methods forward the selection listener, configurations and
 * sections to the content panel. clear() positions the frame in the middle of its screen's usable
 * area and makes it visible.
 */
package com.inet.report.config.ui;

import com.inet.config.Configuration;
import com.inet.lib.layout2.SwingHelper;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Section;
import com.inet.report.validation.HelpManager;
import com.inet.report.validation.UiHelper;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Main application view implementation.
 */
public class MainFrame extends JFrame implements ConfigListView {

   /** Generic serialization id. */
   private static final long serialVersionUID = 1L;
   /**
    * Both buttons stay null until addHeaderAndButtonBar runs; bind dereferences them.
    */
   private JButton closeButton;
   private JButton helpButton;
   private ConfigSelectionPanel contentView;
   /**
    * Stored only so initContent can hand it to the ConfigSelectionPanel, so it must be assigned
    * before initContent runs.
    */
   private final int mode;
   
   /** Creates a new object.
    * 
    * @param mode  the operation mode, passed on to the {@link ConfigSelectionPanel}
    */ 
   public MainFrame( int mode ) {
      this.mode = mode;
      setTitle(LicenseMessages.getInstance().getMsg("mainview.title"));
      setIconImage(UiHelper.getNewIcon("config_16.png").getImage());
      setSize(900, 600);
      setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

      // initContent must come first: bind adds listeners to buttons that initContent creates, and
      // the reverse order would throw a NullPointerException.
      initContent();
      bind();
   }

   /** Inits the main content.
    */
   private void initContent() {
      Container contentPane = getContentPane();
      contentPane.setName("MainViewImpl_contentPane");
      contentPane.setLayout(new BorderLayout());

      // The header takes NORTH and the button bar takes SOUTH, which leaves CENTER for
      // contentView.
      addHeaderAndButtonBar(contentPane);

      contentView = new ConfigSelectionPanel(this, mode);
      contentPane.add(contentView, BorderLayout.CENTER);
   }

   /** Add header pane a bottom buttons to the given <code>contentPane</code>.
    * 
    * @param contentPane the container to fill
    */
   private void addHeaderAndButtonBar(Container contentPane) {

      ImageIcon imageIcon = UiHelper.getNewIcon("config_48.png");
      contentPane.add(UiUtils.createDialog(LicenseMessages.getInstance().getMsg("mainview.head"),
            LicenseMessages.getInstance().getMsg("mainview.head.description"), imageIcon),
            BorderLayout.NORTH);

      JPanel buttonBarPanel = new JPanel();
      buttonBarPanel.setName("MainViewImpl_pnlButtonBar");
      // Column 0 is FILL and stays empty, so it absorbs the spare width and pushes the two
      // PREFERRED-sized buttons to the right edge.
      TableLayout buttonBarLayout = new TableLayout(new double[][] { // columns
            { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED }, // rows
            { TableLayout.PREFERRED }
            });
      buttonBarLayout.setHGap(10);
      buttonBarLayout.setVGap(10);
      buttonBarPanel.setLayout(buttonBarLayout);
      buttonBarPanel.setBorder(BorderFactory.createCompoundBorder(UiUtils.createBorder(SwingConstants.TOP),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

      closeButton = new JButton(LicenseMessages.getInstance().getMsg("close"));
      closeButton.setName("inet.lib.ok");
      helpButton = new JButton(LicenseMessages.getInstance().getMsg("help"));
      helpButton.setName("inet.lib.help");
      
      ArrayList<JButton> list = new ArrayList<JButton>();
      list.add(closeButton);
      list.add(helpButton);
      JButton[] array = list.toArray(new JButton[list.size()]);
      // The visual order follows this sort, not the order the buttons were added. Button i is
      // placed in column i+1, so the first sorted button lands at "1,0", next to the filler
      // column.
      SwingHelper.sortButtons(array);
      for (int i = 0; i < array.length; i++) {
         buttonBarPanel.add(array[i], (i+1) + ",0" );
      }
      contentPane.add(buttonBarPanel, BorderLayout.SOUTH);
   }

   /** Binds listeners to components.
    */
   private void bind() {
      closeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            dispose();
            // Ends the JVM, matching the EXIT_ON_CLOSE behaviour set for the window's close box.
            System.exit(0);
         }
      });
      helpButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            HelpManager.showHelp( "configuration", false, MainFrame.this );
         }
      });
   }

   /** {@inheritDoc}
    */
   @Override
   public void addListener(ConfigSelectionListener configurationSelectionListener) {
      contentView.setSelectionListener(configurationSelectionListener);
   }

   /** {@inheritDoc}
    */
   @Override
   public void setConfigurations(List<Configuration> k) {
      contentView.setConfigs(k);
   }

   /** {@inheritDoc}
    */
   @Override
   public void setGroups(List<Section> sections) {
      contentView.setCategories(sections);
   }

   /** {@inheritDoc}
    */
   @Override
   public void clear() {
      // The usable area is the screen minus its insets. For example, a 1920x1080 screen with a
      // 40-pixel bottom inset, and a frame of 900x600, gives x = 1920/2 - 450 + 0 = 510 and y =
      // 1040/2 - 300 + 0 = 220.
      Rectangle screenBounds = getGraphicsConfiguration().getBounds();
      Insets insets = getToolkit().getScreenInsets(getGraphicsConfiguration());
      
      
      Rectangle effectiveScreenArea = new Rectangle();
      effectiveScreenArea.x = screenBounds.x + insets.left;
      effectiveScreenArea.y = screenBounds.y + insets.top;
      effectiveScreenArea.width = screenBounds.width - insets.left - insets.right;
      effectiveScreenArea.height = screenBounds.height - insets.top - insets.bottom;

      // The offset is based on insets.left and insets.top only; screenBounds.x and screenBounds.y
      // are not added.
      setLocation(effectiveScreenArea.width / 2 - getWidth() / 2 + insets.left,
            effectiveScreenArea.height / 2 - getHeight() / 2 + insets.top);
      setVisible(true);
   }
}
