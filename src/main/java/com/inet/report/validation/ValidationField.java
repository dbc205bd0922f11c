/*
 * Wraps either a single-line formatted field or a scrollable multi-line text area in a transparent
 * panel that checks the typed text and marks bad input with a tinted background, a line border and
 * a message popup just below the panel. Each document edit hides the popup and restarts a one-shot
 * half-second timer. When the timer fires, or the text component loses focus, a VALUE_CHANGE event
 * goes through the shared PropertyChangeSupport to the internal ValueChangeListener, which calls
 * getErrorMessage, shows or clears the error and fires VALIDITY. getErrorMessage consults an
 * optional Validator first, then the empty-value rule, then a parse with the Format. For formatted
 * fields, setFormat installs a formatter whose DocumentFilter drops characters outside a set
 * derived from the format pattern.
 */
package com.inet.report.validation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

import com.inet.report.config.license.LicenseMessages;

/**
 * A field that validates its content and shows a warning message, when the user specifies a value is not correct.
 */
public class ValidationField extends JPanel implements ActionListener
{

    /**
     * Internal listener that turns VALUE_CHANGE events into validation. It is also the event
     * source passed to changeSupport, so it must stay declared before changeSupport: field
     * initializers run in order, and a null source makes the PropertyChangeSupport constructor
     * throw.
     */
    private final ValueChangeListener changeListener = new ValueChangeListener();

    /**
     * Fired when the value is valid or invalid. The new value is the boolean valid state.
     */
    public static final String VALIDITY = "validity";

    /**
     * Fired when a value is changed without committing it.
     */
    public static final String VALUE_CHANGE = "valueChange";

    /**
     * Contains the JFormattedTextField or JTextArea.
     */
    final JTextComponent textComponent;

    /**
     * Non-focusable popup that holds the error label; showError empties and refills it on every
     * call.
     */
    private final JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Read from the text component in initialize and put back whenever an error is cleared while
     * the field is enabled.
     */
    private Color defaultBackground;

    private Border defaultBorder;

    private Color errorBackground = new Color(255, 238, 238);

    private Color errorBorderColor = new Color(166, 0, 0);

    /**
     * Built in initialize as a line border around an empty border with the same insets as the
     * default border, so the text does not shift when the error look is switched on or off.
     */
    private Border errorBorder;

    /**
     * Carries both VALIDITY and VALUE_CHANGE to every registered listener, including the internal
     * one. Every fire here passes null as the old value, so no event is dropped as unchanged.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(changeListener);

    /**
     * While true, document edits do not restart the validation timer. Set through setUpdating and
     * also, briefly, inside getErrorMessage.
     */
    private boolean updating = false;

    /**
     * Optional. When set, getErrorMessage asks it first; when null, only the empty-value and
     * format checks apply.
     */
    private Validator validator;

    /**
     * One-shot after initialize turns repeats off. The panel is its ActionListener, so expiry
     * calls actionPerformed and fires VALUE_CHANGE. Each edit stops and restarts it, so validation
     * runs 500 ms after the last keystroke.
     */
    private Timer timer = new Timer(500, this);

    /**
     * Null for plain text fields. Besides the formatter, it decides the parse branch in
     * getErrorMessage and the focusGained behaviour.
     */
    private Format format;

    /**
     * Only set in multi-line mode; getBaseline adds the top insets of its borders.
     */
    private JScrollPane scrollPane;

    /**
     * Null means the document filter passes text unchanged; otherwise only these character codes
     * can be inserted.
     */
    private HashSet<Integer> allowedChars;

    /**
     * Only set by the Format and Number constructor. When its string form is non-empty, an empty
     * field is reported as an error that names this value.
     */
    private Number emptyValue;

    /**
     * Constructor with a String value.
     */
    public ValidationField()
    {
        // Plain single-line field with no format, so no formatter is installed and no character
        // filter is built.
        this( null, false );
    }

    /**
     * Constructor with a number value.
     * 
     * @param format the format object that should be used to validate a number input.
     * @param emptyValue the value shown in the error message when the field is left empty
     */
    public ValidationField( Format format, Number emptyValue )
    {
        // The delegated constructor has already run initialize, so emptyValue is still null during
        // the first validity check made while the internal listener is registered.
        this( format, false );
        this.emptyValue = emptyValue;
    }

    /**
     * Creates a new type specific validation field.
     *
     * @param textArea specifies whether the field is a multi line or a single line text field
     */
    public ValidationField( boolean textArea )
    {
        // Null format: in multi-line mode this yields a plain JTextArea with no formatter or
        // filter.
        this( null, textArea );
    }

    /**
     * Creates the field with the given format.
     * @param format Format
     * @param textArea specifies whether the field is a multi line or a single line text field
     */
    private ValidationField( Format format, boolean textArea )
    {
        this.format = format;
        this.textComponent = createTextComponent( format, textArea );
        if( format != null )
        {
            if( format instanceof NumberFormat )
            {
                NumberFormat numberFormat = (NumberFormat) format;
                // Grouping is switched off on the passed object itself, which is shared with the
                // formatter installed next, so formatted values show no grouping separator. This
                // also keeps ',' out of the pattern that buildAllowedChars reads.
                numberFormat.setGroupingUsed( false );
            }
            // Installs the formatter and builds allowedChars; with a null format this is skipped
            // and allowedChars stays null.
            setFormat( format );
        }

        // Runs last because it reads the text component's border and background, and validates the
        // initial text through addChangeListener.
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name )
    {
        // The name goes only to the inner text component; the panel's own name is left unchanged.
        textComponent.setName( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // Set on both, so the tip also appears while the pointer is over the inner text component.
        textComponent.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // On enabling, VALUE_CHANGE is fired with the current text so the content is validated
        // again. On disabling, the error is cleared first: showError restores the default
        // background and border only while the text component is still enabled, so this order
        // matters.
        if( enabled )
        {
            super.setEnabled( enabled );
            textComponent.setEnabled( enabled );
            changeSupport.firePropertyChange( VALUE_CHANGE, null, textComponent.getText() );
        }
        else
        {
            showError( null );
            super.setEnabled( enabled );
            textComponent.setEnabled( enabled );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBaseline( int width, int height )
    {
        // Starts from the inner component's baseline. In multi-line mode the text sits inside the
        // scroll pane, so the top insets of its border and viewport border are added; for example,
        // top insets of 1 and 2 give baseline + 3.
        int baseline = textComponent.getBaseline( width, height );
        if( scrollPane != null )
        {
            int top;
            if( scrollPane.getBorder() != null )
            {
                Insets insets = scrollPane.getBorder().getBorderInsets( scrollPane );
                if( insets != null )
                {
                    top = insets.top;
                    baseline += top;
                }
            }
            if( scrollPane.getViewportBorder() != null )
            {
                Insets insets = scrollPane.getViewportBorder().getBorderInsets( scrollPane );
                if( insets != null )
                {
                    top = insets.top;
                    baseline += top;
                }
            }
        }
        return baseline;
    }

    /**
     * Single-line mode uses a ValidationFormattedField with 10 columns that commits its edit on
     * focus loss when the text parses and otherwise keeps it. Multi-line mode uses a 3-row,
     * 10-column JTextArea.
     */
    private JTextComponent createTextComponent( Format format, boolean multiLine )
    {
        if( !multiLine )
        {
            JFormattedTextField textField = new ValidationFormattedField( this );
            textField.setColumns( 10 );
            textField.setFocusLostBehavior( JFormattedTextField.COMMIT );
            return textField;
        }
        return new JTextArea( 3, 10 );
    }

    private void initialize()
    {
        setOpaque( false );

        defaultBorder = textComponent.getBorder();
        defaultBackground = textComponent.getBackground();
        // Requires the look and feel to give the text component a non-null border; its insets are
        // copied into errorBorder.
        Insets insets = defaultBorder.getBorderInsets( textComponent );
        errorBorder = BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( errorBorderColor ),
            BorderFactory.createEmptyBorder( insets.top, insets.left, insets.bottom, insets.right ) );
        setLayout( new BorderLayout() );

        setBorder( BorderFactory.createEmptyBorder() );
        if( textComponent instanceof JTextArea )
        {
            JTextArea area = (JTextArea) textComponent;
            // The text area is wrapped in a scroll pane; getBaseline relies on this field being
            // set.
            scrollPane = new JScrollPane( area );
            add( scrollPane, BorderLayout.CENTER );
        }
        else
        {
            add( textComponent, BorderLayout.CENTER );
        }

        timer.setRepeats( false );
        // Restarts the validation timer on each edit; see DocumentChangeListener.
        textComponent.getDocument().addDocumentListener( new DocumentChangeListener() );

        // Keeps focus on the text while the message is showing. ValueChangeListener clears the
        // error whenever the field is not the focus owner, so a focus-taking popup would hide its
        // own message.
        popupMenu.setFocusable( false );
        popupMenu.setOpaque( false );
        // getPopup names the popup's parent panel and makes it transparent; the cast requires that
        // parent to be a JPanel.
        popupMenu.setUI( new BasicPopupMenuUI()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void installUI( JComponent c )
            {
                super.installUI( c );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Popup getPopup( JPopupMenu popupMenu, int x, int y )
            {
                Popup popup = super.getPopup( popupMenu, x, y );
                JPanel comp = (JPanel) popupMenu.getParent();
                comp.setName( "ValidationPopup.Panel" );
                comp.setOpaque( false );
                return popup;
            }
        } );
        popupMenu.setBackground( errorBackground );
        // No top edge, so the popup's border joins the field's error border directly above it.
        popupMenu.setBorder( BorderFactory.createMatteBorder( 0, 1, 1, 1, errorBorderColor ) );
        // addChangeListener also runs isInputValid at once, so the initial text is validated and
        // styled during construction.
        addChangeListener( changeListener );
        textComponent.addMouseListener( new CaretOnPressListener( this ) );

        textComponent.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( FocusEvent e )
            {
                // For fields without a format, re-setting non-empty text produces document events,
                // so the validation timer restarts when focus arrives.
                if( format == null )
                {
                    // re-set the text of a field without format
                    textComponent.setText( textComponent.getText() );
                }
            }

            @Override
            public void focusLost( FocusEvent e )
            {
                // The pending timed validation is cancelled and VALUE_CHANGE is fired at once. If
                // focus has already moved away, ValueChangeListener only clears the error display.
                timer.stop();
                changeSupport.firePropertyChange( VALUE_CHANGE, null, textComponent.getText() );
            }
        } );

        // Keeps the popup under the panel when the text component moves, is resized or is shown.
        textComponent.addComponentListener( new ComponentAdapter()
        {

            @Override
            public void componentMoved( ComponentEvent e )
            {
                updatePopupLocation();
            }

            @Override
            public void componentResized( ComponentEvent e )
            {
                updatePopupLocation();
            }

            @Override
            public void componentShown( ComponentEvent e )
            {
                updatePopupLocation();
            }
        } );

        // One listener serves both the panel and its window. componentHidden also calls
        // updatePopupLocation, which hides the popup once the panel is no longer showing.
        final ComponentListener windowListener = new ComponentListener()
        {
            @Override
            public void componentShown( ComponentEvent e )
            {
                updatePopupLocation();
            }

            @Override
            public void componentResized( ComponentEvent e )
            {
                updatePopupLocation();
            }

            @Override
            public void componentMoved( ComponentEvent e )
            {
                updatePopupLocation();
            }

            @Override
            public void componentHidden( ComponentEvent e )
            {
                updatePopupLocation();
            }
        };

        addComponentListener( windowListener );

        // Deferred because the panel usually has no window yet during construction. If there is
        // still no window when this runs, the window listener is never added.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                Window window = SwingUtilities.windowForComponent( textComponent );
                if( window != null )
                {
                    window.addComponentListener( windowListener );
                }

            }
        } );
    }

    /**
     * Sets the format for this field. The format is used to parse and display the value and to filter the typed
     * characters.
     * 
     * @param format the {@link Format}
     */
    public void setFormat( Format format )
    {
        // Only formatted fields get a formatter. For a text area, buildAllowedChars still runs and
        // leaves allowedChars unchanged.
        if( textComponent instanceof JFormattedTextField )
        {
            final JFormattedTextField field = (JFormattedTextField) textComponent;

            // One filter is shared by whichever formatter is installed. It reads allowedChars at
            // call time, so a later rebuild takes effect without reinstalling it.
            final DocumentFilter documentFilter = new DocumentFilter()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr )
                        throws BadLocationException
                {
                    // Inserted text is cut down to allowed characters and may become empty.
                    super.insertString( fb, offset, filter( string ), attr );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs )
                        throws BadLocationException
                {
                    super.replace( fb, offset, length, filter( text ), attrs );
                }

                // With null allowedChars or null text, the input is returned unchanged. For
                // example, with the set from pattern "0.00" (digits, '-', '.' and ','), typing
                // "1a,5" inserts "1,5".
                private String filter( String text )
                {
                    if( allowedChars == null || text == null )
                    {
                        return text;
                    }
                    StringBuilder filtered = new StringBuilder();
                    for( char c : text.toCharArray() )
                    {
                        if( allowedChars.contains( (int) c ) )
                        {
                            filtered.append( c );
                        }
                    }
                    return filtered.toString();
                }
            };

            // DateFormat is checked before the general case so dates get a DateFormatter, numbers
            // get a NumberFormatter and any other non-null format gets an InternationalFormatter;
            // each returns the shared filter.
            if( format instanceof DateFormat )
            {
                field.setFormatterFactory( new DefaultFormatterFactory( new DateFormatter( (DateFormat) format )
                {
                    private static final long serialVersionUID = 1L;

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected DocumentFilter getDocumentFilter()
                    {
                        return documentFilter;
                    }
                } ) );
            }
            else if( format instanceof NumberFormat )
            {
                field.setFormatterFactory( new DefaultFormatterFactory( new NumberFormatter( (NumberFormat) format )
                {
                    private static final long serialVersionUID = 1L;

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected DocumentFilter getDocumentFilter()
                    {
                        return documentFilter;
                    }
                } ) );
            }
            else if( format != null )
            {
                // buildAllowedChars builds no set for this formatter type, so allowedChars keeps
                // its previous value, which is null on a new field.
                field.setFormatterFactory( new DefaultFormatterFactory( new InternationalFormatter( format )
                {
                    private static final long serialVersionUID = 1L;

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected DocumentFilter getDocumentFilter()
                    {
                        return documentFilter;
                    }
                } ) );
            }
        }
        // Must come after the formatter factory is set, because the character set is derived from
        // the field's current formatter.
        buildAllowedChars();
    }

    /**
     * Collects the characters that may be typed, derived from the pattern of the current formatter.
     */
    private void buildAllowedChars()
    {
        // For a NumberFormatter with a DecimalFormat, each pattern character is mapped: '0' or '#'
        // allows digits and '-', '.' allows both '.' and ',', and any other character allows
        // itself. For example, pattern "0" allows only digits and '-', so typing "1.5" inserts
        // "15". A NumberFormat that is not a DecimalFormat allows digits and '-'.
        if( textComponent instanceof JFormattedTextField )
        {
            JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField) textComponent).getFormatter();
            if( formatter instanceof NumberFormatter )
            {
                Format numberFormat = ((NumberFormatter) formatter).getFormat();
                if( numberFormat instanceof NumberFormat )
                {
                    allowedChars = new HashSet<>();
                    if( numberFormat instanceof DecimalFormat )
                    {
                        DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
                        for( char c : decimalFormat.toPattern().toCharArray() )
                        {
                            if( '0' == c || '#' == c )
                            {
                                addDigits( true );
                            }
                            else if( '.' == c )
                            {
                                allowedChars.add( (int) '.' );
                                allowedChars.add( (int) ',' );
                            }
                            else
                            {
                                allowedChars.add( (int) c );
                            }
                        }
                    }
                    else
                    {
                        addDigits( true );
                    }
                }
            }
            else if( formatter instanceof DateFormatter )
            {
                // For dates, text pattern letters allow ASCII letters, numeric ones allow digits
                // without '-', month letters allow both, 'Z' adds '-', and every other character,
                // including separators and unlisted pattern letters, allows only itself. For
                // example, "dd.MM.yyyy" allows digits, '.' and letters.
                allowedChars = new HashSet<>();
                Format internalFormat = ((DateFormatter) formatter).getFormat();
                if( internalFormat instanceof SimpleDateFormat )
                {
                    SimpleDateFormat format = (SimpleDateFormat) internalFormat;
                    for( char c : format.toPattern().toCharArray() )
                    {
                        if( 'G' == c || 'E' == c || 'c' == c || 'a' == c || 'z' == c || 'v' == c )
                        {
                            addLetters();
                        }
                        else if( 'y' == c || 'd' == c || 'h' == c || 'H' == c || 'm' == c || 's' == c || 'S' == c
                                         || 'k' == c || 'K' == c )
                        {
                            addDigits( false );
                        }
                        else if( 'L' == c || 'M' == c )
                        {
                            addLetters();
                            addDigits( false );
                        }
                        else if( 'Z' == c )
                        {
                            addLetters();
                            addDigits( true );
                        }
                        else
                        {
                            allowedChars.add( (int) c );
                        }
                    }
                }
                else
                {
                    // A DateFormat that is not a SimpleDateFormat gets letters, digits and '-'.
                    addLetters();
                    addDigits( true );
                }
            }
        }
    }

    /**
     * Called once per matching pattern character; the set ignores duplicates, so repeated calls
     * are harmless.
     */
    private void addDigits( boolean addMinus )
    {
        for( int i = (int) '0'; i <= (int) '9'; i++ )
        {
            allowedChars.add( i );
        }
        if( addMinus )
        {
            allowedChars.add( (int) '-' );
        }
    }

    /**
     * Adds only the ASCII letters A to Z and a to z.
     */
    private void addLetters()
    {
        for( int i = (int) 'A'; i <= (int) 'Z'; i++ )
        {
            allowedChars.add( i );
        }
        for( int i = (int) 'a'; i <= (int) 'z'; i++ )
        {
            allowedChars.add( i );
        }
    }

    /**
     * Sets the text for this component.
     *
     * @param text to display
     */
    public void setText( String text )
    {
        // Does not set the updating flag, so a programmatic change restarts the validation timer
        // unless the caller uses setUpdating(true) first.
        textComponent.setText( text );
    }

    /**
     * Returns the displayed text.
     *
     * @return The text of the component.
     */
    public String getText()
    {
        return textComponent.getText();
    }

    /**
     * Sets the value of the component.
     *
     * @param value The value that should be displayed by the component.
     */
    public void setValue( Object value )
    {
        // Text areas ignore values. For the formatted field, this goes through
        // ValidationFormattedField.setValue, which restores the caret selection afterwards.
        if( textComponent instanceof JFormattedTextField )
        {
            JFormattedTextField formatedField = (JFormattedTextField) textComponent;
            formatedField.setValue( value );
        }
    }

    /**
     * Returns the value of the component. This is the result after the {@link Format} object has been applied to the
     * input. <br>
     * HINT: No error is shown when the field does not validate. If you are interested in the parse error use
     * {@link #isInputValid()} before calling this method to check if the value was parsable.
     *
     * @return the value object
     */
    public Object getValue()
    {
        // Empty or null text returns null without committing. Otherwise commitEdit parses with the
        // current formatter and stores the result as the field's value; on a parse failure the
        // result is null and no error is shown.
        if( textComponent instanceof JFormattedTextField )
        {
            JFormattedTextField formatedField = (JFormattedTextField) textComponent;
            String text = formatedField.getText();
            if( text != null && !text.isEmpty() )
            {
                try
                {
                    formatedField.commitEdit();
                    return formatedField.getValue();
                }
                catch( ParseException e )
                {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Add an action listener that is notified when the user stops the edit (pressed enter).
     * 
     * @param a the {@link ActionListener}
     */
    public void addActionListener( ActionListener a )
    {
        // Text areas ignore action listeners. The formatted field fires them on Enter, after
        // ValidationFormattedField has run isInputValid.
        if( textComponent instanceof JFormattedTextField )
        {
            JFormattedTextField formatedField = (JFormattedTextField) textComponent;
            formatedField.addActionListener( a );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFocusListener( FocusListener l )
    {
        // Redirected so callers see focus changes of the editing component rather than of the
        // panel.
        textComponent.addFocusListener( l );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addKeyListener( KeyListener l )
    {
        textComponent.addKeyListener( l );
    }

    /**
     * Adds an {@link DocumentListener} to the internal document.
     * 
     * @param l the DocumentListener
     */
    public void addDocumentListener( DocumentListener l )
    {
        textComponent.getDocument().addDocumentListener( l );
    }

    /**
     * Shows the given error message or removes the current error message.
     *
     * @param message the error message.
     */
    synchronized public void showError( String message )
    {
        // Always hides and empties the popup first. A message with an enabled field adds a padded
        // label, applies the error tint and border, and shows the popup. A message with a disabled
        // field displays nothing. A null message restores the defaults only while the field is
        // enabled.
        hidePopup();
        popupMenu.removeAll();
        if( message != null )
        {
            JLabel messageLabel = new JLabel( message )
            {
                private static final long serialVersionUID = 1L;

                {
                    // The instance initializer makes the label opaque so the error tint fills it.
                    setBackground( errorBackground );
                    setOpaque( true );
                }
            };
            if( textComponent.isEnabled() )
            {
                messageLabel.setBorder( BorderFactory.createEmptyBorder( 5, 20, 5, 20 ) );
                popupMenu.add( messageLabel );
                textComponent.setBackground( errorBackground );
                textComponent.setBorder( errorBorder );
                showPopup();
            }
        }
        else
        {
            if( textComponent.isEnabled() )
            {
                textComponent.setBackground( defaultBackground );
                textComponent.setBorder( defaultBorder );
            }
        }
    }

    /**
     * Sets a specific {@link Validator} for this component. It is checked before the default checks (number, date)
     * are done.
     *
     * @param validator the Validator
     */
    public void setValidator( Validator validator )
    {
        this.validator = validator;
    }

    /**
     * Checks if a valid value could be read from the field.
     *
     * @return true if the current text validates.
     */
    public boolean isInputValid()
    {
        // Unlike ValueChangeListener, this validates whether or not the field has focus, updates
        // the error display, and fires no VALIDITY event.
        String text = textComponent.getText();
        return validateText( text );
    }

    private boolean validateText( String text )
    {
        String errorMessage = getErrorMessage( text );
        showError( errorMessage );
        return errorMessage == null;
    }

    /**
     * Shows a popup menu when a error message must be shown.
     */
    synchronized public void showPopup()
    {
        // Shown only while the panel is on screen and the popup is hidden; the location is updated
        // first.
        if( isShowing() && !popupMenu.isVisible() )
        {
            updatePopupLocation();
            popupMenu.setVisible( true );
        }
    }

    private void updatePopupLocation()
    {
        if( !isShowing() )
        {
            hidePopup();
        }
        else
        {
            // The popup's top-left corner goes just below the panel's bottom-left corner: a panel
            // at screen (100, 200) with height 24 puts it at (100, 224).
            Point location = getLocationOnScreen();
            popupMenu.setLocation( location.x, location.y + getHeight() );
        }
    }

    /**
     * Hides the popup menu when visible.
     */
    public void hidePopup()
    {
        if( popupMenu.isVisible() )
        {
            popupMenu.setVisible( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Reached when the validation timer expires.
        changeSupport.firePropertyChange( VALUE_CHANGE, null, textComponent.getText() );
    }

    /**
     * Add listener to listen to the {@link #VALIDITY} property.
     *
     * @param l PropertyChangeListener
     */
    public void addChangeListener( PropertyChangeListener l )
    {
        changeSupport.addPropertyChangeListener( l );
        // Each registration immediately runs a full validation, which updates the error display,
        // and fires VALIDITY to all registered listeners, not only the new one.
        changeSupport.firePropertyChange( VALIDITY, null, Boolean.valueOf( isInputValid() ) );
    }

    /**
     * Removes a listener added with {@link #addChangeListener(PropertyChangeListener)}.
     *
     * @param l PropertyChangeListener
     */
    public void removeChangeListener( PropertyChangeListener l )
    {
        changeSupport.removePropertyChangeListener( l );
    }

    /**
     * Sets whether the text is currently changed programmatically; document changes then don't start the validation
     * timer.
     *
     * @param updating true when not the user changes the value
     */
    public void setUpdating( boolean updating )
    {
        this.updating = updating;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFocusOwner()
    {
        // ValueChangeListener uses this to decide between validating and clearing the error.
        return textComponent.isFocusOwner();
    }

    /**
     * Returns null for valid text, otherwise the message to show. Order: the validator, then the
     * empty-value rule, then parsing with the format. For a NumberFormat, the validator gets the
     * parsed number's string form: for example, "12.0" parses to 12 and is passed as "12". If
     * parsing fails, the raw text is passed.
     */
    private String getErrorMessage( String newValue )
    {
        if( validator != null )
        {
            String textToValidate = newValue;
            if( format instanceof NumberFormat )
            {
                NumberFormat numberFormat = (NumberFormat) format;
                try
                {
                    Number val = numberFormat.parse( newValue );
                    textToValidate = val.toString();
                }
                catch( ParseException e )
                {
                    // nothing to do
                }

            }
            String validMessage = validator.getErrorMessage( textToValidate );
            if( validMessage != null )
            {
                return validMessage;
            }
        }

        // Checked before the format parse, so an empty field with a non-empty emptyValue always
        // reports the localized not-set message with emptyValue as its argument.
        if( (newValue == null || newValue.isEmpty()) &&
            emptyValue != null && !emptyValue.toString().isEmpty() )
        {
            LicenseMessages messages = LicenseMessages.getInstance();
            String errorMsg = messages.getMessage( "error.notset.default", Locale.getDefault(), emptyValue );
            return errorMsg;
        }
        if( format != null )
        {
            try
            {
                Format formatIn = null;
                // Set while the value may be reset to null, so that change does not restart the
                // timer. The finally block always leaves the flag false, even if a caller had set
                // it true through setUpdating.
                updating = true;
                if( newValue != null && !newValue.isEmpty() )
                {
                    if( format instanceof NumberFormat )
                    {
                        ((NumberFormat) format).parse( newValue );
                    }
                    else if( format instanceof DateFormat )
                    {
                        ((DateFormat) format).parse( newValue );
                    }
                }
                else
                {
                    // Empty text clears the formatted field's value rather than being reported as
                    // an error.
                    if( textComponent instanceof JFormattedTextField )
                    {
                        ((JFormattedTextField) textComponent).setValue( null );
                    }
                }
            }
            catch( ParseException e )
            {
                // The parse failure message becomes the displayed error text.
                return e.getMessage();
            }
            finally
            {
                updating = false;
            }
        }
        return null;
    }

    /**
     * Reacts only to VALUE_CHANGE events carrying a String; its own VALIDITY events, which also
     * arrive here, are ignored. Without focus it only clears the error and fires no VALIDITY. With
     * focus it validates, shows the result, and fires VALIDITY as TRUE or FALSE.
     */
    private class ValueChangeListener implements PropertyChangeListener
    {
        public ValueChangeListener()
        {
        }

        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            if( VALUE_CHANGE.equals( evt.getPropertyName() ) && evt.getNewValue() instanceof String )
            {
                if( !isFocusOwner() )
                {
                    showError( null );
                    return;
                }
                String newValue = (String) evt.getNewValue();
                String errorMessage = getErrorMessage( newValue );
                showError( errorMessage );
                if( errorMessage != null )
                {
                    changeSupport.firePropertyChange( VALIDITY, null, Boolean.FALSE );
                }
                else
                {
                    changeSupport.firePropertyChange( VALIDITY, null, Boolean.TRUE );
                }
            }
        }
    }

    /**
     * Insertions and removals hide the popup at once and restart the timer unless updating is set,
     * so the message disappears while typing and can return 500 ms after the last edit. Attribute
     * changes are ignored.
     */
    private class DocumentChangeListener implements DocumentListener
    {
        public DocumentChangeListener()
        {
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
            hidePopup();
            timer.stop();
            if( !updating )
            {
                timer.start();
            }
        }

        @Override
        public void insertUpdate( DocumentEvent e )
        {
            hidePopup();
            timer.stop();
            if( !updating )
            {
                timer.start();
            }
        }

        @Override
        public void changedUpdate( DocumentEvent e )
        {
            // ignore it
        }
    }
}
