package com.inet.lib.g.components;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.layout2.PreferencesAccess;
import com.inet.lib.swing.LabeledSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A component that can be used in order to group other components. 
 */

public class ExpandablePanel extends JPanel {

    /**
     * preferences is null when the node cannot be read. Then the expanded state is neither loaded
     * nor stored.
     */
    private static final String PREFS_NODE_PATH = PreferencesAccess.getPackagePath(ExpandablePanel.class)
            + "/expandablecomponent";

    private static final Preferences preferences = PreferencesAccess.isUserReadable(PREFS_NODE_PATH)
            ? PreferencesAccess.userRoot().node(PREFS_NODE_PATH)
            : null;

    /**
     * Checked separately, so a readable but not writable node is read and never updated.
     */
    private static final boolean persistExpanded = PreferencesAccess.isUserWritable(PREFS_NODE_PATH);

    private static final Icon ICON_DOWN = ResourceManager.getInstance().getIcon("navi_down.gif");

    private static final Icon ICON_RIGHT = ResourceManager.getInstance().getIcon("navi_right.gif");

    private JLabel label;

    private JPanel headerPanel;

    private Component contentComponent;

    private Component indentStrut;

    private String     key;

    private boolean    expanded;

    /**
     * Set during field initialization before the constructor body. The label and separator labels
     * share this one instance.
     */
    private MouseListener mouseListener = getMouseListener();

    /**
     * Creates a panel component that can be expanded and collapsed. No label is
     * given. This is expanded by default. To preserve the expanded state in a
     * preference node, use 
     * {@link #ExpandablePanel(String) ExpandablePanel(String)} instead.
     */
    public ExpandablePanel() {
        this(null, true);
    }
    
    /**
     * Creates a panel component that can be expanded and collapsed. No label is
     * given. To preserve the expanded state in a preference node, use 
     * {@link #ExpandablePanel(String) ExpandablePanel(String)} instead.
     * @param expanded <code>true</code> if the panel should be initially expanded
     */
    public ExpandablePanel(boolean expanded) {
        this(null, expanded);
    }

    /**
     * Creates a panel component that can be expanded and collapsed. No label is
     * given. This is expanded by default.
     * @param key the key to a boolean preference to store whether the panel was
     * expanded by default
     */
    public ExpandablePanel(final String key) {
        this(key, true);
    }
    
    /**
     * Creates a panel component that can be expanded and collapsed. No label is
     * given.
     * @param key the key to a boolean preference to store whether this panel
     *     was expanded by default. If this value is not <code>null</code>,
     *     the preference will always be queried for retrieving the expanded
     *     state of this component.
     * @param defaultExpanded the default expansion state, can be overridden
     *     through the preference value if it exists.
     */
    public ExpandablePanel(final String key, final boolean defaultExpanded) {
        // super.setLayout is needed because this class's setLayout ignores every call.
        super.setLayout(new ExpandLayout(5, 10));

        this.key = key;
        // A stored preference overrides defaultExpanded. Without a key or a readable node, the
        // default applies.
        if( key != null && preferences != null ) {
            expanded = preferences.getBoolean(key, defaultExpanded);
        } else {
            expanded = defaultExpanded;
        }

        // The icon depends on expanded, so expanded must be set first.
        label = new JLabel(getIcon());
        headerPanel = new JPanel(new BorderLayout(5, 10));

        // The indent equals the label width, so content lines up with the header component beside
        // the label.
        indentStrut = Box.createHorizontalStrut(label.getPreferredSize().width);
        // Goes through ExpandLayout, which lays headerPanel out NORTH. The strut added WEST
        // becomes indentStrut and follows the expanded state.
        add(headerPanel, BorderLayout.NORTH);
        headerPanel.add(label, BorderLayout.WEST);
        add(indentStrut, BorderLayout.WEST); // strut for indenting content
                                                // panel

        label.addMouseListener(getMouseListener());
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private Icon getIcon() {
        return isExpanded() ? ICON_DOWN : ICON_RIGHT;
    }

    /**
     * Adds a component to the header. The label of a separator also toggles the expanded state.
     */
    public void addHeaderComponent(final Component comp) {
        // The separator's own label toggles too, through the shared listener.
        if( (comp instanceof LabeledSeparator) ) {
            JLabel separatorLabel = ((LabeledSeparator)comp).getLabel();
            separatorLabel.addMouseListener(getMouseListener());
            separatorLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        
        // ExpandLayout puts any NORTH component other than headerPanel into headerPanel's CENTER
        // slot.
        add(comp, BorderLayout.NORTH);
    }

    /**
     * The header component is the component set with method
     * {@link #addHeaderComponent(Component) addHeaderComponent()}
     * @return returns the header component.
     */
    public Component getHeaderComponent() {
        // null until a header component has been added.
        return ((BorderLayout)headerPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }

    /**
     * The standard header component is a label. 
     * The label can be styled like any other JLabel.
     * 
     * @return returns the label.
     */
    public JLabel getLabel() {
        return label;
    }

    /**
     * Sets the new content aka child component. The content is placed below
     * the header which contains the caption and an "expand-button". So the
     * content can be removed for example with the remove-method and replaced
     * with another component. 
     * @param comp The content to set.
     */
    public void setContent(Component comp) {
        // The CENTER constraint makes ExpandLayout record it as contentComponent and hide it while
        // collapsed.
        add(comp, BorderLayout.CENTER);
    }

    /**
     * @return Returns the current content of the panel.
     */
    public Component getContent() {
        return contentComponent;
    }

    /**
     * Sets the visible state of the content component. If the component has
     * not changed its state this will do nothing.
     * 
     * @param expanded <code>true</code> if the component should be expanded
     */
    public void setExpanded(boolean expanded) {
        // Same state returns early, so no revalidate or repaint happens.
        if( this.expanded == expanded ) {
            return;
        }
        this.expanded = expanded;
        // Strut and content are shown or hidden together.
        indentStrut.setVisible(expanded);
        if( contentComponent != null ) {
            contentComponent.setVisible(expanded);
        }

        label.setIcon(getIcon());
        // The visibility change alters the size, so layout is redone.
        revalidate();
        repaint();
    }
    
    /**
     * Returns the listener which toggles the expanded state on a mouse click.
     * @return the listener which toggles the expanded state on a mouse click
     */
    public MouseListener getMouseListener() {
        // Created once, so the field initializer and every later caller get the same listener.
        if( mouseListener == null ) {
            mouseListener = new MouseAdapter() {
                /** *** documented by superclass */
                public void mousePressed(MouseEvent e) {
                    // Toggles on press, not on click. Stored only with a key and a node that is
                    // both readable and writable.
                    setExpanded(!isExpanded());
                    if( key != null && preferences != null && persistExpanded ) {
                        preferences.putBoolean(key, isExpanded());
                    }
                }
            };
        }
        return mouseListener;
    }

    /**
     * @return Returns <code>true</code> if the content component is visible.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The layout manager cannot be changed and is a BorderLayout with a strut on the left.
     */
    final public void setLayout(final LayoutManager mgr) {
        //
        // the layout can't be changed, otherwise ExpandLayout won't work and the parameters
        // will have to put the content component at the right place.
        //
    }

    /** *** documented by superclass */
    public Dimension getMaximumSize() {
        // Width is unbounded while height stays at the preferred height.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /**
     * A small BorderLayout that places the components added to this panel. The content component is placed in
     * the CENTER position, the indenting strut in the WEST position, and header components in the header panel
     * at the NORTH position.
     */
    private class ExpandLayout extends BorderLayout {

        /**
         * Creates a new BorderLayout object with the specified horizontal and vertical gaps between the components.
         * 
         * @param hgap The horizontal gap.
         * @param vgap The vertical gap.
         */
        public ExpandLayout( final int hgap, final int vgap ) {
            super(hgap, vgap);
        }

        /**
         * re-implemented to support placing the components in correct position without the user knowing it.
         * 
         * @param comp The component to be placed properly.
         * @param constraints The position of the component.
         */
        public void addLayoutComponent(final Component comp, final Object constraints) {
            // Non-String constraints, null included, and positions other than NORTH, CENTER and
            // WEST are ignored, so such components are not laid out.
            if( constraints instanceof String ) {
                if( constraints.equals(BorderLayout.NORTH) ) {
                    if( comp == headerPanel ) {
                        super.addLayoutComponent(comp, constraints);
                    } else {
                        headerPanel.add(comp, BorderLayout.CENTER);
                    }
                } else if( constraints.equals(BorderLayout.CENTER) ) {
                    contentComponent = comp;
                    super.addLayoutComponent(comp, constraints);
                    // Content added while collapsed starts hidden.
                    comp.setVisible(isExpanded());
                } else if( constraints.equals(BorderLayout.WEST) ) {
                    // The field follows a replaced strut, so setExpanded toggles the new one.
                    indentStrut = comp;
                    super.addLayoutComponent(comp, constraints);
                    comp.setVisible(isExpanded());
                }
            }
        }
    }
}
