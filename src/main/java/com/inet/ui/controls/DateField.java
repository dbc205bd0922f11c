package com.inet.ui.controls;

import com.inet.viewer.DatePickerDialog;
import com.inet.viewer.DateUtil;
import com.inet.viewer.Log2;
import com.inet.viewer.ParamValue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Ein JTextfield, welches mit einem DatePicker kombiniert ist
 */

public class DateField extends JFormattedTextField {

    private static Icon icon = Log2.getImageIcon( "date.gif" ); //$NON-NLS-1$
    /**
     * A greyed copy of the same image, used when the field is disabled. The cast requires the
     * loaded icon to be an ImageIcon.
     */
    private static Icon disabledCalendarIcon = new ImageIcon( GrayFilter.createDisabledImage( ( (ImageIcon)icon ).getImage() ) );
    private final Color invalidBackground = new Color( 255, 179, 179 );

    private boolean showTime = true;
    private boolean invalid = false;
    private MouseInputAdapter mouseHandler = new DatePopupHandler();
    private boolean popupEnabled = false;

    /**
     * Creates a <code>DateField</code> without a date value for dates without time.
     */
    public DateField() {
        this( false );
    }

    /**
     * Creates a <code>DateField</code> without a date value. <code>DateFormat</code> will be selected based on
     * the dateAndTime flag
     * 
     * @param dateAndTime true, to allow dateTime fields
     */
    public DateField( boolean dateAndTime ) {
        // The flag picks both the default format and whether the picker offers a time.
        this( dateAndTime ? ParamValue.dateTimeFormats : ParamValue.dateFormats, dateAndTime );
    }

    /**
     * Creates a <code>DateField</code> with the specified format
     * 
     * @param format the format
     * @param dateAndTime true, to allow dateTime fields
     */
    public DateField( Format format, boolean dateAndTime ) {
        super( format );
        // Only a DateFormat gets its year pattern adjusted; any other Format is used as given.
        if( format instanceof DateFormat ) {
            DateUtil.fixYearPattern( (DateFormat)format );
        }
        showTime = dateAndTime;
        setColumns( 10 );
        addMouseListener( mouseHandler );
        addMouseMotionListener( mouseHandler );
        // While the field is marked invalid, each text insert or removal rechecks the background,
        // so it turns normal as soon as the text parses. changedUpdate reports attribute changes
        // only, not text, so it is ignored.
        getDocument().addDocumentListener( new DocumentListener() {
            public void removeUpdate( DocumentEvent e ) {
                // check for valid dates
                if( invalid ) {
                    updateBackground();
                }
            }

            public void insertUpdate( DocumentEvent e ) {
                // check for valid dates
                if( invalid ) {
                    updateBackground();
                }
            }

            public void changedUpdate( DocumentEvent e ) {
            }
        } );
    }

    /**
     * Marks the date as invalid (paints the field red)
     * 
     * @param invalid
     */
    public void setInvalid( boolean invalid ) {
        if( this.invalid != invalid ) {
            this.invalid = invalid;
            updateBackground();
        }
    }

    /**
     * updates the background; considers invalid state
     */
    private void updateBackground() {
        // The field is red only while it is flagged invalid and the current text does not parse. A
        // flagged field holding a parseable date keeps the normal colour.
        if( invalid && getDate() == null ) {
            setBackground( invalidBackground );
        } else {
            setBackground( isEnabled() ? UIManager.getColor( "TextField.background" ) : UIManager.getColor( "TextField.inactiveBackground" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Shows the DatePicker-Dialog when the icon is clicked
     */
    private class DatePopupHandler extends MouseInputAdapter {
        public void mouseReleased( MouseEvent e ) {
            if( !isEnabled() ) {
                return;
            }
            // Opens on a double click anywhere or a single click over the calendar icon; disabled
            // fields ignore both.
            if( e.getClickCount() > 1 || isOverIcon( e.getPoint() ) ) {
                Window w = SwingUtilities.getWindowAncestor( e.getComponent() );
                Point loc = getLocationOnScreen();
                // Decoration is switched off only while the picker is constructed and restored
                // afterwards, so other dialogs keep the global setting.
                boolean defLAFDecorated = JDialog.isDefaultLookAndFeelDecorated();
                if( defLAFDecorated ) {
                    JDialog.setDefaultLookAndFeelDecorated( false );
                }
                
                final DatePickerDialog datePicker;
                if( getDate() == null && showTime && popupEnabled ) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.set( GregorianCalendar.HOUR_OF_DAY,  0);
                    cal.set( GregorianCalendar.MINUTE,       0);
                    cal.set( GregorianCalendar.SECOND,       0);
                    cal.getTime();
                }
                
                // The picker is placed just below the field, aligned to its left edge on screen.
                if( w instanceof Dialog ) {
                    datePicker = new DatePickerDialog( (Dialog)w, loc.x, loc.y + getHeight(), getDate(), true, showTime );
                } else {
                    datePicker = new DatePickerDialog( (Frame)w, loc.x, loc.y + getHeight(), getDate(), true, showTime );
                }
                if( defLAFDecorated ) {
                    JDialog.setDefaultLookAndFeelDecorated( true );
                }
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        datePicker.requestFocusInWindow();
                    }
                } );
                Date selectedDate = datePicker.getSelectedDate();
                // A null selection leaves the field's value and focus unchanged.
                if( selectedDate != null ) {
                    setValue( selectedDate );
                    try {
                        commitEdit();
                    } catch( ParseException e1 ) {
                    }
                    // move the focus on after the popup is gone
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            transferFocus();
                        }
                    } );
                }
            }
        }

        public void mouseMoved( MouseEvent e ) {
            if( isOverIcon( e.getPoint() ) ) {
                setCursor( Cursor.getDefaultCursor() );
            }
            setCursor( isOverIcon( e.getPoint() ) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        }
    }

    /**
     * returns whether the point lies over the calendar icon
     * 
     * @param point
     * @return boolean
     */
    private boolean isOverIcon( Point point ) {
        // The click zone is the icon width plus 4 pixels at the right edge. Example: a 16 px icon
        // in a 100 px field covers x from 80 to 100.
        return getWidth() - point.x <= icon.getIconWidth() + 4;
    }

    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Drawn 2 px from the right edge and centred vertically; getInsets reserves the same icon
        // width + 2 so text never runs under the icon.
        int xpos = getWidth() - icon.getIconWidth() - 2;
        int ypos = ( getHeight() - icon.getIconHeight() ) / 2;
        if( isEnabled() ) {
            icon.paintIcon( this, g, xpos, ypos );
        } else {
            disabledCalendarIcon.paintIcon( this, g, xpos, ypos );
        }
    }

    public Insets getInsets() {
        Insets insets = super.getInsets();
        insets.right += icon.getIconWidth() + 2;
        return insets;
    }

    @Override
    public void commitEdit() throws ParseException {
        // allow empty string as value
        if( getText().trim().length() == 0 ) {
            setValue( null );
        } else {
            super.commitEdit();
        }
    }

    /**
     * Sets the date of this DateField
     * 
     * @param date
     */
    public void setDate( Date date ) {
        setValue( date );
    }

    /**
     * Returns the date set into this DateField
     * 
     * @return Date
     */
    public Date getDate() {
        try {
            // Parses the current text each time rather than returning the committed value. Text
            // the formatter rejects yields null.
            return (Date)getFormatter().stringToValue( getText() );
        } catch( ParseException e ) {
            return null;
        }
    }

    /**
     * Checks the datefield contents for validation
     * 
     * @throws ParseException
     */
    public void validateInput() throws ParseException {
        String text = getText();
        // Null or empty text passes without parsing, but whitespace-only text is still parsed.
        if( text != null && text.length() > 0 ) {
            // parse String value (if empty then it's value is null)
            getFormatter().stringToValue( text );
        }
    }

    /**
     * sets the popupEnabled flag
     * 
     * @param enabled
     */
    public void setPopupEnabled( boolean enabled ) {
        popupEnabled = enabled;
    }
}
