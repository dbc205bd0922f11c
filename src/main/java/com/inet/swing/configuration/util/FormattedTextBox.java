package com.inet.swing.configuration.util;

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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

/**
 * A FormattedTextBox contains a {@link JFormattedTextField} as an editable field
 * and a popup to display validation results.
 *
 */
public class FormattedTextBox extends JPanel implements ActionListener
{
	private final LocalChangeListener pcl = new LocalChangeListener();

	public static final String VALIDITY = "validity";

	public static final String VALUE_CHANGE = "valueChange";

	private final JTextComponent txtField;

	private final JPopupMenu errPopup = new JPopupMenu();

	private Color orgBGColor;

	private Border orgBorder;

	private Color errBGColor = new Color(0xff, 0xee, 0xee);

	private Color errBorderColor = new Color(0xa6, 0x00, 0x00);

	private Border errBorder;

	/**
	 * The source is pcl, so pcl must be declared above this field, because field initializers run
	 * in declaration order. Once initGui registers pcl, pcl validates every VALUE_CHANGE fired
	 * here and fires VALIDITY back on this same support.
	 */
	private PropertyChangeSupport pcs = new PropertyChangeSupport(pcl);

	private boolean insertSilent = false;

	private Validator validator;

	/**
	 * This timer does not repeat (set in initGui), and each expiry calls actionPerformed, which
	 * fires VALUE_CHANGE.
	 */
	private Timer timer = new Timer(500, this);

	private Format format;

	private JScrollPane scrollPane;

	private HashSet<Integer> allowedChars;

	private Number defaultNumber;

	private DocumentListener docListener;

	/**
	 * Create a new {@link FormattedTextBox} containing a {@link JFormattedTextField}.
	 */
	public FormattedTextBox() {
		this(null, false);
	}

	/**
	 * Create a new {@link FormattedTextBox} containing a {@link JFormattedTextField}.
	 *
	 * @param format
	 *            the field format for the text field - may be {@code null} in which case the same as for
	 *            the no-argument constructor {@link FormattedTextBox#FormattedTextBox()} is done
	 * @param defaultNumber
	 *            the {@link Number} that represents the default value (the value stored for empty
	 *            {@link JFormattedTextField}s)
	 */
	public FormattedTextBox(Format format, Number defaultNumber) {
		this(format, false);
		// This is assigned after the chained constructor, so the validation run during
		// construction does not see the default.
		this.defaultNumber = defaultNumber;
	}

	/**
	 * Create a new {@link FormattedTextBox} containing a {@link JTextArea} or a {@link JFormattedTextField}.
	 *
	 * @param expand
	 *            - {@code true} uses a {@link JTextArea}, {@code false} a {@link JFormattedTextField}
	 */
	public FormattedTextBox(boolean expand) {
		this(null, expand);
	}

	private FormattedTextBox(Format format, boolean expand) {
		this.format = format;
		txtField = createTextComponent(format, expand);

		if (format != null) {
			// Grouping is switched off before the formatter is built, so formatted values show no
			// grouping separator: 1234567 rather than 1,234,567.
			if (format instanceof NumberFormat) {
				((NumberFormat)format).setGroupingUsed(false);
			}
			setFormat(format);
		}

		initGui();
	}

	@Override
	public void setName(String name)
	{
		txtField.setName(name);
	}

	@Override
	public void setToolTipText(String tip)
	{
		super.setToolTipText(tip);
		txtField.setToolTipText(tip);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (enabled) {
			super.setEnabled(enabled);
			txtField.setEnabled(enabled);
			// This re-runs the value change path, which validates only if the field has focus and
			// otherwise clears errors.
			pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
		} else {
			// The error must be cleared while the field is still enabled, because addError
			// restores the original background and border only for an enabled field.
			addError(null);
			super.setEnabled(enabled);
			txtField.setEnabled(enabled);
		}
	}

	@Override
	public int getBaseline(int width, int height)
	{
		// The text area sits inside a scroll pane, so the top insets of both scroll pane borders
		// are added to its baseline.
		int i = txtField.getBaseline(width, height);
		if (scrollPane != null) {
			if (scrollPane.getBorder() != null) {
				Border border = scrollPane.getBorder();
				Insets borderInsets = border.getBorderInsets(scrollPane);
				if (borderInsets != null) {
					i += borderInsets.top;
				}
			}
			if (scrollPane.getViewportBorder() != null) {
				Border border = scrollPane.getViewportBorder();
				Insets borderInsets = border.getBorderInsets(scrollPane);
				if (borderInsets != null) {
					i += borderInsets.top;
				}
			}
		}

		return i;
	}

	private JTextComponent createTextComponent(Format currentFormat, boolean expand) {
		if (!expand) {
			JFormattedTextField txtCurrentField = new JFormattedTextField()
			{
				private static final long serialVersionUID = 1L;

				@Override
				protected void fireActionPerformed() {
					// Pressing Enter validates first, so the popup and colors match the input
					// before action listeners run.
					getValidity();
					super.fireActionPerformed();
				}

				@Override
				public void setText(String t) {
					super.setText(t);
				}

				@Override
				protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
					// Returning false leaves Escape unconsumed, so the field's own bindings skip
					// it and the key can reach enclosing components.
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						return false;
					}
					return super.processKeyBinding(ks, e, condition, pressed);
				}

				@Override
				public void setValue(final Object value) {

					Caret caret = getCaret();
					// The caret is read before super.setValue reformats the text and moves it.
					final int dot = caret == null ? 0 : caret.getDot();
					final int mark = caret == null ? 0 : getCaret().getMark();

					super.setValue(value);
					if (value == null) {
						return;
					}

					// restore the previous caret position and selection afterwards
					SwingUtilities.invokeLater(() ->
					{
						Caret currentCaret = getCaret();
						if (currentCaret != null) {
							// Setting the dot to the old mark and then moving it to the old dot
							// restores the selection with its original direction.
							currentCaret.setDot(mark);
							currentCaret.moveDot(dot);
						}
					});
				}
			};
			txtCurrentField.setColumns(10);
			// With COMMIT, text that does not parse stays in the field on focus loss instead of
			// reverting to the last valid value.
			txtCurrentField.setFocusLostBehavior(JFormattedTextField.COMMIT);
			return txtCurrentField;
		} else {
			return new JTextArea(3, 10);
		}
	}

	private void initGui()
	{
		setOpaque(false);
		orgBorder = txtField.getBorder();
		orgBGColor = txtField.getBackground();
		Insets insets = orgBorder.getBorderInsets(txtField);
		// The inner empty border reuses the original insets, so swapping borders shifts the text
		// only by the one-pixel line; insets of 2 on each side become 3.
		errBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(errBorderColor), BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder());
		if (txtField instanceof JTextArea) {
			JTextArea ta = (JTextArea)txtField;
			scrollPane = new JScrollPane(ta);
			add(scrollPane, BorderLayout.CENTER);
		} else {
			add(txtField, BorderLayout.CENTER);
		}

		// Set up timer to wait for user input before posting value change
		timer.setRepeats(false);

		txtField.getDocument().addDocumentListener(new LocalDocumentListener());

		// The popup must not take focus, because errors are shown only while the text field owns
		// focus, and losing focus clears them.
		errPopup.setFocusable(false);
		errPopup.setOpaque(false);
		errPopup.setUI(new BasicPopupMenuUI()
		{
			@Override
			public void installUI(JComponent c) {
				super.installUI(c);
			}

			@Override
			public Popup getPopup(JPopupMenu popup, int x, int y) {
				Popup pp = super.getPopup(popup, x, y);
				JPanel panel = (JPanel)popup.getParent();
				panel.setName("ValidationPopup.Panel");
				panel.setOpaque(false);
				return pp;
			}
		});
		errPopup.setBackground(errBGColor);
		errPopup.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, errBorderColor));

		// This must run after errBorder, orgBorder and orgBGColor are set, because registering
		// validates at once and addError may apply them.
		addChangeListener(pcl);

		txtField.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e) {
				// on a click into the unfocused field, restore the caret to the previous position clamped to the text
				if (!txtField.hasFocus()) {
					final int dot = txtField.getCaretPosition();
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run() {
							if (dot < 0) {
								txtField.setCaretPosition(0);
							} else if (dot > txtField.getDocument().getLength()) {
								txtField.setCaretPosition(txtField.getDocument().getLength());
							} else {
								txtField.setCaretPosition(dot);
							}

						}
					});
				}
			}
		});

		txtField.addFocusListener(new FocusAdapter()
		{

			@Override
			public void focusGained(FocusEvent e) {
				// Without a format nothing else triggers validation on entry. Setting the same
				// text again fires document events, which start the timer, so the input is
				// validated 500 ms after focus is gained.
				if (format == null) {
					txtField.setText(txtField.getText());
				}

			}

			@Override
			public void focusLost(FocusEvent e) {
				timer.stop();
				// The field no longer has focus here, so pcl clears any error instead of
				// validating. The second event goes to listeners added with
				// addPropertyChangeListener, which sit on the text field. Its old and new values
				// differ, so it always fires.
				pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
				txtField.firePropertyChange(VALUE_CHANGE, false, true);
			}
		});
		txtField.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentMoved(ComponentEvent e) {
				updatePopupLocation();
			}

			@Override
			public void componentResized(ComponentEvent e) {
				updatePopupLocation();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				updatePopupLocation();
			}
		});

		ComponentListener compListener = new ComponentListener()
		{

			@Override
			public void componentShown(ComponentEvent e) {
				updatePopupLocation();
			}

			@Override
			public void componentResized(ComponentEvent e) {
				updatePopupLocation();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				updatePopupLocation();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// A hidden panel is not showing, so this hides the popup.
				updatePopupLocation();
			}
		};
		addComponentListener(compListener);
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				Window windowForComponent = SwingUtilities.windowForComponent(txtField);
				if (windowForComponent != null) {
					// This runs one event later, when the field may already be in a window. If it
					// is not, window moves never reposition the popup.
					windowForComponent.addComponentListener(compListener);
				}
			}
		});
	}

	/**
	 * Set the field format of the associated {@link JFormattedTextField}.
	 *
	 * @param format
	 *            the new format
	 */
	public void setFormat(Format format) {
		this.format = format;

		if (txtField instanceof JFormattedTextField) {
			final JFormattedTextField ftf = (JFormattedTextField)txtField;
			DocumentFilter documentFilter = new DocumentFilter()
			{
				@Override
				public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
				{
					super.insertString(fb, offset, filter(string), attr);
				}

				@Override
				public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
				{
					super.replace(fb, offset, length, filter(text), attrs);
				}

				private String filter(String txt) {
					// A null set means no filtering, and a null string passes unchanged. If every
					// character is dropped, an empty string is inserted.
					if (allowedChars == null || txt == null) {
						return txt;
					}
					StringBuilder b = new StringBuilder();
					for (char ch : txt.toCharArray()) {
						if (allowedChars.contains((int)ch)) {
							b.append(ch);
						}
					}
					return b.toString();
				}
			};
			if (format instanceof DateFormat) {
				ftf.setFormatterFactory(new DefaultFormatterFactory(new DateFormatter((DateFormat)format)
				{
					private static final long serialVersionUID = 1L;

					@Override
					protected DocumentFilter getDocumentFilter() {
						return documentFilter;
					}
				}));
			} else if (format instanceof NumberFormat) {
				ftf.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter((NumberFormat)format)
				{
					private static final long serialVersionUID = 1L;

					@Override
					protected DocumentFilter getDocumentFilter() {
						return documentFilter;
					}
				}));
			} else if (format != null) {
				ftf.setFormatterFactory(new DefaultFormatterFactory(new InternationalFormatter(format)
				{
					private static final long serialVersionUID = 1L;

					@Override
					protected DocumentFilter getDocumentFilter() {
						return documentFilter;
					}
				}));
			}
		}

		// This must follow setting the factory, since it derives the allowed characters from the
		// field's current formatter. A plain Format leaves allowedChars as it was.
		parseFormats();
	}

	private void parseFormats() {
		if (txtField instanceof JFormattedTextField) {
			JFormattedTextField ftf = (JFormattedTextField)txtField;

			JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
			if (formatter instanceof NumberFormatter) {
				NumberFormatter nf = (NumberFormatter)formatter;
				Format currentFormat = nf.getFormat();
				if (currentFormat instanceof NumberFormat) {
					allowedChars = new HashSet<>();

					if (currentFormat instanceof DecimalFormat) {
						DecimalFormat decFormat = (DecimalFormat)currentFormat;
						char[] pattern = decFormat.toPattern().toCharArray();
						for (char pCh : pattern) {
							if ('0' == pCh || '#' == pCh) {
								addDigits(true);
							} else if ('.' == pCh) {
								allowedChars.add((int)'.');
								allowedChars.add((int)',');
							} else {
								// Any other pattern character is accepted literally, such as '%'
								// or 'E'.
								allowedChars.add((int)pCh);
							}
						}
					} else {
						// Only digits and '-' are allowed, so a decimal separator cannot be typed.
						addDigits(true);
					}
				}
			} else if (formatter instanceof DateFormatter) {
				allowedChars = new HashSet<>();
				DateFormatter df = (DateFormatter)formatter;
				Format currentFormat = df.getFormat();
				if (currentFormat instanceof SimpleDateFormat) {
					SimpleDateFormat sdf = (SimpleDateFormat)currentFormat;
					char[] pattern = sdf.toPattern().toCharArray();
					for (char pCh : pattern) {
						// Era, day name, AM/PM and zone names need letters, while numeric fields
						// take digits without '-'. A month may be a name or a number, and 'Z'
						// offsets like -0800 need '-'. For example, "dd.MM.yyyy" allows digits,
						// letters and '.'.
						if ('G' == pCh || 'E' == pCh || 'c' == pCh || 'a' == pCh || 'z' == pCh || 'v' == pCh) {
							addLetters();
						} else if ('y' == pCh || 'd' == pCh || 'h' == pCh || 'H' == pCh || 'm' == pCh || 's' == pCh || 'S' == pCh || 'k' == pCh || 'K' == pCh) {
							addDigits(false);
						} else if ('L' == pCh || 'M' == pCh) {
							addLetters();
							addDigits(false);
						} else if ('Z' == pCh) {
							addLetters();
							addDigits(true);
						} else {
							allowedChars.add((int)pCh);
						}
					}
				} else {
					// Without a pattern, only letters, digits and '-' pass, so separators such as
					// '.' or '/' are filtered out.
					addLetters();
					addDigits(true);
				}
			}
		}
	}

	/**
	 * @param isNegAllowed
	 *            whether the minus sign is allowed as well
	 */
	private void addDigits(boolean isNegAllowed) {
		for (int i = '0'; i <= '9'; i++) {
			allowedChars.add(i);
		}
		if (isNegAllowed) {
			allowedChars.add((int)'-');
		}
	}

	private void addLetters() {
		for (int i = 'A'; i <= 'Z'; i++) {
			allowedChars.add(i);
		}
		for (int i = 'a'; i <= 'z'; i++) {
			allowedChars.add(i);
		}
	}

	/**
	 * Forwards to {@link JFormattedTextField#setText(String)}.
	 *
	 * @param text
	 *            the String to use as the new text value
	 */
	public void setText(String text) {
		txtField.setText(text);
	}

	/**
	 * Forwards to {@link JFormattedTextField#getText()}.
	 *
	 * @return the text current associated with this text component
	 */
	public String getText()
	{
		return txtField.getText();
	}

	/**
	 * Forwards to {@link JFormattedTextField#setValue(Object)}.
	 *
	 * @param value
	 *            the new value to use when committing the current value
	 */
	public void setValue(Object value)
	{
		if (txtField instanceof JFormattedTextField) {
			JFormattedTextField ftf = (JFormattedTextField)txtField;
			ftf.setValue(value);
		}
	}

	/**
	 * Fire a {@link DocumentListener#changedUpdate(DocumentEvent)} on the {@link DocumentListener} provided with
	 * {@link #addDocumentListener(DocumentListener)}.
	 */
	public void fireChangeUpdateEvent() {
		if (docListener != null) {
			// The listener receives a null event and must accept it. Only the last listener passed
			// to addDocumentListener is kept here.
			docListener.changedUpdate(null);
		}
	}

	/**
	 * Forwards to {@link JFormattedTextField#getValue()}.
	 *
	 * @return the last valid value
	 */
	public Object getValue() {
		if (txtField instanceof JFormattedTextField) {
			JFormattedTextField ftf = (JFormattedTextField)txtField;
			String text = ftf.getText();
			// Empty text or text that does not parse gives null rather than the last committed
			// value. commitEdit runs first, so the result matches the current text.
			if (text != null && !text.isEmpty()) {
				try {
					ftf.commitEdit();
					return ftf.getValue();
				} catch (ParseException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Forwards to {@link JFormattedTextField#addActionListener(ActionListener)}.
	 *
	 * @param l
	 *            the ActionListener to add
	 */
	public void addActionListener(ActionListener l) {
		if (txtField instanceof JFormattedTextField) {
			JFormattedTextField ftf = (JFormattedTextField)txtField;
			ftf.addActionListener(l);
		}
	}

	@Override
	public void addFocusListener(FocusListener l) {
		txtField.addFocusListener(l);
	}

	@Override
	public void addKeyListener(KeyListener l) {
		txtField.addKeyListener(l);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// Calls made while the JPanel constructor runs see txtField still null, since the final
		// field is assigned only afterwards.
		if (txtField != null) {
			txtField.addPropertyChangeListener(listener);
		} else {
			super.addPropertyChangeListener(listener);
		}
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if (txtField != null) {
			txtField.addPropertyChangeListener(propertyName, listener);
		} else {
			super.addPropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * Listen to value change events on the underlying text component.
	 *
	 * @param listener
	 *            {@link DocumentListener}
	 */
	public void addDocumentListener(DocumentListener listener) {
		docListener = listener;
		txtField.getDocument().addDocumentListener(listener);
	}

	/**
	 * Add an error message to the popup. If {@code errorMsg} is {@code null}, clear the popup.
	 *
	 * @param errorMsg
	 *            the error message to be added to the popup
	 */
	public synchronized void addError(String errorMsg)
	{
		hidePopup();
		errPopup.removeAll();
		if (errorMsg != null) {
			JLabel item = new JLabel(errorMsg)
			{
				private static final long serialVersionUID = 1L;

				{
					setBackground(errBGColor);
					setOpaque(true);
				}
			};
			// A disabled field gets neither popup nor error colors, and the message is dropped.
			if (txtField.isEnabled()) {
				item.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
				errPopup.add(item);
				txtField.setBackground(errBGColor);
				txtField.setBorder(errBorder);
				showPopup();
			}
		} else if (txtField.isEnabled()) {
			txtField.setBackground(orgBGColor);
			txtField.setBorder(orgBorder);
		}
	}

	/**
	 * Set the border of the input field while the input is valid.
	 *
	 * @param border the border
	 */
	public void setOrgBorder(Border border) {
		if (txtField.getBorder() == orgBorder) {
			txtField.setBorder(border);
		}
		orgBorder = border;
	}

	/**
	 * Set a {@link Validator} instance used for validation of the field input. In addition, the input is checked
	 * against the field format.
	 *
	 * @param validator
	 *            the validator to be used to check the input
	 */
	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}

	/**
	 * Determine whether the field input is valid according to the {@link Validator} configured or the field format.
	 *
	 * @return {@code false} if the field input was marked invalid, {@code true} if the field input was successfully
	 *         validated
	 */
	public boolean getValidity() {
		return getValidity(txtField.getText());
	}

	private boolean getValidity(String key) {
		String validate = doValidate(key);
		// Validating also updates the popup and the field colors.
		addError(validate);
		return validate == null;
	}

	/**
	 * Display the error message popup.
	 */
	public synchronized void showPopup() {
		if (isShowing() && !errPopup.isVisible()) {
			updatePopupLocation();
			errPopup.setVisible(true);
		}
	}

	private void updatePopupLocation()
	{
		// determine popup position just below the field component
		if (!isShowing()) {
			hidePopup();
			return;
		}
		// getLocationOnScreen throws for a component that is not showing, hence the check above.
		// For a panel at (100, 200) with height 24, the popup goes to (100, 224).
		Point p = getLocationOnScreen();
		errPopup.setLocation(p.x, p.y + getHeight());
	}

	/**
	 * Hide the error message popup.
	 */
	public void hidePopup() {
		if (errPopup.isVisible())
			errPopup.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
	}

	/**
	 * Register a {@link PropertyChangeListener} that listens to state change events of the text field.
	 *
	 * @param listener
	 *            the {@link PropertyChangeListener} to be registered
	 */
	public void addChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
		// Every registration validates at once and fires VALIDITY to all registered listeners; it
		// also shows or clears the error.
		pcs.firePropertyChange(VALIDITY, null, getValidity());
	}

	/**
	 * Unregister a {@link PropertyChangeListener} (see {@link #addChangeListener(PropertyChangeListener)}).
	 *
	 * @param listener
	 *            the {@link PropertyChangeListener} to be removed
	 */
	public void removeChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Modify the behavior on document changes - if {@code silent}, changes of the text do not start the delayed
	 * value change notification.
	 *
	 * @param silent
	 *            if {@code true}, document changes do not trigger a value change, if {@code false} they do
	 */
	public void setInsertSilent(boolean silent) {
		this.insertSilent = silent;
	}

	/**
	 * @see java.awt.Component#isFocusOwner()
	 */
	@Override
	public boolean isFocusOwner()
	{
		return txtField.isFocusOwner();
	}

	private String doValidate(String value) {
		if (validator != null) {
			String valueToValidate = value;
			if (format instanceof NumberFormat) {
				// Parsing turns locale text into the Number's toString form, so German "1,5"
				// becomes "1.5". parse reads only a leading number, so "12abc" reaches the
				// validator as "12".
				NumberFormat nf = (NumberFormat)format;
				try {
					// validate the parsed number instead of the locale specific text
					valueToValidate = nf.parse(value).toString();
				} catch (ParseException e) {
					// ignore this, just check the original text
				}
			}
			String errorMsg = validator.isValid(valueToValidate);
			if (errorMsg != null) {
				return errorMsg;
			}
		}

		// When a non-empty default exists, an empty field is reported with a message naming that
		// default.
		if (value == null || value.isEmpty()) {
			boolean emptyDefaultValue = defaultNumber == null || defaultNumber.toString().isEmpty();
			if (!emptyDefaultValue) {
				return GUIUtils.MSG.getMsg("error.notset.default", new Object[] { defaultNumber });
			}
		}

		if (format != null) {
			try {
				Object parsedValue = null;
				// Clearing the value below rewrites the text and fires document events; this flag
				// keeps them from restarting the timer. The finally block always leaves the flag
				// false, even if setInsertSilent(true) was called earlier.
				insertSilent = true;
				if (value != null && !value.isEmpty()) {
					if (format instanceof NumberFormat) {
						parsedValue = ((NumberFormat)format).parse(value);
					} else if (format instanceof DateFormat) {
						parsedValue = ((DateFormat)format).parse(value);
					}
				} else {
					if (txtField instanceof JFormattedTextField) {
						JFormattedTextField ftf = (JFormattedTextField)txtField;
						ftf.setValue(null);
					}
				}
				// Only whether parsing throws decides the result; formats other than number and
				// date accept any text.
				return null;
			} catch (ParseException e) {
				return e.getMessage();
			} finally {
				insertSilent = false;
			}
		} else {
			return null;
		}
	}

	/**
	 * @see java.awt.Component#requestFocus()
	 */
	@Override
	public void requestFocus() {
		txtField.requestFocus();
	}

	private class LocalDocumentListener implements DocumentListener
	{
		@Override
		public void removeUpdate(DocumentEvent e) {
			hidePopup();
			timer.stop();
			if (!insertSilent) {
				// Every edit restarts the one-shot 500 ms timer, so three keys typed 200 ms apart
				// yield one VALUE_CHANGE 500 ms after the last key.
				timer.start();
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			hidePopup();
			timer.stop();
			if (!insertSilent) {
				timer.start();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			// Text component attributes have changed, but this doesn't affect our validation
		}
	}

	/**
	 * {@link java.beans.PropertyChangeListener} that updates our {@link PropertyChangeSupport pcs} in order to notify
	 * listeners registered with {@link FormattedTextBox#addChangeListener(PropertyChangeListener)}.
	 */
	private class LocalChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pce) {

			if (VALUE_CHANGE.equals(pce.getPropertyName())) {
				if (pce.getNewValue() instanceof String) {
					if (!txtField.isFocusOwner()) {
						// no validation warnings are added as long as the textField does not have the focus
						addError(null);
						return;
					}

					String input = (String)pce.getNewValue();
					String errorMsg = doValidate(input);
					addError(errorMsg);
					if (errorMsg != null) {
						// The old value is null, so every result fires, even one equal to the
						// last.
						pcs.firePropertyChange(VALIDITY, null, Boolean.FALSE);
					} else {
						pcs.firePropertyChange(VALIDITY, null, Boolean.TRUE);
					}
				}
			}
		}
	}
}
