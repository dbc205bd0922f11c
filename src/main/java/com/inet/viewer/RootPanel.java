package com.inet.viewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Panel;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * An AWT Panel that hosts a JRootPane. Once construction ends, Swing content must go through the
 * content pane, because add and setLayout throw.
 */
public class RootPanel extends Panel implements Accessible, RootPaneContainer {
  /**
   * The <code>JRootPane</code> instance that manages the content pane
   * and optional menu bar for this panel, as well as the glass pane.
   */
  protected JRootPane rootPane;

  /**
   * If true then calls to <code>add</code> and <code>setLayout</code>
   * throw an Error. This is initially false, but is set to true when
   * the constructor has finished.
   *
   * @see #addImpl
   * @see #setLayout
   */
  protected boolean rootPaneCheckingEnabled = false;

  public RootPanel() throws HeadlessException {
    super();
    // The instance is discarded. Its constructor throws HeadlessException in a headless
    // environment, which this constructor declares.
    new JApplet();
    setForeground(Color.black);
    setBackground(Color.white);
    setLocale(JComponent.getDefaultLocale());
    // Must come before checking is enabled, or this call would throw an Error.
    setLayout(new BorderLayout());
    // The root pane is added while checking is still off, and setRootPane also disables it around
    // its own add.
    setRootPane(createRootPane());
    // From here on, add and setLayout on this panel throw an Error.
    setRootPaneCheckingEnabled(true);

    // The panel is its own focus cycle root and uses the default traversal policy.
    setFocusCycleRoot(true);
    setFocusTraversalPolicy(KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy());
    // Key events are delivered to this panel even when no KeyListener is registered.
    enableEvents(AWTEvent.KEY_EVENT_MASK);
  }

  /**
   * Returns what will become the initial value of the <code>rootPane</code> property.
   * Override this method to subclass the root pane.
   * @return a new root pane
   */
  protected JRootPane createRootPane() {
    return new JRootPane();
  }

  /**
   * Calls paint(g).  This method was overridden to prevent an unnecessary call
   * to clear the background.
   */
  @Override
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Returns whether the <code>rootPaneCheckingEnabled</code> flag is set,
   * in which case <code>add</code> and <code>setLayout</code> throw an error.
   */
  protected boolean isRootPaneCheckingEnabled() {
    return rootPaneCheckingEnabled;
  }

  /**
   * Turns on or off the check in <code>add</code> and <code>setLayout</code>.
   */
  protected void setRootPaneCheckingEnabled(boolean enabled) {
    rootPaneCheckingEnabled = enabled;
  }

  /**
   * Creates the error for a method that must be called on the
   * <code>contentPane</code> instead of on this panel.
   */
  private Error unsupportedMethodError(String method) {
    // E.g. "Do not use a.RootPanel.add() use a.RootPanel.getContentPane().add() instead".
    String my_class = getClass().getName();
    return new Error("Do not use " + my_class + "." + method + "() use " + my_class + ".getContentPane()." + method + "() instead");
  }

  /**
   * @exception Error if rootPaneChecking is enabled
   */
  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    // Every add overload of Container goes through addImpl, so this check covers them all.
    if (isRootPaneCheckingEnabled()) {
      throw unsupportedMethodError("add");
    }
    super.addImpl(comp, constraints, index);
  }

  /**
   * Removes the specified component. The <code>rootPane</code> is removed
   * from this panel, any other component from the content pane.
   *
   * @param comp the component to be removed
   * @see #addImpl
   */
  @Override
  public void remove(Component comp) {
    // remove is never blocked. Only the root pane itself leaves this panel; anything else is
    // removed from the content pane.
    if (comp == rootPane) {
      super.remove(comp);
    }
    else {
      getContentPane().remove(comp);
    }
  }

  /**
   * @exception Error if rootPaneChecking is enabled
   */
  @Override
  public void setLayout(LayoutManager manager) {
    if (isRootPaneCheckingEnabled()) {
      throw unsupportedMethodError("setLayout");
    }
    super.setLayout(manager);
  }

  /**
   * Returns the <code>rootPane</code> object for this panel.
   *
   * @return the <code>rootPane</code> property
   * @see #setRootPane
   * @see RootPaneContainer#getRootPane
   */
  public JRootPane getRootPane() {
    return rootPane;
  }

  /**
   * Replaces the current <code>rootPane</code> and adds the new one
   * to the center of this panel.
   *
   * @see #setContentPane
   * @see #setGlassPane
   * @see #setLayeredPane
   */
  protected void setRootPane(JRootPane root) {
    // The old root pane is removed first, taking the comp == rootPane branch of remove.
    if (rootPane != null) {
      remove(rootPane);
    }
    rootPane = root;
    if (rootPane != null) {
      // Checking is switched off only for this add and restored in finally, even if add throws.
      boolean checkingEnabled = isRootPaneCheckingEnabled();
      try {
        setRootPaneCheckingEnabled(false);
        add(rootPane, BorderLayout.CENTER);
      }
      finally {
        setRootPaneCheckingEnabled(checkingEnabled);
      }
    }
  }

  /**
   * Returns the content pane object for this panel.
   *
   * @return the <code>contentPane</code> property
   * @see #setContentPane
   * @see RootPaneContainer#getContentPane
   */
  public Container getContentPane() {
    // The pane accessors require a root pane; after setRootPane(null) they fail.
    return getRootPane().getContentPane();
  }

  /**
   * Sets the content pane for this panel.
   * @param contentPane the container to become the content pane for this panel
   * @see #getContentPane
   * @see RootPaneContainer#setContentPane
   */
  public void setContentPane(Container contentPane) {
    getRootPane().setContentPane(contentPane);
  }

  /**
   * Returns the layered pane object for this panel.
   *
   * @return the <code>layeredPane</code> property
   * @see #setLayeredPane
   * @see RootPaneContainer#getLayeredPane
   */
  public JLayeredPane getLayeredPane() {
    return getRootPane().getLayeredPane();
  }

  /**
   * Sets the layered pane for this panel.
   * @param layeredPane the specified <code>JLayeredPane</code>
   * @see #getLayeredPane
   * @see RootPaneContainer#setLayeredPane
   */
  public void setLayeredPane(JLayeredPane layeredPane) {
    getRootPane().setLayeredPane(layeredPane);
  }

  /**
   * Returns the glass pane object for this panel.
   *
   * @return the <code>glassPane</code> property
   * @see #setGlassPane
   * @see RootPaneContainer#getGlassPane
   */
  public Component getGlassPane() {
    return getRootPane().getGlassPane();
  }

  /**
   * Sets the glass pane for this panel.
   * @param glassPane the <code>Component</code> to become the glass pane
   * @see #getGlassPane
   * @see RootPaneContainer#setGlassPane
   */
  public void setGlassPane(Component glassPane) {
    getRootPane().setGlassPane(glassPane);
  }

  /**
   * Returns a string representation of this panel for debugging purposes.
   *
   * @return  a string representation of this panel.
   */
  @Override
  protected String paramString() {
    String rootPaneString = (rootPane != null ? rootPane.toString() : "");
    String rootPaneCheckingEnabledString = (rootPaneCheckingEnabled ? "true" : "false");

    return super.paramString() + ",rootPane=" + rootPaneString + ",rootPaneCheckingEnabled=" + rootPaneCheckingEnabledString;
  }

  /**
   * The accessible context, created on first request.
   */
  protected AccessibleContext accessibleContext = null;

  // ///////////////
  // Accessibility support
  // ///////////////

  /**
   * Gets the AccessibleContext associated with this panel.
   * A new AccessibleRootPanel instance is created if necessary.
   *
   * @return an AccessibleRootPanel that serves as the 
   *         AccessibleContext of this panel
   */
  @Override
  public AccessibleContext getAccessibleContext() {
    // Created lazily, and the same instance is returned afterwards.
    if (accessibleContext == null) {
      accessibleContext = new AccessibleRootPanel();
    }
    return accessibleContext;
  }

  /**
   * Accessibility support for this panel, which is reported as an
   * active frame.
   */
  protected class AccessibleRootPanel extends AccessibleAWTPanel {

    /**
     * Get the role of this object.
     *
     * @return an instance of AccessibleRole describing the role of the
     * object
     */
    @Override
    public AccessibleRole getAccessibleRole() {
      // The panel is reported as a frame.
      return AccessibleRole.FRAME;
    }

    /**
     * Get the state set of this object.
     *
     * @return an instance of AccessibleState containing the current state
     * of the object
     * @see AccessibleState
     */
    @Override
    public AccessibleStateSet getAccessibleStateSet() {
      AccessibleStateSet states = super.getAccessibleStateSet();
      // ACTIVE is always added to the inherited states.
      states.add(AccessibleState.ACTIVE);
      return states;
    }
  }
}
