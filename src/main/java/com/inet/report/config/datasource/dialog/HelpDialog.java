package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.UiUtils;
import com.inet.report.ReportHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * Simple modal help dialog showing an HTML document.
 */
public class HelpDialog extends JDialog implements PropertyChangeListener {

	private DialogMessages messages = DialogMessages.getInstance(Locale.getDefault());

	private JEditorPane editorPane = new JEditorPane();
	private JButton closeButton = new JButton(messages.getMsg("close"));

	/**
	 * Static helper method to show a modal help dialog for a given HTML file.
	 * 
	 * @param owner owner dialog
	 * @param topic identifier of the HTML help topic (without the file ending)
	 */
	public static void showTopic(JDialog owner, String topic) {
		// The dialog exists before the lookup and is disposed if no page is found.
		HelpDialog dialog = new HelpDialog(owner);

		Locale locale = Locale.getDefault();
		Class clazz = dialog.getClass();
		// Tries the most specific name first: for example DriverList_de_AT.html, then
		// DriverList_de.html, then DriverList.html. Names are resolved relative to this class's
		// package. An empty country still produces a name like "DriverList_de_.html".
		URL helpURL = clazz.getResource(topic + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html");
		if (helpURL == null) {
			helpURL = clazz.getResource(topic + "_" + locale.getLanguage() + ".html");
		}
		if (helpURL == null) {
			helpURL = clazz.getResource(topic + ".html");
		}

		if (helpURL != null) {
			dialog.loadPage(helpURL);
		} else {
			// The text is passed as a message key. With no matching entry, the text itself is
			// shown after MessageFormat processing.
			DialogMessages.getInstance(Locale.getDefault()).showMessage(owner, "Topic '" + topic + "' not found.");
			dialog.dispose();
		}
	}

	/**
	 * HelpDialog constructor.
	 * 
	 * @param owner owner dialog
	 */
	public HelpDialog(JDialog owner) {
		// Modal. It becomes visible only in loadPage, once a page has loaded.
		super(owner, true);
		initComponents();
	}

	// Initialize the UI components
	private void initComponents() {
		editorPane.setEditable(false);
		getContentPane().add(new JScrollPane(editorPane), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		ActionListener closeAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		closeButton.addActionListener(closeAction);
		buttonPanel.add(closeButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		editorPane.setPreferredSize(new Dimension(600, 500));
		UiUtils.centerWindow(this);

		// The title is refreshed whenever the page changes, link navigation included.
		editorPane.addPropertyChangeListener("page", this);
	}

	// Opens the URL and shows the dialog with the page.
	private void loadPage(URL helpURL) {
		try {
			editorPane.setPage(helpURL);
		} catch (IOException ex) {
			ReportHelper.printStackTrace(ex);
			JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), String.valueOf(helpURL), JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}
		// Modal, so this call blocks until the dialog is closed.
		setVisible(true);
	}

	/**
	 * Called when the page of the editor pane changes. It sets the dialog title
	 * from the page title.
	 * 
	 * @param evt event
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("page".equals(evt.getPropertyName())) {
			// A page without a title element leaves title null.
			Object title = ((AbstractDocument) editorPane.getDocument()).getProperty(Document.TitleProperty);
			setTitle(messages.getMsg("help") + ": " + title);
		}
	}
}
