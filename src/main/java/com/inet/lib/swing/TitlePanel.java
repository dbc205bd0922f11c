package com.inet.lib.swing;

import com.inet.lib.swing.frame.FrameRect;
import com.inet.lib.swing.frame.FrameStyle;
import com.inet.lib.layout2.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows some title, description, and an icon.
 *
 * <b>Sample code:</b>
 * <pre>
 * TitlePanel title = new TitlePanel();
 * title.setTitle("This title is a sample for the TitlePanel.");
 * title.setIcon(myIcon);
 * title.setDescription("<b>This page figures the TitlePanel.</b><br>This component is the pendant of traditional dialogs." +
 * "It contains some large text which explains the current step in the wizard.<br><br>" +
 * "You may add additional HTML commands to the text to format like us do.");
 * </pre>
 *
 */
public class TitlePanel extends JPanel
{
	private final static int DEFAULT_WIDTH = 500;

	private FrameRect contentPanel;
	private JLabel    titleLabel;
	private JLabel    descriptionLabel;
	private JLabel    iconLabel;

	private int       width;
	/**
	 * The preferred height never goes below this value and only grows; see getPreferredSize.
	 */
	private int       minHeight          = 65;


  /**
   * Creates an instance of TitlePanel  with empty content.
   */
  public TitlePanel(){
    // -1 selects the default width of 500 pixels.
    this( -1);
  }



  /**
   * Creates an instance of TitlePanel with custom content.
   *
   * @param title Title Label
   * @param description Description bellow the title
   * @param icon Icon
   */
  public TitlePanel( String title, String description, Icon icon )
	{
	  this( -1 );
	  setTitle( title );
	  setDescription( description );
	  setIcon( icon );
	}



  /**
   * Creates an instance of TitlePanel with empty content and a defined width. Use this if you want a specific line length.
   *
   * @param width - maximum description length in pixels or -1 for default value.
   */
  public TitlePanel( int width )
  {
    super( new BorderLayout());
    initWidth( width );
    buildLayout();
  }



	private void initWidth( int width ) {
	  // Any width below 1 falls back to DEFAULT_WIDTH.
	  this.width = width < 1 ? DEFAULT_WIDTH : width;
  }



  private void buildLayout(){

    final FrameStyle fstyle = new FrameStyle(1, 2, 170);
    contentPanel = new FrameRect(Color.white, UiUtils.LIGHT_BLUE_COLOR, fstyle);
    titleLabel = new JLabel();
    descriptionLabel = new JLabel();
    iconLabel = new JLabel();
    titleLabel.setName("InetTitlePanel.Title");
    descriptionLabel.setName("InetTitlePanel.Description");
    setBackground(Color.white);
    add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(new GridBagLayout());
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

    descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
    contentPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 2), 0, 0));
    // Only the description carries weight, so it takes all extra space.
    contentPanel.add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 20, 5, 5), 0, 0));
    // The icon spans both rows on the right, and the wide left inset keeps it apart from the text.
    contentPanel.add(iconLabel, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 37, 10, 10), 0, 0));

    contentPanel.setBorder(SwingHelper.createEdgeBorder(1));

  }

  /**
   * Set the title-text of the page.
   *
   * @param title to set
   */
  public void setTitle( String title )
  {
    if( title == null )
      title = "";
    titleLabel.setText( title );
  }

  /**
   * Set the icon of the page.
   *
   * @param icon to set
   */
  public void setIcon( Icon icon )
  {
    if( icon == null )
        icon = new ImageIcon(new BufferedImage(32,32,BufferedImage.TYPE_INT_ARGB));
    iconLabel.setIcon( icon );
  }

  /**
   * Set the description-text of the page. You may send simple HTML syntax.
   *
   * @param text to set; it may contain simple HTML format commands
   */
  public void setDescription( String text )
  {
    if( text == null )
      text = "";
    // The width is given both as CSS and as the HTML attribute so the renderer wraps the text at
    // it, for example at 500 pixels.
    descriptionLabel.setText( "<html><div style='width=" + width + "' width='" + width + "'>" + text + "</div></html>" );

    // keep the size measured with the limited width for the plain text
    Dimension pref = descriptionLabel.getUI().getPreferredSize( descriptionLabel );
    descriptionLabel.setPreferredSize( pref );
    // The plain text replaces the width-limited markup, while the frozen preferred size keeps the
    // wrapped dimensions.
    descriptionLabel.setText( "<html>" + text + "</html>" );

  }

	/** {@inheritDoc} */
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// The value is stored back, so the height never shrinks once a taller layout was measured,
		// for example after a shorter description is set.
		minHeight = Math.max( minHeight, dim.height );
		dim.height = minHeight;
		return dim;
	}



} // TitlePanel
