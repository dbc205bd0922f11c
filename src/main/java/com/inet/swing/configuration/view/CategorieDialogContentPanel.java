/*
 * Builds a scrollable configuration page from the property groups held by the DataFactory, keeping
 * only the groups and properties that the ConfigurationFilter allows. The constructor and
 * refresh() both rebuild the whole view through renderCategorieDialogContent, which puts a hidden
 * error panel first and then one grouping panel per shown group, each holding its group label, its
 * property renderers and an optional action renderer. showInvalidMessages fills that error panel
 * with one clickable row per validation message and, when any are shown, scrolls the view back to
 * the top on a background Scroller thread. ConditionalBorder lets padding disappear while the
 * padded part is hidden.
 */
package com.inet.swing.configuration.view;

import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.util.StringFunctions;
import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.ActionRenderer;
import com.inet.swing.configuration.renderer.DefaultPropertyGroupRenderer;
import com.inet.swing.configuration.renderer.Renderer;
import com.inet.swing.configuration.renderer.RendererFactory;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The panel which contains the CategorieDialogContentPanel components.
 * 
 *
 */
public class CategorieDialogContentPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * the layout
     */
    private BorderLayout layout = new BorderLayout();

    /**
     * the DataFactory
     */
    private DataFactory dataFactory;

    /**
     * the filter
     */
    private ConfigurationFilter filter;

    /**
     * the panel of the errors
     */
    private JPanel errorPanel;

    /**
     * the scrollpane
     */
    private JScrollPane scrollPane;

    /**
     * Create new panel
     *  @param dataFactory the DataFactory
     * @param filter the filter to filter the categories and properties
     */
    public CategorieDialogContentPanel(DataFactory dataFactory, ConfigurationFilter filter) {
        // Both fields must be set before rendering, because renderCategorieDialogContent reads the
        // data factory and the filter at once.
        this.dataFactory = dataFactory;
        this.filter = filter;
        setLayout(layout);
        renderCategorieDialogContent();
        setOpaque(false);
    }

    /**
     * Render the the content panel
     *  
     */
    private void renderCategorieDialogContent() {
        // Drops the previous center content first, so that a refresh replaces the view instead of
        // adding a second one beside it.
        Component layoutComponent = layout.getLayoutComponent(BorderLayout.CENTER);
        if (layoutComponent != null) {
            remove(layoutComponent);
        }

        JPanel backgroundPanel = new JPanel();
        backgroundPanel.setLayout(new BorderLayout());
        backgroundPanel.setOpaque(true);

        
        JPanel pnlContentProperties = new JPanel();
        pnlContentProperties.setName("CategorieDialogContentPanel_pnlContentProperties");
        // One column filling the width and one preferred-height row (-2); that first row takes the
        // error panel, and each group later inserts a row of its own.
        pnlContentProperties.setLayout(new TableLayout(new double[][] {{-1}, {-2}}));
        pnlContentProperties.setOpaque(true);

        if (LaF.DIALOGFACTORY.getBackgroundColor() != null) {
            backgroundPanel.setBackground(LaF.DIALOGFACTORY.getBackgroundColor());
            pnlContentProperties.setBackground(LaF.DIALOGFACTORY.getBackgroundColor());
        }

        // The error panel is rebuilt on every render, so showInvalidMessages always fills the
        // panel that is currently on screen.
        errorPanel = new JPanel(GUIUtils.getDefaultTwoColumnLayout());
        // The 10 pixel padding is kept only while the error panel is visible, so the hidden panel
        // takes no room at the top.
        errorPanel.setBorder(new ConditionalBorder(errorPanel, 10, 10, 10, 10));
        errorPanel.setVisible(false);
        errorPanel.setOpaque(false);
        // The component count is 0 here, so the error panel takes the constraint "0,0" and stays
        // above every group.
        pnlContentProperties.add(errorPanel, "0," + pnlContentProperties.getComponentCount());

        // The groups are added after the error panel, which keeps their row indexes starting at 1.
        renderConfigProperties(dataFactory.getPropertyGroups(), pnlContentProperties);

        pnlContentProperties.setName("CategorieDialogContentPanel_compCategorieDialogContent");

        // The scroll pane is kept in a field because scrollToTop animates its vertical scroll bar.
        scrollPane = GUIUtils.createScollPanel(pnlContentProperties);
        scrollPane.setOpaque(false);
        backgroundPanel.add(scrollPane, BorderLayout.CENTER);
        add(backgroundPanel, BorderLayout.CENTER);

    }

    /**
     * Show the invalid messages
     * 
     * @param invalidMessages the invalid messages
     */
    public void showInvalidMessages(List<ConfigValidationMsg> invalidMessages) {
        // Counts the rows added so far; it is both the row index for the next message and the test
        // for whether the panel is shown.
        int count = 0;
        // removeAll does not remove the TableLayout rows, so a fresh two-column layout is set and
        // the rows are added again from zero.
        errorPanel.removeAll();
        errorPanel.setLayout(GUIUtils.getDefaultTwoColumnLayout());
        if (invalidMessages != null) {
            for (final ConfigValidationMsg msg : invalidMessages) {
                // A message whose key maps to no property still gets a row, labelled with the raw
                // key and with no click handling.
                final ConfigProperty property = dataFactory.getProperty(msg.getKey());
                JLabel lblProperty = null;
                if (property != null) {
                    lblProperty = new JLabel(property.getDisplayName() + ":");
                    lblProperty.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    lblProperty.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // Clicking the label moves the focus to the input of the property the
                            // message refers to, if a renderer was registered for it.
                            Renderer renderer = dataFactory.getRenderer(property.getKey());
                            if (renderer != null) {
                                renderer.focusInput();
                            }
                        }
                    });
                } else {
                    lblProperty = new JLabel(msg.getKey() + ":");
                }
                ((TableLayout)errorPanel.getLayout()).insertRow(count, -2);
                errorPanel.add(lblProperty, "0," + count);

                // The text is HTML-encoded before it goes into an HTML label, so characters such
                // as '<' in a message show as text and the label wraps long messages.
                JLabel lblMsg = new JLabel("<html>" + StringFunctions.encodeHTML(msg.getMsg(), false));
                errorPanel.add(lblMsg, "1," + count);

                lblProperty.setHorizontalAlignment(SwingConstants.RIGHT);

                lblProperty.setForeground(Color.RED);
                lblMsg.setForeground(Color.RED);

                Font font = lblProperty.getFont();
                font = font.deriveFont(Font.BOLD);
                lblMsg.setFont(font);
                // The bold font's attribute map is changed to add underlining, which marks the
                // property label as clickable while the message itself stays only bold.
                @SuppressWarnings("unchecked")
                Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
                attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                lblProperty.setFont(font.deriveFont(attributes));

                // Moves the label down by a top border so that its text lines up with the first
                // line of the message beside it.
                GUIUtils.applyBaseLine(lblProperty, lblMsg);

                count++;
            }
        }
        // With a null or empty list the count stays 0 and the panel is hidden, which also removes
        // its padding through ConditionalBorder.
        errorPanel.setVisible(count > 0);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Runs after the current event, once the panel's visibility has changed; the
                // scroll is queued one more step later so that the layout update can go first.
                dataFactory.propertyVisibilityChanged();
                if (errorPanel.isVisible()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            scrollToTop();
                        }
                    });
                }
            }
        });
        // Lays the panel out again at once, because rows were added or removed in the error panel.
        invalidate();
        validate();
    }

    /**
     * This scrolls the content to the top
     */
    private void scrollToTop() {
        // Runs on its own thread so the step-by-step animation can sleep between steps without
        // blocking the event thread.
        new Thread(new Scroller(scrollPane), "ConfigDialogScroller").start();
    }

    /**
     * Render the config properties in a panel with a GroupLabel and the properties underneath
     * 
     * @param propertyGroups the property groups
     * @param pnlContentProperties the panel to render the properties
     */
    private void renderConfigProperties(List<ConfigPropertyGroup> propertyGroups, JPanel pnlContentProperties) {
        // Counts only the groups actually shown, so a group that is filtered out or has no allowed
        // property does not count as the first one.
        int index = 0;
        for (ConfigPropertyGroup configPropertyGroup : propertyGroups) {
            if (filter.isPropertyGroupAllowed(configPropertyGroup.getKey())) {

                // A group is shown only if at least one of its properties passes the filter;
                // otherwise the group, its label and its action are all left out.
                boolean hasOneElement = false;
                for (ConfigProperty configProperty : dataFactory.getProperties(configPropertyGroup.getKey())) {
                    if (filter.isPropertiesAllowed(configProperty.getKey())) {
                        hasOneElement = true;
                        break;
                    }
                }

                if (hasOneElement) {
                    // The label is registered with the data factory and enabled only when the
                    // configuration is writable, like the property renderers below.
                    DefaultPropertyGroupRenderer groupLabel = new DefaultPropertyGroupRenderer(configPropertyGroup, dataFactory);
                    if (LaF.DIALOGFACTORY.getForegroundColor() != null) {
                        groupLabel.setForeground(LaF.DIALOGFACTORY.getForegroundColor());
                    }
                    dataFactory.registerGroupLabel(groupLabel, configPropertyGroup);
                    groupLabel.setEnabled(dataFactory.isWritable());
                    JPanel groupingPanel = new JPanel();
                    groupingPanel.setName("CategorieDialogContentPanel_pnlContentProperties");
                    groupingPanel.setLayout(GUIUtils.getDefaultSingleColumnLayout());
                    groupingPanel.setOpaque(false);
                    if (configPropertyGroup.getDisplayName() != null && configPropertyGroup.getDisplayName().length() > 0) {
                        groupingPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                    } else {
                        // A group without a display name has no visible heading, so only the first
                        // shown group gets a 10 pixel top margin to keep it off the top edge.
                        groupingPanel.setBorder(BorderFactory.createEmptyBorder(index == 0 ? 10 : 0, 10, 0, 10));
                    }

                    ((TableLayout)pnlContentProperties.getLayout()).insertRow(pnlContentProperties.getComponentCount(), -2);
                    // The row is inserted at the current component count and the group is then
                    // added at that same index, keeping one preferred-height row per child.
                    pnlContentProperties.add(groupingPanel, "0," + pnlContentProperties.getComponentCount());

                    ((TableLayout)groupingPanel.getLayout()).insertRow(groupingPanel.getComponentCount(), -2);
                    groupingPanel.add(groupLabel, "0," + groupingPanel.getComponentCount());

                    for (ConfigProperty configProperty : dataFactory.getProperties(configPropertyGroup.getKey())) {
                        if (filter.isPropertiesAllowed(configProperty.getKey())) {
                            // The factory may return no renderer for a property; that property is
                            // skipped and the group keeps its other rows.
                            Renderer renderer = RendererFactory.get(filter, configProperty, dataFactory);
                            if (renderer == null) {
                                continue;
                            }
                            renderer.setEnabled(dataFactory.isWritable());
                            JComponent renderComponent = renderer.renderComponent();
                            renderComponent.setOpaque(false);
                            if (renderComponent != null) {
                                // Puts a 10 pixel gap below each property, which collapses to zero
                                // while the renderer is not visible, so hidden properties leave no
                                // empty space.
                                renderComponent.setBorder(new ConditionalBorder(renderer, 0, 0, 10, 0));
                                ((TableLayout)groupingPanel.getLayout()).insertRow(groupingPanel.getComponentCount(), -2);
                                groupingPanel.add(renderComponent, "0," + groupingPanel.getComponentCount());
                            }
                        }
                    }

                    // A group's action is rendered as the last row of its group, under all of its
                    // properties.
                    ConfigAction action = configPropertyGroup.getAction();
                    if (action != null) {
                        Renderer renderer = new ActionRenderer(action, dataFactory);
                        renderer.setEnabled(dataFactory.isWritable());
                        JComponent renderComponent = renderer.renderComponent();
                        renderComponent.setOpaque(false);
                        if (renderComponent != null) {
                            ((TableLayout)groupingPanel.getLayout()).insertRow(groupingPanel.getComponentCount(), -2);
                            groupingPanel.add(renderComponent, "0," + groupingPanel.getComponentCount());
                        }
                    }

                    index++;
                }

            }

        }

    }

    /**
     * Refresh the content
     */
    public void refresh() {
        // Rebuilds all content from the data factory and the filter, then revalidates and repaints
        // so that the new components are laid out and drawn.
        renderCategorieDialogContent();
        revalidate();
        repaint();
    }

    /**
     * An empty border whose insets are 0,0,0,0 while the related renderer or component is not visible
     */
    private static class ConditionalBorder extends EmptyBorder {

        /**
         * Only one of renderer and component is set, depending on the constructor, and its
         * visibility decides the insets.
         */
        private Renderer renderer;

        private JComponent component;

        public ConditionalBorder(Renderer renderer, int top, int left, int bottom, int right) {
            super(top, left, bottom, right);
            this.renderer = renderer;
        }

        public ConditionalBorder(JComponent component, int top, int left, int bottom, int right) {
            super(top, left, bottom, right);
            this.component = component;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Insets getBorderInsets() {
            // When the watched renderer or component is hidden the insets are 0 on all four sides;
            // for example, a hidden property row loses its 10 pixel bottom gap.
            if ((renderer != null && !renderer.isVisible()) || (component != null && !component.isVisible())) {
                return new Insets(0, 0, 0, 0);
            }
            return super.getBorderInsets();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if ((renderer != null && !renderer.isVisible()) || (component != null && !component.isVisible())) {
                super.paintBorder(c, g, x, y, width, height);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Insets getBorderInsets(Component c) {
            // The same visibility test as in the other getBorderInsets overrides, so layout
            // managers see the same insets whichever variant they call.
            if ((renderer != null && !renderer.isVisible()) || (component != null && !component.isVisible())) {
                return new Insets(0, 0, 0, 0);
            }
            return super.getBorderInsets(c);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // A new zero Insets is returned in place of filling the one passed in.
            if ((renderer != null && !renderer.isVisible()) || (component != null && !component.isVisible())) {
                return new Insets(0, 0, 0, 0);
            }
            return super.getBorderInsets(c, insets);
        }

    }

    /**
     * A scrollable panel with a fixed preferred viewport width that tracks the viewport width.
     */
    private static class LimitedHeightPanel extends JPanel implements Scrollable {

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // Asks for a viewport 600 pixels wide and as tall as the panel prefers; because the
            // panel tracks the viewport width, only vertical scrolling can occur.
            Dimension preferredSize = getPreferredSize();
            return new Dimension(600, preferredSize.height);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 0;
        }

    }

    /**
     * This class is used to scroll the content
     */
    private static class Scroller implements Runnable {

        private JScrollPane sp;

        /**
         * Create new Scroller
         * 
         * @param sp the scrollpane to scroll
         */
        public Scroller(JScrollPane sp) {
            this.sp = sp;
        }

        /**
         * Scroll the scrollpane to top
         * {@inheritDoc}
         * 
         * @see Runnable#run()
         */
        @Override
        public void run() {
            // The distance to scroll is fixed once at the start; later steps all move by the same
            // amount.
            final JScrollBar vsb = sp.getVerticalScrollBar();
            final int diff = vsb.getValue();
            // Splits the distance into about 20 steps, rounded up so that the step is at least 1;
            // for example, a value of 450 gives steps of 23 and about 20 steps of 10 ms each.
            final int step = (int)Math.ceil(diff / 20.0);
            // When the bar is already at 0, as with a short view, the loop does not run at all.
            while (vsb.getValue() > 0) {
                try {
                    // The scroll bar is changed on the event thread, and this thread waits for
                    // each step before sleeping 10 ms, which paces the animation.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Clamps at 0 so that the last step cannot go past the top, for
                            // example 5 minus 23 gives 0.
                            int newValue = Math.max(vsb.getValue() - step, 0);
                            vsb.setValue(newValue);
                        }
                    });
                    Thread.sleep(10);
                } catch (InvocationTargetException e) {
                    // If a step fails or the thread is interrupted, the animation stops at its
                    // current position.
                    return;
                } catch (InterruptedException e) {
                    return;
                }

            }
        }
    }

}
