/*
 * Builds a Swing panel that lists the plugin trees held in the data factory's "group.plugins"
 * properties. Category nodes become bold, clickable headers that expand or collapse, and plugin
 * nodes become rows with an icon, a name, a description and a checkbox. The constructor parses
 * each tree property into a node object, keeps it in propertyKeyToNode and writes it back as JSON.
 * refreshGui rebuilds every row from the current property values and skips what the
 * ConfigurationFilter rejects. A checkbox toggle updates the matching node in every tracked tree,
 * rewrites each property's JSON and confirms the change.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.TreeConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.swing.LaF;
import com.inet.swing.configuration.icons.ConfigIcons;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;
import com.inet.swing.configuration.view.ConfigurationFilter;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Renderer for the plugin tree config entries, showing each plugin with a checkbox to enable or disable it.
 */
public class TreePluginRenderer extends BaseRenderer<String> {

    /**
     * Decides which plugin and category keys get a row.
     */
    private final ConfigurationFilter filter;

    /**
     * Holds one row per visible node; it is emptied and refilled on every refresh.
     */
    private JPanel treePluginContainer;

    /**
     * Property key to the node tree that checkbox changes mutate; each property value is rewritten
     * from its tree after a change.
     */
    private HashMap<String, TreeConfigPropertyNode> propertyKeyToNode = new HashMap<String, TreeConfigPropertyNode>();

    /**
     * Labels of expanded categories; keyed by label, so categories sharing a label open and close
     * together.
     */
    private HashSet<String> open = new HashSet<String>();

    /**
     * @param filter         checks if the plugin in the tree is loaded
     * @param propertyKey    the key of the property
     * @param dataFactory    the data factory
     */
    public TreePluginRenderer(ConfigurationFilter filter, String propertyKey, DataFactory dataFactory) {
        super(propertyKey, dataFactory);
        this.filter = filter;
        treePluginContainer = new JPanel();
        treePluginContainer.setOpaque(false);
        setLayout(new BorderLayout());
        add(GUIUtils.createWrapper(createTextArea(Renderer.MSG_RENDERER.getMsg("renderer.plugin.label")), 5), BorderLayout.NORTH);
        add(treePluginContainer, BorderLayout.CENTER);

        // Only tree-typed properties in the plugin group are tracked; other property types in the
        // group are ignored.
        for (ConfigProperty propertyGroup : getDataFactory().getProperties("group.plugins")) {
            if (propertyGroup instanceof TreeConfigProperty) {
                TreeConfigProperty treeConfigProperty = (TreeConfigProperty) propertyGroup;
                // Trees held as node objects are tracked directly; trees already stored as a
                // JSON String are parsed so a checkbox change can be written back.
                propertyKeyToNode.put(treeConfigProperty.getKey(), toNode(treeConfigProperty));
            }
        }

        // store each tree as JSON value in its property
        for (String key : propertyKeyToNode.keySet()) {
            // After this loop each tracked property holds JSON text, so later toNode calls parse a
            // separate copy instead of returning the tracked object.
            getDataFactory().getProperty(key).setValue(new Json().toJson(propertyKeyToNode.get(key)));
        }

        // Needs treePluginContainer to exist already, since the first rows are added to it here.
        refreshValue();
    }

    /**
     * Returns the tree of the property, parsed from JSON if the value is not a node object.
     */
    private static TreeConfigPropertyNode toNode(TreeConfigProperty treeConfigProperty) {
        if (treeConfigProperty.getValue() instanceof TreeConfigPropertyNode) {
            return (TreeConfigPropertyNode) treeConfigProperty.getValue();
        } else {
            // value is stored as JSON string
            return new Json().fromJson((String) treeConfigProperty.getValue(), TreeConfigPropertyNode.class);
        }
    }

    /**
     * Rebuilds all rows from the property values, with a fresh layout each time. Row indices run
     * on across all tree properties, and the root node of each tree gets no row of its own.
     */
    private void refreshGui() {
        treePluginContainer.removeAll();
        TableLayout tableLayout = (TableLayout) GUIUtils.getDefaultSingleColumnLayout();
        treePluginContainer.setLayout(tableLayout);
        int currentComponentIndex = 0;
        for (ConfigProperty propertyGroup : getDataFactory().getProperties("group.plugins")) {
            if(propertyGroup instanceof TreeConfigProperty){
                TreeConfigProperty treeConfigProperty = (TreeConfigProperty) propertyGroup;
                TreeConfigPropertyNode treeConfigPropertyNode = toNode(treeConfigProperty);
                for (TreeConfigPropertyNode node : treeConfigPropertyNode.getNodes()) {
                    currentComponentIndex = render(node, tableLayout, currentComponentIndex);
                }
            }
        }

        // Marks the panel for a new layout so the replaced rows get sized and placed.
        revalidate();
    }

    /**
     * Adds a row for the node, and for its visible descendants if it is an open category, and
     * returns the next free row index. For example, an open category at index 0 with two visible
     * plugins fills rows 0 to 2 and returns 3.
     */
    private int render(TreeConfigPropertyNode node, TableLayout tableLayout, int currentIndex) {
        if (containOneVisibleElement(node)) {
            tableLayout.insertRow(currentIndex, TableLayout.PREFERRED);
            treePluginContainer.add(new TreeConfigPropertyNodePanel(this, node), "0," + currentIndex++);

            // Only categories expand; plugin nodes have details and are never descended into.
            if (node.getDetails() == null && open.contains(node.getLabel())) {
                for (TreeConfigPropertyNode nodeNode : node.getNodes()) {
                    currentIndex = render(nodeNode, tableLayout, currentIndex);
                }
            }
        }
        return currentIndex;
    }

    /**
     * A node is shown if it has an empty key or the filter allows its key. A category (no details)
     * whose key the filter allows as plugin category is shown only if at least one descendant is
     * visible, so empty categories disappear. The key must not be null.
     */
    private boolean containOneVisibleElement(TreeConfigPropertyNode node) {
        boolean visibleElement = ( node.getKey().isEmpty()) ? true : isAllowed( node );
        // An allowed category is recomputed from its children alone, with every child checked. A
        // category whose children are all filtered out ends up false and gets no row. A category
        // with an empty key reaches this branch only if the filter allows the empty key as a
        // plugin.
        if (node.getDetails() == null && isAllowed(node)) {
            visibleElement = false;

            for (TreeConfigPropertyNode nodeNode : node.getNodes()) {
                visibleElement = visibleElement | containOneVisibleElement(nodeNode);
            }
        }
        return visibleElement;
    }

    /**
     * A category with a key is checked as plugin category, any other node as plugin.
     */
    private boolean isAllowed(TreeConfigPropertyNode node) {
        // An empty-key category falls through to isPluginAllowed with the empty key.
        if (node.getDetails() == null && !node.getKey().isEmpty()) {
            return filter.isPluginCategoryAllowed(node.getKey());
        }
        return filter.isPluginAllowed(node.getKey());
    }

    @Override
    protected JComponent renderComponent0() {
        // The renderer panel itself is the rendered component.
        return this;
    }

    @Override
    public void refreshValue() {
        // Rebuilds all rows and keeps the expanded state in open.
        refreshGui();
    }

    private void changePluginState(String keyPlugin, boolean newState) {


        // The key is searched in every tracked tree, so each tree's JSON is rewritten and
        // valueChangedConfirmed runs once per tree. With two tree properties, that means two
        // writes and two confirmations. The rows are not rebuilt here.
        for (String key: propertyKeyToNode.keySet()) {
            TreeConfigPropertyNode treeConfigPropertyNode = propertyKeyToNode.get( key );

            changePluginState(keyPlugin, newState, treeConfigPropertyNode);
            getDataFactory().getProperty(key).setValue(new Json().toJson(treeConfigPropertyNode));
            valueChangedConfirmed();
        }
    }
    
    private void changePluginState(String keyPlugin, boolean newState, TreeConfigPropertyNode treeConfigPropertyNode) {
        // On a match the flag is stored as the string "true" or "false", and the search does not
        // descend below that node.
        if (keyPlugin.equals(treeConfigPropertyNode.getKey())) {
            treeConfigPropertyNode.getDetails().put("value", newState ? "true" : "false");
            return;
        }
        
        // Nodes without a child list are leaves.
        if (treeConfigPropertyNode.getNodes() != null) {
            for (TreeConfigPropertyNode node : treeConfigPropertyNode.getNodes()) {
                changePluginState(keyPlugin, newState, node);
            }
        }
    }

    @Override
    public void focusInput() {
    }

    /**
     * A single row of the list. A node without a details map is drawn as a category header, any
     * other node as a plugin row.
     */
    public class TreeConfigPropertyNodePanel extends JPanel {

        private boolean isCategorieNode;

        /**
         * Set by the hover listener; paint uses it to shade the row.
         */
        private boolean isHover = false;

        /**
         * The same listener is put on the panel, the description and the checkbox. Moving onto
         * those children sets this panel's hover flag again, so the shading stays on.
         */
        private MouseAdapterHover mouseAdapterHover = new MouseAdapterHover();

        public TreeConfigPropertyNodePanel(TreePluginRenderer mainRenderer, TreeConfigPropertyNode treeConfigPropertyNode) {
            isCategorieNode = (treeConfigPropertyNode.getDetails() == null) ? true : false;
            setOpaque(false);

            if (isCategorieNode) {
                setLayout(GUIUtils.getDefaultSingleColumnLayout());
                setBorder(BorderFactory.createEmptyBorder(10, 5, 15, 5));
                // Category headers get a fixed preferred size.
                setPreferredSize(new Dimension(600, 40));

                JPanel topLevel = new JPanel();
                topLevel.setLayout(new BorderLayout());
                topLevel.setOpaque(false);

                JLabel jLabel = new JLabel(treeConfigPropertyNode.getLabel());
                if (LaF.DIALOGFACTORY.getForegroundColor() != null) {
                    jLabel.setForeground(LaF.DIALOGFACTORY.getForegroundColor());
                }
                jLabel.setFont(jLabel.getFont().deriveFont(Font.BOLD));

                // A click toggles the label in open and rebuilds every row. This panel is then
                // replaced by a new one, which is how the arrow icon changes.
                this.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (open.contains(treeConfigPropertyNode.getLabel())) {
                            open.remove(treeConfigPropertyNode.getLabel());
                        } else {
                            open.add(treeConfigPropertyNode.getLabel());
                        }

                        mainRenderer.refreshGui();
                    }
                });

                // The arrow shows the open state at the time the panel is built.
                topLevel.add(GUIUtils.createWrapper(new JLabel(createOpenIcon(open.contains(treeConfigPropertyNode.getLabel()))), 5), BorderLayout.WEST);
                topLevel.add(jLabel, BorderLayout.CENTER);

                add(topLevel, "0,0");
            } else {
                setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
                setLayout(new TableLayout(new double[][]{
                        {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                        {TableLayout.PREFERRED}
                }));

                // The icon comes from the plugin description looked up by the node key, so the key
                // must name a plugin known to the plugin manager.
                URL icon = ServerPluginManager.getInstance().getPluginDescription( treeConfigPropertyNode.getKey() ).getIcon();
                JLabel iconLabel = new JLabel(new ImageIcon(icon));
                iconLabel.setHorizontalAlignment(SwingConstants.LEFT);

                JPanel middlePart = new JPanel();
                middlePart.setOpaque(false);
                middlePart.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
                middlePart.setLayout(new BorderLayout());

                JLabel labelKey = new JLabel(treeConfigPropertyNode.getDisplayName());
                if (LaF.DIALOGFACTORY.getForegroundColor() != null) {
                    labelKey.setForeground(LaF.DIALOGFACTORY.getForegroundColor());
                }
                labelKey.setHorizontalAlignment(SwingConstants.LEFT);

                // Plugin nodes must carry a "description" detail.
                JTextArea textAreaDescription = createTextArea(treeConfigPropertyNode.getDetails().get("description").toString());
                textAreaDescription.addMouseListener(mouseAdapterHover);

                middlePart.add(labelKey, BorderLayout.NORTH);
                middlePart.add(GUIUtils.createWrapper(textAreaDescription), BorderLayout.CENTER);

                final JCheckBox jCheckBox = new JCheckBox("");
                jCheckBox.setOpaque(false);
                jCheckBox.setEnabled(isEnabled());
                jCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
                // boolean values are stored as strings in the details
                jCheckBox.setSelected("true".equals(treeConfigPropertyNode.getDetails().get("value")));
                jCheckBox.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Writes the new state into the trees and properties; the row keeps its
                        // checkbox and is not rebuilt.
                        changePluginState(treeConfigPropertyNode.getKey(), jCheckBox.isSelected());
                    }
                });
                jCheckBox.addMouseListener(mouseAdapterHover);

                add(GUIUtils.createWrapper(iconLabel, 0, 0, 0, 10), "0,0");
                add(middlePart, "1,0");
                add(jCheckBox, "2,0");
            }
            addMouseListener(mouseAdapterHover);
        }

        /**
         * Draws the gray border, then the translucent fill while hovered, then the children on
         * top. The panel is non-opaque, so no background covers the fill.
         */
        public void paint(Graphics g) {
            g.setColor(new Color(125, 125, 125));
            g.drawRect(0, 0, this.getSize().width - 1, this.getSize().height - 1);
            g.setColor(new Color(25, 25, 25, 30));

            if (isHover) {
                g.fillRect(0, 0, this.getSize().width - 1, this.getSize().height - 1);
            }

            super.paint(g);
        }

        private class MouseAdapterHover extends MouseAdapter {

            @Override
            public void mouseExited(MouseEvent e) {
                if (isHover) {
                    isHover = false;
                    repaint();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (!isHover) {
                    isHover = true;
                    repaint();
                }
            }

        }

    }

    /**
     * Expanded arrow when true, collapsed arrow otherwise.
     */
    private Icon createOpenIcon(boolean isActivate) {
        return (isActivate) ? ConfigIcons.getIcon("tree-expanded_invert.png") : ConfigIcons.getIcon("tree-collapsed_invert.png");
    }

    /**
     * Read-only, transparent text area that wraps at word boundaries; used for the heading and for
     * plugin descriptions.
     */
    private JTextArea createTextArea(String text) {
        JTextArea textAreaDescription = new JTextArea(text);
        textAreaDescription.setOpaque(false);
        textAreaDescription.setEditable(false);
        textAreaDescription.setLineWrap(true);
        textAreaDescription.setWrapStyleWord(true);
        if (LaF.DIALOGFACTORY.getForegroundColor() != null) {
            textAreaDescription.setForeground(LaF.DIALOGFACTORY.getForegroundColor());
        }

        return textAreaDescription;
    }
}
