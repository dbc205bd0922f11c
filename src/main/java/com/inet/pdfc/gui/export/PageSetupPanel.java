/*
 * Builds the page-range and orientation controls of an export dialog and keeps them in step with
 * the PrintRequestAttributeSet supplied by the owning ExportPanel. setPageCount reads that set
 * into the controls while the updating flag mutes the listeners, clamps the from and to fields to
 * the new count, and then writes back once through applyAttributes. User edits reach
 * applyAttributes through item listeners on the radio buttons, through value listeners on the two
 * number fields, and through a document listener that waits for a pause in typing. applyAttributes
 * updates the set and fires PAGE_RANGE_PROPERTY or ORIENTATION_PROPERTY when the stored value
 * changes.
 */
package com.inet.pdfc.gui.export;

import com.inet.lib.g.components.NumberRangeField;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCTiledBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import sun.print.SunPageSelection;

/**
 * Panel for setting the page range and orientation for the ExportPanel.
 */
public class PageSetupPanel extends JPanel {
    /**
     * PageRange change property if page range has changed
     */
    public static final String PAGE_RANGE_PROPERTY = "pageRangeProperty";
    /**
     * Orientation change property if orientation has changed
     */
    public static final String ORIENTATION_PROPERTY = "orientationProperty";
    /**
     * Default width
     */
    public static final int DEFAULT_WIDTH = 125;
    /**
     * Provides the attribute set; every read and write of page range and orientation goes through
     * its getAttributes.
     */
    private ExportPanel attributeSource;
    private JRadioButton allPagesButton;
    private NumberRangeField fromField;
    private NumberRangeField toField;
    private JRadioButton rangeButton;
    /**
     * Stays -1 until setPageCount first runs, which also keeps the notice from showing on that
     * first call. While it is 0 or less, the field listeners accept any committed value.
     */
    private int pageCount = -1;
    private Color foreground = Color.black;
    private JLabel fromLabel;
    private JLabel toLabel;
    /**
     * True while setPageCount pushes attribute values into the controls, so the listeners skip
     * their own apply calls and the method applies once at the end.
     */
    private boolean updating;
    /**
     * Each document change restarts it with a 1200 ms initial delay, so applyAttributes runs after
     * the user pauses typing instead of on every keystroke.
     */
    private Timer delayTimer;
    /**
     * Shown when the page count changes after it was first set.
     */
    private PageCountNotice messagePanel = new PageCountNotice();
    private JRadioButton portraitButton;
    private JRadioButton landscapeButton;

    /**
     * Create a new instance.
     *
     * @param source source for the attributes.
     */
    public PageSetupPanel(ExportPanel source) {
        attributeSource = source;
        buildLayout();
        bind();
        delayTimer = new Timer(1, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyAttributes();
            }
        });
    }

    private void buildLayout() {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        final TitledBorder titledBorder = new TitledBorder(Messages.getMsg("Export.printerDialog.areaPages.title")) {
            @Override
            public Insets getBorderInsets(Component c, Insets insets) {
                Insets itemInsets = super.getBorderInsets(c, insets);
                // Reduces the bottom inset the titled border reports by two pixels, tightening the
                // space below the last row.
                itemInsets.bottom = itemInsets.bottom - 2;
                return itemInsets;
            }
        };
        titledBorder.setTitleColor(Color.black);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 5, 5, 0), titledBorder));
        setOpaque(false);

        // Its label is set in setPageCount, once the total page count is known.
        allPagesButton = new JRadioButton("");
        allPagesButton.setSelected(true);
        allPagesButton.setForeground(foreground);

        rangeButton = new JRadioButton(Messages.getMsg("Export.printerDialog.areaPages.pageRange.range"));
        rangeButton.setForeground(foreground);
        rangeButton.setBorder(new EmptyBorder(8, 4, 0, 0));

        ButtonGroup group = new ButtonGroup();
        group.add(rangeButton);
        group.add(allPagesButton);

        // DecimalFormat "0" formats whole numbers, and COMMIT_OR_REVERT reverts text that does not
        // parse when focus leaves the field.
        fromField = new NumberRangeField(new DecimalFormat("0"));
        fromField.setValue(1);
        fromField.setColumns(3);
        fromField.setMinimum(1, true);
        fromField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        fromField.setBorder(new PDFCTiledBorder());

        toField = new NumberRangeField(new DecimalFormat("0"));
        toField.setColumns(3);
        toField.setMinimum(1, true);
        toField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        toField.setBorder(new PDFCTiledBorder());

        JPanel rangePanel = new JPanel();
        rangePanel.setOpaque(false);
        rangePanel.setBackground(getBackground());

        fromLabel = new JLabel(Messages.getMsg("Export.printerDialog.areaPages.pageRange.from"));
        fromLabel.setForeground(foreground);
        rangePanel.add(fromLabel);
        rangePanel.add(fromField);

        toLabel = new JLabel(Messages.getMsg("Export.printerDialog.areaPages.pageRange.to"));
        toLabel.setForeground(foreground);
        rangePanel.add(toLabel);
        rangePanel.add(toField);

        portraitButton = new JRadioButton(Messages.getMsg("Export.exportPanel.exportType.pdf.portrait"));
        landscapeButton = new JRadioButton(Messages.getMsg("Export.exportPanel.exportType.pdf.landscape"));
        // Landscape is preselected until setPageCount reads an orientation from the attribute set.
        landscapeButton.setSelected(true);
        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(portraitButton);
        btnGroup.add(landscapeButton);

        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(allPagesButton)
                .addGroup(layout.createSequentialGroup().addComponent(rangeButton).addComponent(rangePanel))
                .addGroup(layout.createSequentialGroup().addComponent(landscapeButton).addComponent(portraitButton))
                .addComponent(messagePanel)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(allPagesButton)
                .addGroup(layout.createParallelGroup().addComponent(rangeButton).addComponent(rangePanel))
                .addGroup(layout.createParallelGroup().addComponent(landscapeButton).addComponent(portraitButton))
                .addComponent(messagePanel)
        );
    }

    private void bind() {
        // Typing into either field switches to the range option, and that selection then applies
        // the range through the item listener.
        KeyAdapter toKeyListener = new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                rangeButton.setSelected(true);
            }
        };

        fromField.addKeyListener(toKeyListener);
        toField.addKeyListener(toKeyListener);
        fromField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (updating) {
                    return;
                }
                if (evt.getPropertyName().equals("value")) {
                    Number num = (Number) evt.getNewValue();
                    // Rejects a committed value outside 1..pageCount by restoring the previous
                    // value. With pageCount 10, entering 12 puts the old value back; while
                    // pageCount is 0 or less, the check is skipped.
                    if (pageCount > 0 && (num == null || num.intValue() < 1 || num.intValue() > pageCount)) {
                        fromField.setValue(evt.getOldValue());
                    } else {
                        applyAttributes();
                    }
                }
            }
        });

        toField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (updating) {
                    return;
                }
                if (evt.getPropertyName().equals("value")) {
                    Number num = (Number) evt.getNewValue();
                    // Same bounds rule as the from field.
                    if (pageCount > 0 && (num == null || num.intValue() < 1 || num.intValue() > pageCount)) {
                        toField.setValue(evt.getOldValue());
                    } else {
                        applyAttributes();
                    }
                }
            }
        });
        SelectAllFocusAdapter selectAllFocusAdapter = new SelectAllFocusAdapter(this);
        fromField.addFocusListener(selectAllFocusAdapter);
        toField.addFocusListener(selectAllFocusAdapter);

        DocumentListener documentListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                restartTimer();
            }

            public void insertUpdate(DocumentEvent e) {
                restartTimer();
            }

            public void changedUpdate(DocumentEvent e) {
                restartTimer();
            }

            // Every text edit, even a partial number, restarts the timer, so a burst of keystrokes
            // collapses into one apply once typing stops.
            private void restartTimer() {
                if (updating) {
                    return;
                }
                if (delayTimer.isRunning()) {
                    delayTimer.stop();
                }
                delayTimer.setInitialDelay(1200);
                delayTimer.start();
            }
        };

        fromField.getDocument().addDocumentListener(documentListener);
        toField.getDocument().addDocumentListener(documentListener);

        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (updating) {
                    return;
                }
                // Only SELECTED events apply, because switching a radio group also fires
                // DESELECTED for the other button, which would otherwise apply twice.
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    applyAttributes();
                }
            }
        };
        allPagesButton.addItemListener(itemListener);
        rangeButton.addItemListener(itemListener);
        landscapeButton.addItemListener(itemListener);
        portraitButton.addItemListener(itemListener);
    }

    /**
     * Set the total page count
     *
     * @param pageCount number of pages
     */
    public void setPageCount(int pageCount) {
        // Mutes the listeners for the whole update; the flag is cleared only after the final
        // apply.
        updating = true;
        PrintRequestAttributeSet attributes = attributeSource.getAttributes();

        int oldCount = this.pageCount;
        // Lifts the stored count and both field maximums before values are restored from the
        // attribute set, so the bounds of an earlier count are not in force while the fields are
        // refilled.
        this.pageCount = Integer.MAX_VALUE;
        toField.setMaximum(Integer.MAX_VALUE, true);
        fromField.setMaximum(Integer.MAX_VALUE, true);
        PageRanges pageRanges = (PageRanges) attributes.get(PageRanges.class);
        boolean isAllPagesSelected = false;
        // Any Throwable, including a missing sun.print class, leaves the all-pages flag false, and
        // a stored PageRanges then selects the range option.
        try {
            isAllPagesSelected = attributes.get(SunPageSelection.class) == SunPageSelection.ALL;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (pageRanges != null && !isAllPagesSelected) {
            rangeButton.setSelected(true);
            // next(-1) gives the lowest page in the set, and the loop walks every following page
            // until next returns -1, so low ends as the highest page. Ranges 3-5 fill the fields
            // with 3 and 5; ranges 2-3 and 7-9 fill them with 2 and 9.
            int last = pageRanges.next(-1);
            int low = last;
            fromField.setIntValue(last);
            while ((last = pageRanges.next(last)) != -1) {
                low = last;
            }
            toField.setIntValue(low);
        } else {
            allPagesButton.setSelected(true);
        }
        allPagesButton.setText(Messages.getMsg("Export.printerDialog.areaPages.pageRange.all", pageCount));

        this.pageCount = pageCount;
        // With a positive count, an empty or too-high to field becomes the last page, a too-high
        // from field becomes the last page, and an empty from field becomes 1. Both maximums are
        // then set to the count. A count of 0 or less empties both fields.
        if (this.pageCount > 0) {
            if (toField.getText().isEmpty() || (toField.getValue() != null && ((Number) toField.getValue()).intValue() > pageCount)) {
                toField.setValue(pageCount);
            }
            toField.setMaximum(pageCount, true);
            if (fromField.getValue() != null && ((Number) fromField.getValue()).intValue() > pageCount) {
                fromField.setValue(pageCount);
            } else if (fromField.getText().isEmpty()) {
                fromField.setValue(1);
            }
            fromField.setMaximum(pageCount, true);
        } else {
            toField.setValue(null);
            fromField.setValue(null);
        }

        // Keeps a range that ended on the previous last page tracking the end: with an old count
        // of 10 and to at 10, a new count of 12 moves to to 12.
        if (toField.getValue() != null && ((Number) toField.getValue()).intValue() == oldCount) {
            toField.setValue(pageCount);
        }
        OrientationRequested orientationRequested = (OrientationRequested) attributes.get(OrientationRequested.class);

        // Any stored value other than PORTRAIT, including none, selects landscape.
        if (orientationRequested == OrientationRequested.PORTRAIT) {
            portraitButton.setSelected(true);
        } else {
            landscapeButton.setSelected(true);
        }

        applyAttributes();
        // The notice appears only when a count was already set and differs from the new one.
        if (oldCount != this.pageCount && oldCount != -1) {
            messagePanel.showNotice();
        }
        updating = false;
    }

    /**
     * Apply the current attributes.
     */
    public void applyAttributes() {
        // Writes the controls into the attribute set in place, handling the page range and the
        // orientation independently.
        PrintRequestAttributeSet attributes = attributeSource.getAttributes();
        if (allPagesButton.isSelected()) {
            // Removing the range counts as a change only if one was stored, so repeated applies
            // with all pages selected fire nothing.
            boolean fire = attributes.containsKey(PageRanges.class);
            attributes.remove(PageRanges.class);
            try {
                attributes.add(SunPageSelection.ALL);
            } catch (Throwable e) {
                // sun.print classes may be missing
            }
            if (fire) {
                firePropertyChange(PAGE_RANGE_PROPERTY, null, null);
            }
        } else if (fromField.getNumber() != null && toField.getNumber() != null) {
            try {
                attributes.add(SunPageSelection.RANGE);
            } catch (Throwable e) {
                // sun.print classes may be missing
            }
            int from = fromField.getNumber().intValue();
            int to = toField.getNumber().intValue();
            // Reversed entries are put in order, so from 7 and to 3 store pages 3 to 7.
            PageRanges nextRange = new PageRanges(Math.min(from, to), Math.max(from, to));
            // The previous range is read before add replaces it, so the event fires only when the
            // new range differs.
            Attribute attr = attributes.get(PageRanges.class);
            attributes.add(nextRange);
            if (!nextRange.equals(attr)) {
                firePropertyChange(PAGE_RANGE_PROPERTY, null, nextRange);
            }
        }
        OrientationRequested orientationRequested = (OrientationRequested) attributes.get(OrientationRequested.class);
        // Each orientation branch writes and fires only when the radio selection disagrees with
        // the stored value. A missing value disagrees with either button, and the reverse variants
        // count as their plain counterparts.
        if ((orientationRequested == null || orientationRequested == OrientationRequested.LANDSCAPE || orientationRequested == OrientationRequested.REVERSE_LANDSCAPE) && portraitButton.isSelected()) {
            attributes.add(OrientationRequested.PORTRAIT);
            firePropertyChange(ORIENTATION_PROPERTY, orientationRequested, OrientationRequested.PORTRAIT);
        }
        if ((orientationRequested == null || orientationRequested == OrientationRequested.PORTRAIT || orientationRequested == OrientationRequested.REVERSE_PORTRAIT) && landscapeButton.isSelected()) {
            attributes.add(OrientationRequested.LANDSCAPE);
            firePropertyChange(ORIENTATION_PROPERTY, orientationRequested, OrientationRequested.LANDSCAPE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        // JPanel does not pass its enabled state to child components, so each control is switched
        // explicitly.
        super.setEnabled(enabled);
        allPagesButton.setEnabled(enabled);
        rangeButton.setEnabled(enabled);
        fromField.setEnabled(enabled);
        toField.setEnabled(enabled);
        fromLabel.setEnabled(enabled);
        toLabel.setEnabled(enabled);
        landscapeButton.setEnabled(enabled);
        portraitButton.setEnabled(enabled);
    }
}
