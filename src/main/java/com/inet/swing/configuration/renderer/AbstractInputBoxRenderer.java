/*
 * Lays out an optional label and a text-style input, plus an optional side button, in one panel
 * for a single configuration property, and pushes edits back into the renderer's value. The
 * constructor asks the subclass for the button and the input component, places them in a
 * two-column layout (label at "0,0", input at "1,0") or an inline layout, then calls bind. Each
 * document change passes any non-null entered value to setValue. A change is confirmed only while
 * the input has focus, and again when focus is lost. Subclasses supply the component and read its
 * value back through getEnteredValue.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.FormattedTextBox;
import com.inet.swing.configuration.util.GUIUtils;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.Serializable;
import java.text.Format;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Abstract Renderer for Components with Input
 *
 * @param <T> the type of the value
 */
public abstract class AbstractInputBoxRenderer<T extends Serializable> extends BaseRenderer<T> {

  private static final long serialVersionUID = 1L;

  /**
   * The input from createTextComponent; bind assumes it is a FormattedTextBox, JTextComponent or
   * UnitInputBox, otherwise only the focus listener is attached.
   */
  private JComponent txtProperty;

  private JLabel lblProperty;

  /**
   * Null when createButton returns null, which is the default; every use below checks for that.
   */
  private Component additionalButton;

  /**
   * Create an instance
   *
   * @param propertyKey {@link ConfigProperty}'s key
   * @param dataFactory {@link DataFactory}
   */
  public AbstractInputBoxRenderer( String propertyKey, DataFactory dataFactory ) {
    this( propertyKey, dataFactory, false );
  }

  /**
   * Create an instance
   *
   * @param propertyKey {@link ConfigProperty}'s key
   * @param dataFactory {@link DataFactory}
   * @param noLabel if true, the label is not added to the panel
   */
  public AbstractInputBoxRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
    super( propertyKey, dataFactory );
    // createButton and createTextComponent run here, inside the superclass constructor chain, so a
    // subclass override sees its own fields before the subclass constructor has assigned them.
    additionalButton = createButton();
    setOpaque( false );
    // The display name of this property becomes the label text below.
    ConfigProperty property = dataFactory.getProperty( propertyKey );
    
    if( noLabel ) {
      setLayout( GUIUtils.getInlineRendererLayout() );
    } else {
      setLayout(GUIUtils.getDefaultTwoColumnLayout());
    }
  
    lblProperty = new JLabel( property.getDisplayName() );
    if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
      lblProperty.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
    }
    lblProperty.setHorizontalAlignment( SwingConstants.RIGHT );
    lblProperty.setName( "TextBoxRenderer_lblProperty" );
  
    txtProperty = createTextComponent();
    if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
      txtProperty.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
    }
    txtProperty.setName( "TextBoxRenderer_txtProperty" );
    // With noLabel the label is still created and linked via setLabelFor, but it is never added to
    // the panel.
    if( !noLabel ) {
      add( lblProperty, "0,0" );
    }
    if( additionalButton != null ) {
      // The text column takes all remaining width (FILL) and the button column only its preferred
      // size, so the button stays at the right edge of the input.
      JPanel wrapper = new JPanel( new TableLayout(
          new double[][] { { TableLayoutConstants.FILL, TableLayoutConstants.PREFERRED }, { TableLayoutConstants.PREFERRED } } ) );
      wrapper.setOpaque( false );
      wrapper.add( txtProperty, "0,0" );
      wrapper.add( GUIUtils.createWrapper( (JComponent)additionalButton, 0, 5, 0, 0 ), "1,0" );
      if( noLabel ) {
        add( wrapper, "0,0" );
      } else {
        add( wrapper, "1,0" );
      }
    } else {
      if( noLabel ) {
        add( txtProperty, "0,0" );
      } else {
        add( txtProperty, "1,0" );
      }
    }
    lblProperty.setLabelFor( txtProperty );
    GUIUtils.applyBaseLine( lblProperty, txtProperty );
    // Listeners are attached last, after the input is created and placed, because bind reads
    // txtProperty.
    bind();
  }

  @Override
  public void setToolTipText( String text ) {
    super.setToolTipText( text );
    // The instanceof checks also skip null, so this is safe when called before the fields are set.
    if( additionalButton instanceof JComponent ) {
      ( (JComponent)additionalButton ).setToolTipText( text );
    }
    if( txtProperty instanceof JComponent ) {
      ( txtProperty ).setToolTipText( text );
    }
  }

  /**
   * Create a button to put into this property
   *
   * @return the button component, null if no button is needed.
   */
  public Component createButton() {
    return null;
  }

  /**
   * Get the format used by this property.
   *
   * @return the format, null by default
   */
  protected Format getTextFormat() {
    return null;
  }

  /**
   * Create the text component to put into the panel
   *
   * @return the text component, not null
   */
  protected abstract JComponent createTextComponent();

  /**
   * Get the value currently entered in the text component
   *
   * @return the entered value, may be null
   */
  protected abstract T getEnteredValue();

  /**
   * Wires the input so typing updates the value at once and confirmation follows focus: a focus
   * loss always confirms, while a document change confirms only if the input owns focus.
   */
  protected void bind() {
    txtProperty.addFocusListener( new FocusAdapter() {

      @Override
      public void focusLost( FocusEvent e ) {
        valueChangedConfirmed();
      }
    } );
    DocumentListener documentListener = new DocumentListener() {

      @Override
      public void removeUpdate( DocumentEvent e ) {
        T currentValue = getEnteredValue();
        // A null entered value leaves the current value in place, but the confirm check below
        // still runs.
        if( currentValue != null ) {
          setValue( currentValue );
        }
        triggerTimer();
      }

      @Override
      public void insertUpdate( DocumentEvent e ) {
        T currentValue = getEnteredValue();
        if( currentValue != null ) {
          setValue( currentValue );
        }
        triggerTimer();
      }

      @Override
      public void changedUpdate( DocumentEvent e ) {
        T currentValue = getEnteredValue();
        if( currentValue != null ) {
          setValue( currentValue );
        }
        triggerTimer();
      }
    };
    // FormattedTextBox is tested first because it may also be a JTextComponent and provides its
    // own addDocumentListener.
    if( txtProperty instanceof FormattedTextBox ) {
      ( (FormattedTextBox)txtProperty ).addDocumentListener( documentListener );
    } else if( txtProperty instanceof JTextComponent ) {
      ( (JTextComponent)txtProperty ).getDocument().addDocumentListener( documentListener );
    } else if( txtProperty instanceof UnitInputBox ) {
      ( (UnitInputBox)txtProperty ).addDocumentListener( documentListener );
    }
  }

  /**
   * Programmatic text changes, such as a refresh while another component has focus, return here
   * without confirming; user typing in the focused input confirms each keystroke.
   */
  protected void triggerTimer() {
    if( !txtProperty.isFocusOwner() ) {
      return;
    }
    valueChangedConfirmed();
  }

  @Override
  public JComponent renderComponent0() {
    return this;
  }

  @Override
  public void setEnabled( boolean enabled ) {
    super.setEnabled( enabled );
    // The null checks cover calls made before the constructor has created these components.
    if( txtProperty != null ) {
      txtProperty.setEnabled( enabled );
    }
    if( lblProperty != null ) {
      if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
        // With a theme foreground, a disabled label is greyed by blending foreground and
        // background at factor 0.5 instead of using the label's own disabled state.
        Color labelColor = enabled ? LaF.DIALOGFACTORY.getForegroundColor() : GUIUtils.calcColorDiff(
                LaF.DIALOGFACTORY.getForegroundColor(),
                LaF.DIALOGFACTORY.getBackgroundColor(),
                0.5f );
        lblProperty.setForeground( labelColor );
      } else {
        lblProperty.setEnabled( enabled );
      }
    }
    if( additionalButton != null ) {
      additionalButton.setEnabled( enabled );
    }
  }

  /**
   * @see com.inet.swing.configuration.renderer.Renderer#getLabelElement()
   */
  @Override
  public JLabel getLabelElement() {
    return lblProperty;
  }

  /**
   * Sets the focus to the input element
   */
  @Override
  public void focusInput() {
    txtProperty.requestFocus();
  }
}
