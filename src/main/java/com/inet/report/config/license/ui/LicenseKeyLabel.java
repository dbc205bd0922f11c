/*
 * Renders one license key, or a plain separator, as a focusable label inside a LicenseKeyPanel and
 * routes the user's keyboard, mouse, clipboard and popup-menu actions on it back to that panel.
 * Key labels keep the full key text, show a shortened form with an icon and an underline, and
 * switch between normal and selection colours as focus and the popup open and close. Separator
 * labels keep a null key and skip marking, painting extras, the popup and mouse-hover icons. Every
 * list change (paste, delete, removal) is delegated to the owner panel, which holds the order and
 * the selected index.
 */
package com.inet.report.config.license.ui;

import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LicenseKeyLabel extends JLabel //
        implements ActionListener, FocusListener, KeyListener, MouseListener, PopupMenuListener {

    private static final long serialVersionUID = 1L;

    /**
     * isKey is true for key labels and false for separators; marked records whether selection
     * colours are applied, so setValid can reapply the same state.
     */
    private boolean isKey, marked;

    /**
     * Full key text for key labels; it is set to null for separators, which lets the panel skip
     * them when collecting keys.
     */
    private String key = null;

    private LicenseKeyPanel owner;

    private JPopupMenu popup;

    /**
     * popupOpen is kept up to date by the popup listener so focusLost can leave the label marked
     * while its menu is shown; valid selects the dark red foreground when false.
     */
    private boolean popupOpen, valid;

    public LicenseKeyLabel(LicenseKeyPanel owner, String text, boolean isKey) {
        super();
        this.isKey = true;
        this.popupOpen = false;
        this.valid = true;

        this.owner = owner;

        setOpaque(false);

        addFocusListener(this);
        addKeyListener(this);
        addMouseListener(this);

        try {
            // getMenuShortcutKeyMask throws HeadlessException without a display; the binding is
            // then left out, but the paste action below is still registered in the action map.
            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                              "LicensePaste");
        } catch (HeadlessException e) {
            //nothing
        }

        getActionMap().put("LicensePaste", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                try {
                    // Reads the clipboard as a string, trims it and drops one trailing comma or
                    // semicolon, so "K1, K2," is passed on as "K1, K2".
                    String clipboard =
                            Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString().trim();
                    if (clipboard.endsWith(",") || clipboard.endsWith(";")) {
                        clipboard = clipboard.substring(0, clipboard.length() - 1);
                    }
                    if (clipboard.length() > 0) {
                        // Passing false makes addKeys apply its duplicate and shared-prefix
                        // checks; a non-null result is the last label added, which is then
                        // scrolled fully into view before listeners hear of the change.
                        LicenseKeyLabel keyLabel = LicenseKeyLabel.this.owner.addKeys(clipboard, false);
                        if (keyLabel != null) {
                            LicenseKeyLabel.this.owner.scrollToRect(keyLabel.getBounds(), true);
                            LicenseKeyLabel.this.owner.fireLicenseChanged();
                        }
                    }
                } catch (HeadlessException ex) {
                    //nothing
                } catch (UnsupportedFlavorException ex) {
                    //nothing
                } catch (IOException ex) {
                    //nothing
                }
            }

        });

        this.setForeground(new Color(UIManager.getColor("TextField.foreground").getRGB()));

        this.setFocusable(true);
        // key keeps the full text while the displayed text is shortened: a 25-character key is
        // shown as its first 18 characters plus "...".
        this.key = text;
        if (text.length() > 20) {
            text = text.substring(0, 18) + "...";
        }
        this.setText(text);

        if (isKey) {
            this.setIcon(loadIcon("licensespace.gif"));
            this.setIconTextGap(2);
            this.setHorizontalTextPosition(SwingConstants.LEFT);
        }
        // isKey is assigned from the parameter only here; until this line it stays true.
        this.isKey = isKey;

        Font font = UIManager.getFont("TextField.font");
        // Uses the text field font's family and size, but always in plain style.
        this.setFont(new Font(font.getFamily(), Font.PLAIN, font.getSize()));

        if (isKey) {
            int lwk = 30;
            int i = 0;
            String tooltipText = "";
            // Keys longer than 30 characters get an HTML tooltip built from consecutive
            // 30-character slices, each followed by a line break; shorter keys are shown as they
            // are.
            if (key.length() > lwk) {
                tooltipText += "<html>";
                for (; i * lwk + lwk < key.length(); i++) {
                    String line = key.substring(i * lwk, i * lwk + lwk);
                    tooltipText += line + "<br>";
                }
                tooltipText += "</html>";
            } else {
                tooltipText = key;
            }

            tooltipText = tooltipText.trim();
            this.setToolTipText(tooltipText);
        } else {
            // Separators drop their text from key, so getKey returns null for them.
            this.key = null;
        }

        popup = new JPopupMenu();
        popup.addPopupMenuListener(this);
        JMenuItem export = new JMenuItem(LicenseMessages.getInstance().getMsg("config_select.export"));
        export.setName("export");
        export.addActionListener(this);
        popup.add(export);
        JMenuItem delete = new JMenuItem(LicenseMessages.getInstance().getMsg("config_select.delete"));
        delete.setName("delete");
        delete.addActionListener(this);
        popup.add(delete);

        // Applies the initial unmarked colours; this must come after isKey is final, because
        // setMarked does nothing for separators.
        setMarked(false);
    }

    /**
     * Resolves the name under the shared icons resource folder and returns null when the resource
     * is missing, which leaves the label with no icon.
     */
    private ImageIcon loadIcon(String path) {
        path = "/com/inet/report/config/icons/" + path;
        URL url = getClass().getResource(path);
        if (url != null) {
            return new ImageIcon(url);
        } else {
            return null;
        }
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Marking turns the label opaque so the selection background is painted; unmarking makes it
     * transparent again over the panel. Invalid keys stay dark red in both states.
     */
    public void setMarked(boolean marked) {
        if (isKey) {
            this.marked = marked;
            if (marked) {
                this.setBackground(new Color(owner.getSelectionBackground().getRGB()));
                if (valid) {
                    this.setForeground(new Color(owner.getSelectionForeground().getRGB()));
                } else {
                    this.setForeground(UiUtils.DARK_RED_COLOR);
                }
                this.setOpaque(true);
            } else {
                this.setBackground(owner.getBackground());
                if (valid) {
                    this.setForeground(owner.getTextForeground());
                } else {
                    this.setForeground(UiUtils.DARK_RED_COLOR);
                }
                this.setOpaque(false);
            }
        }
    }

    /**
     * After normal painting, key labels get an underline in the current foreground colour. For a
     * height of 20 and a text height of 14 the line sits at y = 10 + 7 = 17, and it spans the text
     * width plus the icon width and gap when an icon is set.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (isKey) {
            Color c = this.getForeground();
            Rectangle2D box = this.getFontMetrics(this.getFont()).getStringBounds(this.getText(), g);
            int by = this.getHeight() / 2 + (int)(box.getHeight() / 2);
            int bx = (int)box.getWidth();
            if (this.getIcon() != null) {
                bx += this.getIcon().getIconWidth() + this.getIconTextGap();
            }

            g.setColor(c);
            g.drawLine(0, by, bx, by);
        }
    }

    /**
     * Besides marking itself, the label tells the owner its position so arrow keys and delete act
     * on it, then asks to be scrolled fully into view.
     */
    public void focusGained(FocusEvent e) {
        setMarked(true);
        owner.selectEntry(this);
        this.validate();
        owner.scrollToRect(this.getBounds(), true);
    }

    public void focusLost(FocusEvent e) {
        // Stays marked while its popup is open, so opening the menu does not clear the highlight.
        setMarked(popupOpen);
        this.validate();
    }

    /**
     * Each key maps to an owner operation on the selected index; Delete and Backspace both remove
     * the selected key and fire a change event, and End moves focus to the text field after the
     * last key.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_LEFT) {
            owner.selectPrevious();
        }
        if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
            owner.selectNext();
        }
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            owner.removeSelectedKey(true);
        }
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            owner.removeSelectedKey(true);
        }
        if (e.getKeyCode() == KeyEvent.VK_HOME) {
            owner.selectIndex(0);
        }
        if (e.getKeyCode() == KeyEvent.VK_END) {
            owner.selectLast();
        }
    }

    public void keyReleased(KeyEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * A completed click of any button opens the menu; showPopup ignores separators and a disabled
     * panel.
     */
    public void mouseClicked(MouseEvent e) {
        showPopup((Component)e.getSource(), e.getX(), e.getY());
    }

    /**
     * Hovering swaps to the arrow icon and leaving restores the spacer icon, only for key labels
     * in an enabled panel.
     */
    public void mouseEntered(MouseEvent e) {
        if (isKey && owner.isEnabled()) {
            this.setIcon(loadIcon("licensearrow.gif"));
        }
    }

    public void mouseExited(MouseEvent e) {
        if (isKey && owner.isEnabled()) {
            this.setIcon(loadIcon("licensespace.gif"));
        }
    }

    public void mousePressed(MouseEvent e) {
        // Focus is requested on every press, so the label is marked and selected before any popup
        // is shown.
        this.requestFocus();
        if (e.isPopupTrigger()) {
            showPopup((Component)(e.getSource()), e.getX(), e.getY());
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup((Component)(e.getSource()), e.getX(), e.getY());
        }
    }

    private void showPopup(Component c, int x, int y) {
        if (isKey && owner.isEnabled()) {
            popup.show(c, x, y);
        }
    }

    /**
     * Menu items are told apart by the names set in the constructor. Export offers a save dialog
     * that starts in the home Desktop folder when it exists, suggests LicenseKey.txt and asks
     * before overwriting an existing file.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JMenuItem) {
            String name = ((JMenuItem)e.getSource()).getName();
            if (name.equals("export")) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(true);
                chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                chooser.setDialogTitle(LicenseMessages.getInstance().getMsg("filechooser.title.export"));
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                File desktop = new File(System.getProperty("user.home") + File.separator + "Desktop");
                if (desktop.exists()) {
                    chooser.setCurrentDirectory(desktop);
                }
                chooser.setMultiSelectionEnabled(false);
                chooser.setSelectedFile(new File("LicenseKey.txt"));

                final int option = chooser.showDialog(this, LicenseMessages.getInstance().getMsg("filechooser.button.export"));
                if (option == JFileChooser.APPROVE_OPTION) {
                    final File selFile = chooser.getSelectedFile();
                    final boolean write = !selFile.exists()
                            || JOptionPane.showConfirmDialog(this,
                                                             LicenseMessages.getInstance().getMsg("filechooser."
                                                                     + "fileExistsOverwrite.question"), LicenseMessages.getInstance()
                                    .getMsg("filechooser.fileExists" + "Overwrite.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                    if (write) {
                        writeKeyFile(selFile);
                    }
                }
            } else if (name.equals("delete")) {
                // Delete first moves the owner's index to this label, because removeSelectedKey
                // works on that index.
                owner.selectEntry(this);
                owner.removeSelectedKey(true);
            }
        }
    }

    /**
     * Writes only the trimmed key, with no line break; if the file cannot be opened the stack
     * trace goes to standard error and nothing is written.
     */
    private void writeKeyFile(File file) {
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.print(this.getKey().trim());
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
        popupOpen = true;
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        popupOpen = false;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        popupOpen = true;
    }

    /**
     * Reapplies the current marked state so the colour change for the new validity shows at once.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        setMarked(marked);
    }

}
