package com.inet.lib.dialog;

import com.inet.lib.core.LogHandler;
import com.inet.lib.core.ResourceManager;
import com.inet.lib.g.components.StatusLinePanel;
import com.inet.lib.layout2.SwingHelper;
import com.inet.lib.swing.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Basisklasse für alle Standard-Dialoge.
 */
public abstract class BaseDialog extends JDialog {
	
	private static final int DEFAULT_WIDTH = 560;
	private static final int DEFAULT_HEIGHT = 440;
	
	// Attribute
	private DialogListener listener;
	
	// Einstellungen
	private String name;
	
	// Komponenten
	private TitlePanel header;
	private JPanel buttonPanel;
	private JPanel contentPanel;
	private JButton[] buttons;
	private KeyStroke[] keyStrokes;
	
	private LogHandler settings;
	
	private boolean headerVisible;
	private Icon defaultIcon;

	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public BaseDialog(String title, Dialog owner, Icon defaultIcon) {
		this(title, owner, null, defaultIcon);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Dialog</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public BaseDialog(String title, Dialog owner, String name, Icon defaultIcon) {
		super(owner, true);
		init(title, owner, name, defaultIcon);
		layoutComponents();
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 */
	public BaseDialog(String title, Frame owner, Icon defaultIcon) {
		this(title, owner, null, defaultIcon);
	}
	
	/**
	 * Standard-Konstruktor.
	 * @param title Titel des Dialoges
	 * @param owner <code>Frame</code>-Objekt, von dem der neue Dialog abhängt
	 * @param name logischer Name des Dialogs
	 */
	public BaseDialog(String title, Frame owner, String name, Icon defaultIcon) {
		super(owner, true);
		init(title, owner, name, defaultIcon);
		layoutComponents();
	}
	
	/**
	 * A null or empty title leaves the dialog title unset, and a null or empty name falls back to
	 * the fully qualified class name.
	 */
	private void init(String title, Window owner, String name, Icon defaultIcon) {
		this.name = name;
		this.defaultIcon = defaultIcon;
		
		settings = null;
		listener = new DialogListener();
		
		headerVisible = true;
		
		if (title != null && title.length() > 0) {
			setTitle(title);
		}
		
		if (this.name == null || this.name.length() == 0) {
			this.name = getClass().getName();
		}
	}
	
	private void layoutComponents() {
		header = new TitlePanel("", "", defaultIcon);
		contentPanel = new JPanel(new BorderLayout(0, 0));
		
		// createButtons and createKeyStrokes run inside the superclass constructor, before
		// subclass field initializers, so overrides must not depend on subclass instance state.
		buttons = createButtons();
		keyStrokes = createKeyStrokes();
		
		// Buttons im Layout vorbereiten und sortieren
		buttonPanel = new JPanel(new GridLayout(1, buttons.length, 10, 0));
		buttonPanel.setBorder(SwingHelper.createEmptyBorder());
		contentPanel.setBorder(SwingHelper.createEmptyBorder());
		
		// Only this copy is sorted for display. this.buttons keeps creation order, so the index
		// passed to onButtonPressed is the position in the array from createButtons, whatever the
		// on-screen order.
		JButton[] buttons = new JButton[this.buttons.length];
		System.arraycopy(this.buttons, 0, buttons, 0, this.buttons.length);
		
		SwingHelper.sortButtons(buttons);
		
		for (int i = 0; i < buttons.length; i++) {
			buttonPanel.add(buttons[i]);
		}
		
		// Alle ActionListener hinzufügen
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].addActionListener(listener);
		}
		
		// Key strokes are optional. Entry i triggers buttons[i] and a null entry is skipped. The
		// array must not be longer than the button array, because the index in the action command
		// is used directly on buttons.
		if (keyStrokes != null) {
			for (int i = 0; i < keyStrokes.length; i++) {
				if (keyStrokes[i] != null) {
					contentPanel.registerKeyboardAction(listener, String.valueOf(i),
							keyStrokes[i], JComponent.WHEN_IN_FOCUSED_WINDOW);
				}
			}
		}
		
		// A status panel supplied by the subclass becomes the dialog's LogHandler. Otherwise the
		// shared handler from ResourceManager is used.
		StatusLinePanel statusPanel = createExtraPanel();
		
		if (statusPanel != null) {
			settings = statusPanel;
		} else {
			settings = ResourceManager.getInstance().getLogHandler();
		}
		
		JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		actionsPanel.add(new JPanel());
		actionsPanel.add(buttonPanel);
		actionsPanel.setBorder(SwingHelper.createEdgeBorder(0));
		
		JPanel actionsContainer = actionsPanel;
		
		// With a status panel, it is stacked below the button row.
		if (statusPanel != null) {
			actionsContainer = new JPanel();
			actionsContainer.setLayout(new BoxLayout(actionsContainer, BoxLayout.Y_AXIS));
			actionsContainer.add(actionsPanel);
			actionsContainer.add(statusPanel);
			statusPanel.setBorder(SwingHelper.createEdgeBorder(0));
		}
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(actionsContainer, BorderLayout.SOUTH);
		
		// The content pane's preferred size is raised to at least 560x440 before pack, so the
		// packed dialog is never smaller than that.
		enforceMinimumSize((JComponent) getContentPane(), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		
		pack();
		
		SwingHelper.centerWindow(this);
		validate();
		
		addWindowListener(listener);
	}

	/**
	 * A non-positive minimum leaves that dimension unchanged. For example, preferred 400x500 with
	 * minimum 560x440 gives 560x500.
	 */
	private void enforceMinimumSize(JComponent component, int minWidth, int minHeight) {
		Dimension size = component.getPreferredSize();
		
		if (minWidth > 0) {
			size.width = Math.max(size.width, minWidth);
		}
		
		if (minHeight > 0) {
			size.height = Math.max(size.height, minHeight);
		}
		
		component.setPreferredSize(size);
		component.setSize(size);
	}
	
	/**
	 * Überprüft, ob der Header angezeigt wird.
	 *
	 * @return <code>true</code>, falls der Header momentan sichtbar angezeigt wird
	 */
	public boolean isHeaderVisible() {
		return headerVisible;
	}
	
	/**
	 * Ändert die aktuelle Sichtbarkeit des Headers.
	 *
	 * @param visible Legt fest, ob der Header angezeigt werden soll oder nicht
	 */
	public void setHeaderVisible(boolean visible) {
		// This does nothing when the visibility is unchanged, so the header is never removed twice
		// or added twice.
		if (headerVisible != visible) {
			if (headerVisible) {
				remove(header);
			}
			
			headerVisible = visible;
			
			if (headerVisible) {
				add(header, BorderLayout.NORTH);
			}
		}
	}
	
	/**
	 * Erzeugt ein zusätzliches Panel für den Dialog.
	 *
	 * @return zusätzliches Panel. Der Standardwert ist <code>null</code>
	 */
	protected StatusLinePanel createExtraPanel() {
		return null;
	}
	
	/**
	 * Liefert den LogHandler des Dialogs.
	 */
	public LogHandler getSettings() {
		return settings;
	}

	/**
	 * Aktualisiert den Header des Dialogs.
	 */
	public void setHeader(Icon icon, String title, String description) {
		// A null icon falls back to the constructor's default icon, and a null description becomes
		// empty. The title is passed through unchanged.
		if (icon == null) {
			icon = defaultIcon;
		}
		
		if (description == null) {
			description = "";
		}
		
		header.setIcon(icon);
		header.setDescription(description);
		header.setTitle(title);
	}
	
	/**
	 * Erzeugt die benötigten Buttons.
	 * 
	 * @return Array von Buttons
	 */
	protected abstract JButton[] createButtons();
	
	/**
	 * Erzeugt die benötigten Tastaturkürzel.
	 * 
	 * @return Array von Tastaturkürzel
	 */
	protected KeyStroke[] createKeyStrokes() {
		return null;
	}
	
	/**
	 * The index is the creation order from createButtons, not the display order.
	 */
	protected JButton getButton(int index) {
		return buttons[index];
	}
	
	/**
	 * Reagiert auf eine Button-Aktion.
	 */
	protected abstract void onButtonPressed(int index);

	/**
	 * Liefert das Panel, auf dem die weiteren Komponenten platziert werden können.
	 * @return Panel, auf dem platziert werden kann
	 */
	protected JPanel getContentPanel() {
		return contentPanel;
	}
	
	/**
	 * Wird beim Abbrechen des Dialoges ausgeführt.
	 */
	protected void shutdown() {
		// This is the default reaction to the window closing. Subclasses may replace it.
		dispose();
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	// innere Klasse, die die Events behandelt
	private class DialogListener extends WindowAdapter implements ActionListener, Runnable {
		
		/**
		 * Button indices queued here are handled later on the event dispatch thread, in arrival
		 * order.
		 */
		private Vector pendingEvents;
		
		public DialogListener() {
			pendingEvents = new Vector();
		}
		
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			
			// Keyboard actions arrive from contentPanel with the button index as the action
			// command. Clicks arrive with the button itself as the source.
			if (source != contentPanel) {
				for (int i = 0; i < buttons.length; i++) {
					if (source == buttons[i]) {
						pendingEvents.add(new Integer(i));
						SwingUtilities.invokeLater(this);
						return;
					}
				}
				
			} else {
				Integer value = new Integer(event.getActionCommand());
				
				// A key stroke is ignored while its button is disabled, matching the fact that a
				// disabled button cannot be clicked.
				if (buttons[value.intValue()].isEnabled()) {
					pendingEvents.add(value);
					SwingUtilities.invokeLater(this);
				}
			}
		}
		
		/**
		 * One run drains the whole queue, so later invokeLater calls may find it empty. A
		 * Throwable from onButtonPressed is printed, so the events that follow are still handled.
		 */
		public synchronized void run() {
			while (!pendingEvents.isEmpty()) {
				Integer value = (Integer)pendingEvents.remove(0);
				
				try {
					onButtonPressed(value.intValue());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		public void windowClosing(WindowEvent e) {
			shutdown();
		}
	}  // Ende der inneren Klasse
	
}  // Ende der Klasse
