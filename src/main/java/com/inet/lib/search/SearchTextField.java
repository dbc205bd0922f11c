/*
 * Search input that draws a clear icon in a widened right inset while it holds text, and an italic
 * gray hint while it is empty and unfocused. Clicking within the right inset empties the field.
 * Enter fires the ENTER_KEY property change and then moves focus onward. The platform's menu
 * shortcut plus F focuses the field from anywhere in its window and selects its text. Focus
 * changes trigger a repaint so the hint appears and disappears.
 */
package com.inet.lib.search;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.i18n.Msg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A text field which shows a search hint while it is empty and not focused and a clear button at the east location
 * while it contains text
 *
 */
public class SearchTextField extends JTextField {

    /**
     * Property name fired with old value false and new value true on each released Enter key, so
     * every press produces an event.
     */
    public static final String ENTER_KEY = "key_enter";
    private MouseInputAdapter mouseHandler;
    private Icon clearIcon = ResourceManager.getInstance().getIcon("searchdelete.png");
   
    /**
     * Create the searchfield
     */
    public SearchTextField() {
        super();
        mouseHandler = new SearchFieldMouseListener();
        this.addMouseListener(mouseHandler);
        this.addMouseMotionListener(mouseHandler);
        addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Acts on release; SearchToolBar consumes only the press of Enter, which does not
                // stop this handler.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    firePropertyChange(ENTER_KEY, false, true);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                        }
                    });
                }
            }
        });
        setName("SearchTextField");
        addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                repaint();
            }
            public void focusGained(FocusEvent e) {
                repaint();
            }
        });
        KeyStroke findKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        // Bound while the window is focused, so the shortcut reaches this field even when another
        // component has focus.
        this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(findKeystroke, "Find");
        this.getActionMap().put("Find", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Falls back to requestFocus when focus cannot be moved within the window;
                // selectAll then lets the next typing replace the old query.
                if (!requestFocusInWindow()) {
                    requestFocus();
                }
                selectAll();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // x is the start of the right inset, which getInsets widened by the icon width, so the
        // icon sits in that space. y centres the icon vertically: for example, height 24 with a 16
        // px icon gives 4.
        int x = getWidth() - getInsets().right;
        int y = (getHeight() - clearIcon.getIconHeight()) / 2;

        if (isEnabled() && getText().length() > 0) {
            clearIcon.paintIcon(this, g, x, y);
        }
    }
    
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Drawn after the normal painting, so the hint lies on top; its baseline is one font
        // height below the top edge.
        if (!this.hasFocus() && this.getText().length() == 0) {
            Font f = g.getFont().deriveFont(Font.ITALIC);
            int y = g.getFontMetrics().getHeight();
            g.setColor(Color.gray);
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(f);
            g.drawString(Msg.getMsg("Search.search"), getInsets().left, y);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // Every caller, including text layout and isInClearArea, sees the right inset grown by the
        // icon width plus 2 px, which keeps the text out of the icon's space.
        insets.right += clearIcon.getIconWidth() + 2;
        return insets;
    }

    private boolean isInClearArea(Point location) {
        // Distance from the right edge. For example, width 200 and a right inset of 20 make every
        // x of 180 or more part of the clear area, whether or not the icon is drawn.
        int x = getWidth() - location.x;
        return (x <= getInsets().right);
    }
    
    private class SearchFieldMouseListener  extends MouseInputAdapter{

        @Override
        public void mouseReleased(MouseEvent e) {
            if (isInClearArea(e.getPoint())) {
                setText("");
            }
        }
        @Override
        public void mouseMoved(MouseEvent e) {
            if (isInClearArea(e.getPoint())) {
            setCursor(Cursor.getDefaultCursor());
        }
            setCursor(isInClearArea(e.getPoint()) ?  Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }       
    }
}
