package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import com.inet.viewer.messages.Messages;

/**
 * Panel containing a text component for input and an additional button to
 * denote a <code>no value</code> input.
 */
public class NullableTextPanel extends JPanel implements ActionListener {

    private final JTextComponent textField;

    private JToggleButton noValueToggle;

    private final String noValueText;

    private String savedText;

    private final Component contentComponent;

    public NullableTextPanel(JTextComponent textField, Component contentComponent) {

        this.textField = textField;
        this.contentComponent = contentComponent;
        // buildUi runs before noValueText is assigned; buildUi does not read it.
        buildUi();
        this.noValueText = "<No Value>";
    }

    private void buildUi() {

        setLayout(new BorderLayout(5, 5));
        setName("pnlContent");
        // A name set by the caller is kept.
        if (this.textField.getName() == null) {
            this.textField.setName("txtEntry");
        }

        ImageIcon img = Log2.getImageIcon("icn_null.png");
        noValueToggle = new JToggleButton(img);
        noValueToggle.setSize(new Dimension(24, 24));
        noValueToggle.setPreferredSize(new Dimension(24, 24));
        noValueToggle.setMaximumSize(new Dimension(24, 24));
        noValueToggle.setName("btnNoValue");
        noValueToggle.addActionListener(this);
        noValueToggle.setToolTipText(Messages.getMsg("novalue.tooltip"));

        add(contentComponent, BorderLayout.CENTER);
        add(noValueToggle, BorderLayout.EAST);
    }

    /**
     * Returns the text value for this panel.
     *
     * @return text value. null for <code>no value</code>.
     */
    public String getText() {
        // While the toggle is selected, the field displays the marker text, but null is returned
        // instead of it.
        if (noValueToggle.isSelected()) {
            return null;
        }
        return this.textField.getText();
    }

    /**
     * Action to be fired when the <code>no value</code> state changes.
     */
    public void actionPerformed(ActionEvent e) {

        // Selecting saves the current text and shows the marker, and deselecting restores it. Each
        // selection overwrites savedText, so only the latest value survives.
        if (noValueToggle.isSelected()) {
            this.textField.setEnabled(false);
            this.savedText = this.textField.getText();
            this.textField.setText(noValueText);

        } else {
            this.textField.setEnabled(true);
            this.textField.setText(this.savedText);
            this.textField.requestFocusInWindow();
        }
    }

    /**
     * Adds or removes the <code>no value</code> button of this panel according to
     * the <code>visible</code> parameter.
     * @param visible <code>true</code> to show the <code>no value</code> button,
     *                <code>false</code> to hide it.
     */
    public void setNoValueButtonVisible(boolean visible) {

        if (visible) {
            // The isAncestorOf check keeps the button from being added twice.
            if (!this.isAncestorOf(noValueToggle)) {
                add(noValueToggle, BorderLayout.EAST);
                invalidate();
                revalidate();
            }
        } else {
            if (this.isAncestorOf(noValueToggle)) {
                // restore the text that was replaced by the no-value marker
                if (noValueToggle.isSelected()) {
                    this.textField.setText(savedText);
                    noValueToggle.setSelected(false);
                }

                remove(noValueToggle);
                invalidate();
                revalidate();
                // The toggle is deselected before removal, so getText returns the field text.
                this.textField.setEnabled(true);
            }
        }
    }

    /**
     * Depending on the passed value, switches the <code>no value</code>
     * button on or off.
     */
    public void setNoValueSelected(boolean selected) {

        // change state only if it really changes, since doClick() toggles the button
        if (this.noValueToggle.isSelected() != selected) {
            // doClick fires actionPerformed, so the text is saved or restored just as for a user
            // click.
            this.noValueToggle.doClick();
        }
    }
}
