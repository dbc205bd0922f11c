/*
 * Shows a configuration action as a button whose label is the action's display name; clicking it
 * runs the action through the DataFactory and shows the returned messages as a colored HTML label
 * to the left of the button. The constructor registers the renderer under the action's key, and
 * renderComponent builds the layout. Visibility changes are reported back to the DataFactory so
 * the surrounding view can react.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ActionRenderer extends JPanel implements Renderer {

  private ConfigAction action;

  private DataFactory dataFactory;

  /**
   * One FILL column at the start; the click handler inserts another column each time the label
   * count reaches the column count.
   */
  private JPanel errorPanel = new JPanel( new TableLayout( new double[] { -1 }, new double[] { -1 } ) );

  private JButton btn = LaF.BUTTONFACTORY.createPlainButton();

  /**
   * Button enablement follows the panel's enabled state, and the "Name" key (the button text)
   * always returns the action's display name.
   */
  private AbstractAction btnAction = new AbstractAction() {

    @Override
    public boolean isEnabled() {
      return ActionRenderer.this.isEnabled();
    }

    @Override
    public Object getValue( String key ) {
      if( "Name".equals( key ) ) {
        return action.getDisplayName();
      }
      return super.getValue( key );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
      // The first message decides the color for the whole text. Example: [Valid "OK", error "Bad"]
      // gives "<html><b style="color:green">OK, Bad". An empty list builds nothing and adds no
      // label.
      List<ConfigValidationMsg> errors = dataFactory.action( action.getKey() );
      StringBuilder sb = null;
      for( ConfigValidationMsg error : errors ) {
        String color = ( error.getType() == ConfigValidationMsg.Type.Valid ) ? "green" : "red";
        if( sb == null ) {
          sb = new StringBuilder( "<html><b style=\"color:" + color + "\">" );
        } else {
          sb.append( ", " );
        }
        sb.append( error.getMsg() );
      }
      if( sb != null ) {
        JLabel label = new JLabel( sb.toString(), SwingConstants.RIGHT );
        label.setSize( label.getWidth(), btn.getHeight() );
        label.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
        label.setOpaque( true );
        TableLayout layout = (TableLayout)errorPanel.getLayout();
        // Example: after two clicks with messages there are two labels; the third click finds
        // count 2 ≥ 2 columns, inserts column 2 and places the label at "2,0". Nothing here
        // removes earlier labels.
        if( errorPanel.getComponentCount() >= layout.getNumColumn() ) {
          layout.insertColumn( errorPanel.getComponentCount(), TableLayout.FILL );
        }
        errorPanel.add( label, "" + errorPanel.getComponentCount() + ",0" );
        errorPanel.revalidate();
        errorPanel.repaint();
      }
    }
  };

  public ActionRenderer( ConfigAction action, DataFactory dataFactory ) {
    super();
    this.action = action;
    this.dataFactory = dataFactory;
    dataFactory.registerRenderer( this, action.getKey() );
  }

  @Override
  public Dimension getPreferredSize() {
    // A hidden renderer reports zero size so the layout gives it no room.
    if( !isVisible() ) {
      return new Dimension( 0, 0 );
    }
    return super.getPreferredSize();
  }

  @Override
  public final JComponent renderComponent() {
    // Assigning the action sets the button's text and enabled state from btnAction.
    btn.setAction( btnAction );
    btn.setOpaque( false );
    JComponent comp = renderErrorContainer( btn );
    comp.setOpaque( false );
    return comp;
  }

  /**
   * Errors fill the center and the button sits at the east edge, so messages line up to its left.
   */
  protected JComponent renderErrorContainer( JButton comp ) {
    setOpaque( false );
    setLayout( new BorderLayout() );
    add( errorPanel, BorderLayout.CENTER );
    JPanel wrapper = new JPanel();
    wrapper.add( comp );
    add( wrapper, BorderLayout.EAST );
    return this;
  }

  @Override
  public void setVisible( boolean aFlag ) {
    boolean oldVal = super.isVisible();
    super.setVisible( aFlag );
    btn.setVisible( aFlag );
    // The DataFactory is notified only on an actual change, not on repeated calls with the same
    // flag.
    if( oldVal != aFlag ) {
      dataFactory.propertyVisibilityChanged();
    }
  }

  /**
   * {@inheritDoc}
   *
   * @return null
   * @see com.inet.swing.configuration.renderer.Renderer#getLabelElements()
   */
  @Override
  public List<JLabel> getLabelElements() {
    return null;
  }

  @Override
  public void refreshValue() {
  }

  @Override
  public void focusInput() {
  }
}
