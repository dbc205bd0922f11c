/*
 * Presents a set of license keys as one text-field-like row: key labels and separator labels in a
 * flow panel, followed by a free text field, inside a scroll pane with no scroll bars, plus a
 * button that imports keys from a file. Labels are always added and removed in pairs (key label at
 * even position, separator at odd), so pair number n occupies components 2n and 2n+1, and index
 * holds the pair number of the current selection. The labels call back into the selection, removal
 * and scrolling methods, while addKeys parses pasted or imported text, checks duplicates and
 * shared 9-character prefixes, and appends pairs. Changes are announced to listeners as
 * "LicenseChanged" property changes.
 */
package com.inet.report.config.license.ui;

import com.inet.report.config.license.LicenseMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class LicenseKeyPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the key and separator labels in pairs; the text field is not in this panel but placed
     * beside it.
     */
    private JPanel entryPanel;

    /**
     * Pair number of the selected key; a value equal to the number of pairs stands for the text
     * field after the last key.
     */
    private int index = 0;

    private LicenseKeyField textField;

    private JScrollPane scrollPane;

    /**
     * Colours read from the template field so the labels match the look-and-feel's text field.
     */
    private Color selectionBackground, selectionForeground, textForeground;

    public LicenseKeyPanel(boolean translate) {
        super(new BorderLayout());

        // Never added to the layout; it is only painted behind the scroll pane so the whole row
        // looks like one text field. Its hasFocus follows the real text field, so the painted
        // focus look tracks where the user is typing.
        final JTextField templateField = new JTextField() {

            private static final long serialVersionUID = 1L;

            public boolean hasFocus() {
                if (textField == null) {
                    return super.hasFocus();
                } else {
                    return textField.hasFocus();
                }
            }

        };

        this.scrollPane = new JScrollPane() {

            private static final long serialVersionUID = 1L;

            // Fixes the preferred width at 100 so a long list of keys does not widen the
            // surrounding layout; the height still comes from the content.
            public Dimension getPreferredSize() {
                Dimension pref = super.getPreferredSize();
                return new Dimension(100, pref.height);
            };

            public void paint(Graphics g) {
                templateField.setBounds(this.getBounds());
                templateField.paint(g);
                super.paint(g);
            }

        };

        selectionBackground = templateField.getSelectionColor();
        selectionForeground = templateField.getSelectedTextColor();
        textForeground = templateField.getForeground();

        JPanel entryWrapperPanel = new JPanel(new BorderLayout());
        this.entryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        scrollPane.setOpaque(false);
        entryWrapperPanel.setOpaque(false);
        entryPanel.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // use the border insets of the template field if it has a border, else its margin
        Insets margin = templateField.getMargin();
        Border border = templateField.getBorder();
        if (border != null) {
            margin = border.getBorderInsets(templateField);
        }

        // Applying the template's insets to the entry panel lines the labels up with where a text
        // field would draw its text.
        entryPanel.setBorder(new EmptyBorder(margin));
        entryWrapperPanel.add(entryPanel, BorderLayout.WEST);

        this.textField = new LicenseKeyField(this, translate);
        this.textField.setName("txtLicense");
        this.textField.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                super.focusLost(e);
                // On leaving the text field, the last key label (the component before the final
                // separator) is scrolled back into view, but only when at least one pair exists;
                // the repaint updates the focus look painted from the template.
                int count = entryPanel.getComponentCount();
                if (count >= 2 && LicenseKeyPanel.this.isEnabled()) {
                    LicenseKeyLabel lkl = (LicenseKeyLabel)entryPanel.getComponent(count - 2);
                    scrollToRect(lkl.getBounds(), false);
                }
                scrollPane.repaint();
            }

            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                scrollPane.repaint();
            }

        });
        entryWrapperPanel.add(textField, BorderLayout.CENTER);

        this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.scrollPane.setViewportView(entryWrapperPanel);

        EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
        // Borders are removed here because the painted template supplies the visible border for
        // the whole row.
        textField.setBorder(emptyBorder);
        scrollPane.setBorder(emptyBorder);
        scrollPane.setViewportBorder(emptyBorder);

        scrollPane.setName("scrollPane");

        ImageIcon openFile = null;
        URL urlOpenFile = getClass().getResource("/com/inet/report/config/icons/openFile.gif");
        if (urlOpenFile != null) {
            openFile = new ImageIcon(urlOpenFile);
        }
        JButton importButton = new JButton(openFile);
        importButton.setName("importButton");
        importButton.setMargin(new Insets(0, 0, 0, 0));
        importButton.addActionListener(new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                importKeys();
            }

        });

        this.add(scrollPane, BorderLayout.CENTER);
        this.add(importButton, BorderLayout.EAST);
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public Color getSelectionForeground() {
        return selectionForeground;
    }

    public Color getTextForeground() {
        return textForeground;
    }

    /**
     * Turns free text into key labels. Every match of a key-shaped pattern (six uppercase letters
     * or digits, a hyphen, then at least 25 of uppercase letters, digits, hyphens, whitespace or
     * commas) is collected and joined with ", "; when nothing matches, the whole input is used.
     * The result is split on commas, and each part has spaces, commas, CR and LF removed. With add
     * true, every non-empty part is appended unchecked; otherwise exact duplicates are rejected
     * with an error dialog and a shared 9-character prefix needs confirmation. Returns the last
     * label added, or null if none.
     */
    public LicenseKeyLabel addKeys(String name, boolean add) {
        LicenseKeyLabel lkl = null;
        if (name.trim().length() > 0) {

            Pattern pattern = Pattern.compile("[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}");
            Matcher matcher = pattern.matcher(name);
            String split = "";
            int start = 0;
            while (matcher.find(start)) {
                if (split.length() > 0) {
                    split += ", ";
                }
                split += name.substring(matcher.start(), matcher.end());
                start = matcher.end();
            }
            if (split.length() == 0) {
                split = name;
            }

            String[] keys = split.trim().split(",");
            for (String nm : keys) {
                if (nm != null) {
                    nm = nm.trim();
                    if (nm.length() > 0) {
                        nm = nm.replaceAll("[ ,\r\n]", "");
                        // The existing keys are read again for each part, so parts of the same
                        // input are checked against each other as well.
                        String[] newKeys = this.getKeys();
                        if (add || isUniqueKey(nm, newKeys)) {
                            boolean ok = isNewPrefix(nm, newKeys);
                            if (add) {
                                ok = true;
                            } else {
                                if (!ok) {
                                    int ret = JOptionPane.showConfirmDialog(this, LicenseMessages.getInstance().getMsg("license.d"
                                            + "uplicateip.msg"), LicenseMessages.getInstance().getMsg("license.d" + "uplicateip.title"), JOptionPane.OK_CANCEL_OPTION);
                                    if (ret == JOptionPane.OK_OPTION) {
                                        // After confirmation, every existing key with the same
                                        // first 9 characters is removed without a change event
                                        // before the new key is added; a cancel skips this part.
                                        Object[] comp = entryPanel.getComponents();
                                        for (Object o : comp) {
                                            if (o instanceof LicenseKeyLabel) {
                                                LicenseKeyLabel licKey = (LicenseKeyLabel)o;
                                                String ky = licKey.getKey();
                                                if (ky != null && ky.length() >= 9 && ky.substring(0, 9).equals(nm.substring(0, 9))) {
                                                    selectEntry(licKey);
                                                    removeSelectedKey(false);
                                                }
                                            }
                                        }
                                        ok = true;
                                    }
                                }
                            }
                            if (ok) {
                                lkl = new LicenseKeyLabel(this, nm, true);
                                entryPanel.add(lkl);
                                entryPanel.add(new LicenseKeyLabel(this, ", ", false));
                                entryPanel.revalidate();
                                entryPanel.repaint();
                                this.revalidate();
                                this.repaint();
                                index++;
                            }
                        } else {
                            JOptionPane.showMessageDialog(this, LicenseMessages.getInstance().getMsg("license.d"
                                    + "uplicatekey.msg"), LicenseMessages.getInstance().getMsg("license.du" + "plicatekey.title"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        }
        return lkl;
    }

    /**
     * Exact string comparison; keys differing only in case count as different.
     */
    private boolean isUniqueKey(String key, String[] existingKeys) {
        boolean keyOK = true;
        for (String okey : existingKeys) {
            if (okey.equals(key)) {
                keyOK = false;
                break;
            }
        }

        return keyOK;
    }

    /**
     * Keys shorter than 9 characters always count as having a new prefix; otherwise any existing
     * key starting with the same 9 characters makes the result false.
     */
    private boolean isNewPrefix(String key, String[] existingKeys) {
        boolean keyOK = true;
        if (key.length() >= 9) {
            String keyPrefix = key.substring(0, 9);
            for (String okey : existingKeys) {
                if (okey.startsWith(keyPrefix)) {
                    keyOK = false;
                    break;
                }
            }
        }

        return keyOK;
    }

    /**
     * Old and new values differ, so each call notifies the "LicenseEvent" listeners.
     */
    protected void fireChangeEvent() {
        this.firePropertyChange("LicenseEvent", false, true);
    }

    protected void fireLicenseChanged() {
        this.firePropertyChange("LicenseChanged", false, true);
    }

    /**
     * Removes the last pair, separator first so position count - 2 still holds the key label, and
     * returns its key; returns an empty string when there is no pair or the panel is disabled.
     */
    public String removeLastKey() {
        int count = entryPanel.getComponentCount();
        String licKey = "";
        if (count >= 2 && this.isEnabled()) {
            entryPanel.remove(count - 1);
            licKey = ((LicenseKeyLabel)entryPanel.getComponent(count - 2)).getKey();
            entryPanel.remove(count - 2);
            entryPanel.revalidate();
            entryPanel.repaint();
            this.revalidate();
            this.repaint();
            index--;
        }
        return licKey;
    }

    /**
     * Removes the pair at the selected index: for index 1, components 3 then 2 are removed,
     * separator first so the key label is still at 2 when read. The selection then moves back one
     * pair; fireEvent controls whether listeners are told.
     */
    public String removeSelectedKey(boolean fireEvent) {
        String licKey = "";
        if (entryPanel.getComponentCount() >= index && this.isEnabled()) {
            int idx = index * 2;
            entryPanel.remove(idx + 1);
            licKey = ((LicenseKeyLabel)entryPanel.getComponent(idx)).getKey();
            entryPanel.remove(idx);
            entryPanel.revalidate();
            entryPanel.repaint();
            this.revalidate();
            this.repaint();
            this.selectPrevious();
            if (fireEvent) {
                this.fireLicenseChanged();
            }
        }
        return licKey;
    }

    /**
     * Stops at the first pair; moving focus is left to selectIndex.
     */
    public void selectPrevious() {
        if (index <= 0) {
            return;
        }
        this.selectIndex(index - 1);
    }

    public void selectNext() {
        if (index >= entryPanel.getComponentCount()) {
            return;
        }
        this.selectIndex(index + 1);
    }

    /**
     * Only updates index; both labels of a pair map to the same number, e.g. positions 2 and 3
     * both give 1. Focus is not moved.
     */
    public void selectEntry(LicenseKeyLabel label) {
        for (int i = 0; i < entryPanel.getComponentCount(); i++) {
            Component comp = entryPanel.getComponent(i);
            if (comp.equals(label)) {
                index = (i) / 2;
                break;
            }
        }
    }

    /**
     * Points the index past the last pair without moving focus.
     */
    public void selectAfterLast() {
        index = entryPanel.getComponentCount() / 2;
    }

    /**
     * With labels in pairs, count / 2 is the pair after the last key, so selectIndex focuses the
     * text field.
     */
    public void selectLast() {
        this.selectIndex(entryPanel.getComponentCount() / 2);
    }

    /**
     * The index is stored even when no component matches it. An empty panel leaves focus alone;
     * with 3 pairs (6 components) an idx of 3 gives position 6 and focuses the text field, while a
     * smaller idx focuses the key label of that pair.
     */
    public void selectIndex(int idx) {
        index = idx;

        if (entryPanel.getComponentCount() <= 0) {
            return;
        }

        int compIdx = (idx) * 2;

        if (compIdx >= entryPanel.getComponentCount()) {
            textField.requestFocus();
        } else {
            Component comp = entryPanel.getComponent(compIdx);
            if (comp instanceof LicenseKeyLabel) {
                ((LicenseKeyLabel)comp).requestFocus();
            }
        }
    }

    public void scrollToEnd() {
        JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
        horizontal.setValue(horizontal.getMaximum());
    }

    /**
     * Scrolls the horizontal bar so r, given in the view's coordinates, becomes visible. With a
     * view at x 100 and width 200, a unit increment of 10 and r at x 250 with width 80, inner
     * gives 100 + 200 - 250 - 10 - 80 = -40, so the bar moves right by 40; without inner only the
     * start of r is kept at least one increment inside the right edge. A negative left distance
     * moves the bar left by that amount instead.
     */
    public void scrollToRect(Rectangle r, boolean inner) {
        Rectangle vr = scrollPane.getViewport().getViewRect();
        JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
        int spaceR2L = r.x - vr.x;
        int spaceL2R = vr.x + vr.width - r.x - horizontal.getUnitIncrement();
        if (inner) {
            spaceL2R -= r.width;
        }

        if (horizontal.getValue() > horizontal.getMaximum()) {
            horizontal.setValue(horizontal.getMaximum());
        }
        if (spaceR2L < 0) {
            horizontal.setValue(horizontal.getValue() + spaceR2L);
        } else if (spaceL2R < 0) {
            horizontal.setValue(horizontal.getValue() - spaceL2R);
        }
        this.revalidate();
        this.repaint();
    }

    /**
     * Joins all keys with commas and no spaces, in display order; separators are skipped because
     * their key is null.
     */
    public String getKeysText() {
        String keySet = "";
        for (Object o : entryPanel.getComponents()) {
            if (o instanceof LicenseKeyLabel) {
                LicenseKeyLabel licKey = (LicenseKeyLabel)o;
                String key = licKey.getKey();
                if (key != null) {
                    if (keySet.length() > 0) {
                        keySet += ",";
                    }
                    keySet += licKey.getKey();
                }
            }
        }

        return keySet;
    }

    public String[] getKeys() {
        ArrayList<String> list = new ArrayList<>();
        for (Object o : entryPanel.getComponents()) {
            if (o instanceof LicenseKeyLabel) {
                LicenseKeyLabel licKey = (LicenseKeyLabel)o;
                String key = licKey.getKey();
                if (key != null) {
                    list.add(licKey.getKey());
                }
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Opens a file dialog starting in the home Desktop folder when present. If exactly one key is
     * already shown, the user is asked whether to replace it, and yes removes every pair before
     * the file's content is parsed with the usual checks. Listeners are told only when at least
     * one key was added. An unusable selection shows an error whose message key names the first
     * failed check: missing, not a file, or not readable.
     */
    private void importKeys() {
        JFileChooser chooser = new JFileChooser();
        chooser.setLocale(Locale.getDefault());
        chooser.updateUI();
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        File desktop = new File(System.getProperty("user.home") + File.separator + "Desktop");
        if (desktop.exists()) {
            chooser.setCurrentDirectory(desktop);
        }
        chooser.setMultiSelectionEnabled(false);
        chooser.setSelectedFile(new File("LicenseKey.txt"));

        final int option = chooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            final File selFile = chooser.getSelectedFile();
            File file = selFile;
            boolean open = file.exists() && file.isFile() && file.canRead();
            if (open) {
                boolean deleteKeys = false;
                String[] keys = this.getKeys();
                if (keys.length == 1) {
                    deleteKeys = JOptionPane.showConfirmDialog(this, LicenseMessages.getInstance().getMsg("license.r"
                            + "eplace.msg"), LicenseMessages.getInstance().getMsg("license.r" + "eplace.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }

                if (deleteKeys) {
                    while (this.getKeys().length > 0) {
                        this.removeLastKey();
                    }
                }

                LicenseKeyLabel lkl = this.addKeys(readKeyFile(file), false);
                if (lkl != null) {
                    this.fireLicenseChanged();
                }
            } else {
                String error = null;
                if (!file.exists()) {
                    error = "notexisting";
                } else if (!file.isFile()) {
                    error = "notfile";
                } else if (!file.canRead()) {
                    error = "notreadable";
                }
                if (error != null) {

                    JOptionPane.showMessageDialog(this,
                                                  LicenseMessages.getInstance().getMsg("license.importerror." + error + ".msg"),
                                                  LicenseMessages.getInstance().getMsg("license.importerror." + error + ".title"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }

        }
    }

    /**
     * Concatenates trimmed lines with no separator, skipping blank lines and lines starting with
     * #, so a key wrapped over several lines is joined back; separation between keys relies on
     * commas or the pattern in addKeys. A read error prints the stack trace and returns what was
     * read up to that point.
     */
    private String readKeyFile(File file) {
        String allKeys = "";

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    allKeys += line;
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }

        return allKeys;
    }

    /**
     * Passes the state to every descendant, so labels and the text field react through their own
     * isEnabled checks and the owner's.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ArrayList<JComponent> children = getAllChildren(this);
        for (JComponent curComp : children) {
            curComp.setEnabled(enabled);
        }
    }

    /**
     * Depth-first list of every descendant; each child is cast to JComponent, so a non-Swing child
     * would make the cast throw.
     */
    private ArrayList<JComponent> getAllChildren(JComponent component) {
        ArrayList<JComponent> children = new ArrayList<>();
        for (Component child : component.getComponents()) {
            children.add((JComponent)child);
            children.addAll(getAllChildren((JComponent)child));
        }

        return children;
    }

    /**
     * Updates every label whose key equals the given one; separators never match since their key
     * is null.
     */
    public void setKeyValid(String key, boolean valid) {
        Object[] comp = entryPanel.getComponents();
        for (Object o : comp) {
            if (o instanceof LicenseKeyLabel) {
                LicenseKeyLabel licKey = (LicenseKeyLabel)o;
                if (licKey.getKey() != null && licKey.getKey().equals(key)) {
                    licKey.setValid(valid);
                }
            }
        }
    }

    public JTextField getTextField() {
        return textField;
    }

}
