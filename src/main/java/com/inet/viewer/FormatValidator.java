/*
 * Watches a text field, optionally paired with a combo box, and re-parses its text with a
 * java.text.Format on every edit, focus gain or combo selection. It tints the field and shows a
 * small message under it. The constructor picks the format through updateFormat and registers
 * listeners only when a format exists. validateInput reads the value through getValue and parses
 * it. It then shows one of three messages: the reformatted "interpreted as" text, an
 * incomplete-input hint when matchesFormat finds a partial date-pattern match, or an invalid-input
 * hint. All messages reuse one panel and label, and the last one closes after five seconds, on a
 * click, on focus loss or when the combo list opens.
 */
package com.inet.viewer;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import com.inet.viewer.messages.Messages;

public class FormatValidator implements ActionListener, FocusListener, DocumentListener,
        PopupMenuListener {
    /**
     * The watched field; stays null when the constructor found no format, which makes unregister
     * return at once.
     */
    private JComponent component;
    /**
     * Raw type code; updateFormat and validateInput use it modulo 128, so a type of 134 is handled
     * like 6.
     */
    private int formatType;
    /**
     * Set before each message is shown; wrapMessage reads it to choose between HTML error text and
     * the "interpreted as" wording, and isInvalidInput exposes it to callers.
     */
    private boolean invalidInput;
    /**
     * Fires actionPerformed five seconds after the latest message; the source is not a combo box,
     * so that call hides the message and stops the timer.
     */
    private Timer timer;
    private Popup popup;
    private JLabel messageLabel;
    private JPanel messagePanel;
    private boolean popupShowing;
    /**
     * Screen point of the first message in a visible run; later messages reuse it, so the popup
     * stays put while the user keeps typing.
     */
    private Point popupLocation;
    private JComboBox comboBox;
    private boolean localized;
    /**
     * With this set, a parsed value must also be accepted by a String constructor of targetClass;
     * any failure there is reported as bad input.
     */
    private boolean useTargetClass;
    private Class targetClass;
    private Constructor targetConstructor;
    private Class[] stringArgTypes = new Class[] { String.class };
    /**
     * Captured at registration and put back by unregister.
     */
    private Color originalBackground;

    public static final Color NORMAL_BACKGROUND = new Color(255, 255, 225);
    public static final Color INVALID_POPUP_COLOR = new Color(1f, 0.7f, 0.7f);
    public static final Color INCOMPLETE_POPUP_COLOR = new Color(255, 227, 119);
    public static final Color INVALID_BACKGROUND = new Color(1f, 0.7f, 0.7f);
    /**
     * Null means the field is not validated; chosen by updateFormat or replaced directly by
     * setFormat.
     */
    private Format format;

    /**
     * Builds the shared message content once; each showPopup only swaps the label text and panel
     * color.
     */
    private FormatValidator(int formatType) {
        this.formatType = formatType;
        messageLabel = new JLabel();
        messagePanel = new JPanel();
        messagePanel.setOpaque(true);
        messagePanel.add(messageLabel);
        messagePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click on the message closes it at once.
                hidePopup();
                e.consume();
            }
        });
        messagePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY,
                Color.BLACK));

        timer = new Timer(5000, this);
    }

    public FormatValidator(JTextComponent component, JComboBox cmb, int formatType,
                           boolean localShortFormat) {
        this(formatType);
        // The format comes from formatType; when no case applies, nothing is registered and
        // component stays null.
        updateFormat();
        if (format == null) {
            // this component is not validated
            return;
        }
        this.localized = localShortFormat;

        // Every document change revalidates; a combo box adds selection events and a list-opening
        // event that closes the message.
        component.getDocument().addDocumentListener(this);
        if (cmb != null) {
            cmb.addActionListener(this);
            cmb.addPopupMenuListener(this);
            this.comboBox = cmb;
        }
        this.component = component;
        component.addFocusListener(this);
        this.originalBackground = component.getBackground();
    }

    /**
     * Maps the reduced type code to a format: 6 and 7 get a number format, 9 a date, 10 a time and
     * 15 a date-time format. localized selects fixed US formats, otherwise the shared ParamValue
     * formats are used. Any other code leaves the format null.
     */
    private void updateFormat() {
        format = null;
        switch (formatType % 128) {
            case 6:
                if (localized) {
                    format = NumberFormat.getInstance(Locale.US);
                } else {
                    format = ParamValue.numberFormat;
                }
                break;
            case 7:
                if (localized) {
                    format = NumberFormat.getInstance(Locale.US);
                } else {
                    format = ParamValue.numberFormat;
                }
                break;
            case 9:
                if (localized) {
                    format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
                } else {
                    format = ParamValue.dateFormats;
                }
                break;
            case 10:
                if (localized) {
                    format = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
                } else {
                    format = ParamValue.timeFormats;
                }
                break;
            case 15:
                if (localized) {
                    format = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                            DateFormat.MEDIUM, Locale.US);
                } else {
                    format = ParamValue.dateTimeFormats;
                }
                break;
        }
    }

    /**
     * Example with the US number format: "1000" parses and formats as "1,000", which differs, so
     * the field stays NORMAL_BACKGROUND and the message shows the interpreted text. "1,000"
     * formats to itself, so the message closes.
     */
    private void validateInput() {
        if (component instanceof JPasswordField)
            return;
        Object new_name = getValue();
        String theText;

        // Validation runs only for an enabled, visible, non-empty field whose combo list is
        // closed; otherwise the else branch resets the tint.
        String s = new_name.toString();
        /* Some (nummeric) JTextFields are monitored by this
         * method and parsing s as - fails,
         * so we ignore this string.
         */
        if (component.isEnabled()
                && component.isShowing()
                && new_name.toString().length() != 0
                && !(component instanceof JComboBox && ((JComboBox) component).isPopupVisible())
                && !(((formatType % 128) == 6
                || (formatType % 128) == 7)
                && s.equals("-"))) {
            try {
                // A balanced ParamValue is accepted without parsing at all.
                if (new_name instanceof ParamValue) {
                    if (((ParamValue) new_name).isBalanced()) {
                        hidePopup();
                        return;
                    } else {
                        /* A labelled parameter value is validated
                         * by its value part only.
                         */
                        String label = ((ParamValue) new_name).getDescription();
                        if (label != null && label.length() > 0) {
                            s = ((ParamValue) new_name).getValueString();
                        }
                    }
                }
                new_name = null;
                // Any exception from parsing or from the target-class constructor below ends up in
                // the catch and is reported to the user.
                Object obj = format.parseObject(s);
                String formatted = formatValue(obj);
                theText = formatted;
                if (useTargetClass) {
                    if (targetClass != null) {
                        // Object has no public constructor taking a String, so getConstructor
                        // would throw for every value; String is used in its place.
                        if (targetClass == Object.class) {
                            targetClass = String.class;
                        }
                        this.targetConstructor =
                                targetClass.getConstructor(stringArgTypes);
                        this.targetConstructor.newInstance(s);
                    }
                }

                // invalidInput must be cleared before showPopup, because wrapMessage reads it to
                // word the text as an interpretation rather than an error.
                invalidInput = false;
                if (formatted.equals(s)) {
                    hidePopup();
                } else {
                    // The message sits just below the field, in screen coordinates.
                    Point p = component.getLocationOnScreen();
                    p.y += component.getHeight();
                    showPopup(theText, NORMAL_BACKGROUND, p);
                }
                component.invalidate();
                component.setBackground(NORMAL_BACKGROUND);
            } catch (Exception ex) {
                // Show error popup message
                if (matchesFormat(format, s)) {
                    // Text that parses under some fragment of the date pattern counts as
                    // incomplete; anything else is invalid.
                    showIncompleteMessage();
                } else {
                    showInvalidMessage();
                }
            }
        } else {
            // When validation is skipped, a disabled field gets the look-and-feel disabled color
            // and any other field gets NORMAL_BACKGROUND.
            if (!component.isEnabled())
                component.setBackground(
                        UIManager.getDefaults().getColor("TextField.disabledBackground"));
            else
                component.setBackground(NORMAL_BACKGROUND);
            hidePopup();
        }
    }

    public String formatValue(Object value) {
        return format.format(value);
    }

    /**
     * Returns true only for SimpleDateFormat patterns, after unwrapping a FallbackFormat to its
     * first format; number formats always yield false. It tries every contiguous fragment of the
     * pattern, shortest first, and checks whether str survives a parse-and-format round trip.
     */
    private boolean matchesFormat(Format format, String str) {
        boolean matches = false;
        if (format instanceof FallbackFormat) {
            format = ((FallbackFormat) format).getFirstFormat();
        }
        if (format instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) format;
            String pattern = sdf.toPattern();
            // test every substring of the pattern, shortest first
            String subpattern = null;
            String patternTest = pattern;
            // break only leaves the inner loop; the outer loop keeps running, but matches can no
            // longer turn false.
            for (int i = 1; i <= pattern.length(); i++) {
                for (int start = 0; start <= pattern.length() - i; start++) {
                    String testpattern = pattern.substring(start, start + i);
                    // Each fragment becomes its own default-locale SimpleDateFormat; a fragment
                    // that cannot parse str throws and is skipped.
                    SimpleDateFormat testFormat = new SimpleDateFormat(testpattern);
                    try {
                        Date date = testFormat.parse(str);
                        String testStr = testFormat.format(date);
                        // remove "0" in case every field can have variable length
                        String removeZeros = str.replaceAll("0", "");
                        String testStr2 = testStr.replaceAll("0", "");
                        // Example: the fragment "dd.MM" parses "5.3" as 5 March and formats it as
                        // "05.03". With zeros stripped that becomes "5.3", which equals the input,
                        // so the text counts as incomplete.
                        if (str.equals(testStr)
                                || removeZeros.equals(testStr)
                                || str.equals(testStr2)
                                || removeZeros.equals(testStr2)) {
                            matches = true;
                            break; //break out of inner loop
                        }
                    } catch (Exception ex) {
                        // Ignore: we just try another.
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Sets invalidInput before showPopup so the text is HTML-wrapped. It then tints both message
     * and field with the invalid color and appends the format hint.
     */
    public void showInvalidMessage() {
        Point p = component.getLocationOnScreen();
        p.y += component.getHeight();
        invalidInput = true;
        String message = Messages.getMsg("prompt.invalid_input");
        showPopup(message + getFormatHint(), INVALID_POPUP_COLOR, p);
        component.setBackground(INVALID_BACKGROUND);
        component.invalidate();
    }

    /**
     * Same steps as showInvalidMessage, using the incomplete prompt and INCOMPLETE_POPUP_COLOR for
     * both message and field.
     */
    public void showIncompleteMessage() {
        Point p = component.getLocationOnScreen();
        p.y += component.getHeight();
        invalidInput = true;
        String message = Messages.getMsg("prompt.incomplete_input");
        showPopup(message + getFormatHint(), INCOMPLETE_POPUP_COLOR, p);
        component.setBackground(INCOMPLETE_POPUP_COLOR);
        component.invalidate();
    }

    /**
     * Switches on the full formatType, not the value modulo 128 that updateFormat uses, so 137
     * yields no pattern hint. Date types get the pattern of their shared format when it is a
     * SimpleDateFormat. NUMBER and CURRENCY get the expected-number text, and everything else gets
     * an empty string.
     */
    private String getFormatHint() {
        Format f = null;
        switch (this.formatType) {
            case 15:
                f = ParamValue.dateTimeFormats;
                break;
            case 9:
                f = ParamValue.dateFormats;
                break;
            case 10:
                f = ParamValue.timeFormats;
                break;
        }
        if (f instanceof SimpleDateFormat) {
            return Messages.formatMessageWithArg("prompt.format_must_be",
                    ((SimpleDateFormat) f).toPattern());
        } else if (formatType == Parameter.NUMBER || formatType == Parameter.CURRENCY) {
            return Messages.getMsg("prompt.expected_number");
        }
        return "";
    }

    /**
     * Shows a popup with the given text.
     *
     * @param text  The text. Can be HTML.
     * @param color The background color of the popup.
     * @param p     The popup position.
     */
    private void showPopup(String text, Color color, Point p) {
        // The wording depends on invalidInput, so callers set that flag before calling here.
        text = wrapMessage(text);

        messageLabel.setText(text);
        messagePanel.setBackground(color);

        // While a message is visible, the stored location wins over p, keeping the message in
        // place across updates.
        if (!popupShowing) {
            popupLocation = p;
        } else {
            p = popupLocation;
        }
        // Only one message exists at a time: the previous popup is hidden before a new one is
        // requested from the shared factory.
        if (popup != null)
            hidePopup();
        popup = PopupFactory.getSharedInstance().getPopup(
                component, messagePanel, p.x, p.y);
        popup.show();
        popupShowing = true;

        // Each new message restarts the five-second countdown.
        if (timer.isRunning()) {
            timer.restart();
        } else {
            timer.start();
        }
    }

    /**
     * Error text is wrapped in html tags as given; other text becomes the argument of the
     * interpreted-as message.
     */
    private String wrapMessage(String text) {
        if (invalidInput) {
            text = "<html>" + text + "</html>";
        } else {
            String message = Messages.formatMessageWithArg("prompt.interpreted_as", text);
            text = message;
        }
        return text;
    }

    /**
     * A text field without a combo box yields its text. With a combo box, the selected item is
     * used unless the box is editable and the item's text differs from the typed text. A JComboBox
     * component yields its selection.
     */
    private Object getValue() {
        Object value;
        if (component instanceof JPasswordField) {
            value = new String(((JPasswordField) component).getPassword());
        } else if (component instanceof JTextComponent) {
            String text = ((JTextComponent) component).getText();
            if (comboBox == null)
                return text;

            value = comboBox.getSelectedItem();
            // An editable combo box may still hold an old selected item;
            // then the typed text is used.
            if (component != null
                    && comboBox.isEditable()
                    && value != null
                    && !value.toString().equals(text)) {
                value = text;
            }

            // An empty string replaces a missing selection; validateInput then treats the field as
            // empty and skips parsing.
            if (value == null) {
                value = "";
            }
        } else if (component instanceof JComboBox) {
            value = ((JComboBox) component).getSelectedItem();
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Clearing popupShowing makes the next message take a fresh location; the popup reference
     * itself is kept.
     */
    public void hidePopup() {
        if (popup != null)
            popup.hide();
        popupShowing = false;
        if (timer.isRunning())
            timer.stop();
    }

    /**
     * Takes effect from the next validation; see validateInput for how cls is checked.
     */
    public void configureTarget(boolean useTargetClass, Class cls) {
        this.useTargetClass = useTargetClass;
        this.targetClass = cls;
    }

    /**
     * Only the format is recomputed; listeners stay as the constructor left them, so a validator
     * built without a format still watches nothing.
     */
    public void setFormatType(int type) {
        formatType = type;
        updateFormat();
    }

    /**
     * Detaches the listeners added at construction and restores the background captured then; it
     * does nothing for a validator that never registered.
     */
    public void unregister() {
        if (this.component == null) {
            return;
        }
        if (this.component instanceof JTextField) {
            ((JTextField) (this.component)).getDocument().removeDocumentListener(this);
        } else if (this.component instanceof JComboBox) {
            ((JComboBox) (this.component)).removeActionListener(this);
            ((JComboBox) (this.component)).removePopupMenuListener(this);
        }
        this.component.removeFocusListener(this);
        if (comboBox != null) {
            comboBox.removeActionListener(this);
            comboBox.removePopupMenuListener(this);
        }
        this.component.setBackground(this.originalBackground);
    }

    public boolean isInvalidInput() {
        return invalidInput;
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e) {
        validateInput();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate(DocumentEvent e) {
        validateInput();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate(DocumentEvent e) {
        validateInput();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // clicking on the arrow button, and selecting an item,
        // will trigger this event:
        if (e.getSource() instanceof JComboBox) {
            validateInput();
        } else {
            hidePopup();
        }
    }
    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */

    public void focusGained(FocusEvent e) {
        // Revalidating on focus gain brings the message back when the user returns to the field.
        validateInput();
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent e) {
        hidePopup();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent e) {
        // do nothing
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // do nothing
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Opening the combo list closes the message; validateInput also skips work while the list
        // stays visible.
        hidePopup();
    }

    /**
     * Replaces the format without touching formatType; a later setFormatType overwrites it.
     */
    public void setFormat(Format format) {
        this.format = format;
    }

}
