package com.inet.lib.g.components;

import com.inet.lib.g.events.ChangeListenerSource;
import com.inet.lib.g.events.ComponentFactory;
import com.inet.lib.state.StateChangeEvent;
import com.inet.lib.state.StateChangeListener;
import com.inet.lib.state.StateNotifier;
import com.inet.lib.log.ValidationError;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An editable text pane that filters unwanted characters and shows its content
 * in the error color if the content is invalid or too long.
 */
public abstract class ValidatedTextPane extends JTextPane implements ChangeListenerSource {

	/**
	 * A document that filters unwanted input.
	 */
	private class FilteredDocument extends DefaultStyledDocument {

		/**
		 * Rejects the whole string if any one character is not in getAllowedCharacters(), so a
		 * paste with a single disallowed character inserts nothing. A null string is ignored.
		 * Validation runs only after an accepted insert.
		 */
		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}
			// Verify input character.
			for (int i = 0; i < str.length(); i++) {
				// getAllowedCharacters() is called once per character and must not return null,
				// since indexOf on null throws.
				if (getAllowedCharacters().indexOf(str.charAt(i)) == -1) {
					return;
				}
			}

			// Insert valid character.
			super.insertString(offs, str, a);

			// Trigger validation.
			updateError();
		}

		/**
		 * Plain removals such as backspace do not revalidate. Only the first removal after
		 * setText("") does, because an empty text inserts nothing and so would never reach
		 * updateError. Clearing the flag limits this to that one removal.
		 */
		@Override
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);
			if (textEmpty) {
				textEmpty = false;
				updateError();
			}
		}
	}

	/** Color for invalid content. */
	private Color errorColor;

	/** Current error or &quot;null&quot; if the contents are valid. */
	private ValidationError error;

	/** The document of this text pane. */
	private DefaultStyledDocument document;

	/** The attributes that control the style of the text. */
	private SimpleAttributeSet attributes;

	/** Special object that validates the contents. */
	private ComponentFactory validator;

	/** The maximum length of the contents. */
	private int maximumLength;

	/** List of change listeners. */
	private StateNotifier listeners;

	/** <var>true</var> if the content has been set to an empty text. */
	private boolean textEmpty;

	/**
	 * Creates a new ValidatedTextPane.
	 *
	 * @param errorColor color that is used for invalid content
	 */
	public ValidatedTextPane(Color errorColor) {
		setDocument(new FilteredDocument());
		setBorder(new BevelBorder(BevelBorder.LOWERED));

		// The cast depends on the FilteredDocument installed just above. Keep this line after
		// setDocument.
		document = (DefaultStyledDocument) getDocument();
		attributes = new SimpleAttributeSet();
		validator = null;

		this.errorColor = errorColor;
		maximumLength = 0;
		error = null;
		listeners = new StateNotifier();

		// Seeds the style with the current foreground so that valid text keeps the normal color
		// until the first updateColors.
		StyleConstants.setForeground(attributes, getForeground());
	}

	/**
	 * Set the maximum length of the text in this control. <code>0</code> means
	 * this text field has no maximum length.
	 * <p>
	 * Default value is <code>0</code>.
	 *
	 * @param maximumLength the maximum length
	 */
	public void setMaximumLength(int maximumLength) {
		this.maximumLength = maximumLength;
	}

	/**
	 * Return the maximum length of the text in this control.
	 *
	 * @return the maximum length
	 */
	public int getMaximumLength() {
		return maximumLength;
	}

	/**
	 * Return the current length of the text.
	 *
	 * @return length
	 */
	public int getLength() {
		return document.getLength();
	}

	/**
	 * Add a listener that is informed if the state of this editor has been
	 * changed.
	 *
	 * @param listener a listener
	 */
	@Override
	public void addChangeListener(StateChangeListener listener) {
		listeners.addStateChangeListener(listener);
	}

	/**
	 * Remove a listener that is informed if the state of this editor has been
	 * changed.
	 *
	 * @param listener a listener
	 */
	@Override
	public void removeChangeListener(StateChangeListener listener) {
		listeners.removeStateChangeListener(listener);
	}

	/**
	 * Establishes a validator that checks if this editor contains valid data.
	 *
	 * @param validator the validator
	 *
	 * @throws IllegalArgumentException if null is passed
	 */
	public void setValidator(ComponentFactory validator) {
		if (validator == null) {
			throw new IllegalArgumentException();
		}
		this.validator = validator;
	}

	/**
	 * This component is never a focus cycle root.
	 *
	 * @return false
	 */
	@Override
	public boolean isFocusCycleRoot() {
		return false;
	}

	/**
	 * This component does not manage focus.
	 *
	 * @return false
	 */
	@Override
	public boolean isManagingFocus() {
		return false;
	}

	/**
	 * Return a set of characters that are allowed within this editor.
	 *
	 * @return the characters
	 */
	protected abstract String getAllowedCharacters();

	/**
	 * Return <var>true</var> if no error was detected in the content of this
	 * component.
	 *
	 * @return <var>true</var> if valid
	 */
	@Override
	public boolean isContentValid() {
		return error == null;
	}

	/**
	 * Return the error that was detected in this editor or <var>null</var> if the
	 * current content of this editor is valid.
	 *
	 * @return the error to indicate invalid user input
	 */
	public ValidationError getError() {
		return error;
	}

	/**
	 * Sets the foreground color of this editor. The color is applied to the text
	 * now if this component is valid.
	 *
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		// Swing can call setForeground while the superclass is still being constructed, before
		// attributes is assigned. Hence the null check.
		if (isValid() && attributes != null) {
			StyleConstants.setForeground(attributes, getForeground());
			document.setCharacterAttributes(0, document.getLength(), attributes, false);
		}
	}

	/**
	 * Set the color that is used when an invalid content is found.
	 *
	 * @param color the color, <var>null</var> for red
	 */
	public void setErrorColor(Color color) {
		// A null color falls back to red, so getErrorColor never returns null after this call.
		errorColor = (color != null) ? color : Color.red;
		if (!isValid()) {
			StyleConstants.setForeground(attributes, errorColor);
			document.setCharacterAttributes(0, document.getLength(), attributes, false);
		}
	}

	/**
	 * Return the error color.
	 *
	 * @return the color
	 */
	public Color getErrorColor() {
		return errorColor;
	}

	/**
	 * Update the enabled state.
	 * 
	 * @param enabled false to disable this component
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Recolors with the stored error and does not revalidate. A disabled pane always uses the
		// disabled text color.
		updateColors(error);
	}

	/**
	 * Compute the error and updates the listeners if the error has been changed.
	 */
	public final void updateError() {
		ValidationError lastError = error;
		// computeError takes precedence. The validator is consulted only when computeError reports
		// no error.
		error = computeError();
		if (error == null && validator != null) {
			error = validator.createComponent(this);
		}
		updateColors(error);

		// Compares by identity, so a new but equal error object still notifies the listeners.
		if (lastError != error) {
			listeners.fireStateChange(StateChangeEvent.create(this, error));
		}
	}

	/**
	 * Color precedence: disabled, then error, then over-length, then normal. Over-length only
	 * changes the color and never sets error. With maximumLength 5 and six characters, the text
	 * turns red while isContentValid stays true.
	 */
	private void updateColors(ValidationError errorToTest) {
		if (isEnabled()) {
			if (errorToTest == null) {
				if (maximumLength > 0) {
					if (document.getLength() > maximumLength) {
						StyleConstants.setForeground(attributes, getErrorColor());
					} else {
						StyleConstants.setForeground(attributes, getForeground());
					}
				} else {
					StyleConstants.setForeground(attributes, getForeground());
				}
			} else {
				StyleConstants.setForeground(attributes, getErrorColor());
			}
		} else {
			StyleConstants.setForeground(attributes, getDisabledTextColor());
		}
		// Applies the color to the whole text. Passing false merges it into the existing
		// attributes instead of replacing them.
		document.setCharacterAttributes(0, document.getLength(), attributes, false);
	}

	/**
	 * Get the current error.
	 *
	 * @return the error
	 */
	protected abstract ValidationError computeError();

	/**
	 * Overridden since empty content has a special behavior.
	 *
	 * @param text text to set
	 *
	 * @see javax.swing.text.JTextComponent#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		// A null text throws here. The flag must be set before super.setText so the remove
		// triggered by it can see the flag.
		textEmpty = text.length() == 0;
		super.setText(text);
	}
}
