/*
 * Swing implementation of the viewer callbacks. It shows the version dialog, error dialogs and
 * parameter prompts against the held ReportViewer, runs exports by showing an ExportDialog and
 * starting an ExportWorker, and opens web pages with query parameters built from Properties. The
 * viewer reference is the only state: dialogs use it as their parent, and onError shows a dialog
 * only when the viewer is set and visible. Dialogs raised from callbacks are deferred with
 * SwingUtilities.invokeLater.
 */
package com.inet.viewer;

import com.inet.export.dialog.ExportDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This class includes some AWT special implementations.<br>
 * This class handles some of the calls that are specific for the AWT part, 
 * like show the parameter panel and the prompt panel.
 * <br>
 */
public class SwingViewerContext implements ViewerListener {
	/**
	 * Null when the deprecated constructor was used; onError then only logs, and the prompt and
	 * version dialogs get no viewer component.
	 */
	private ReportViewer viewer;

	/**
	 * Leaves the viewer unset; setViewer must be called before errors can appear in a dialog.
	 */
	@Deprecated
	public SwingViewerContext() {
		setViewer(null);
	}

	/**
	 * Constructor
	 * @param viewer sets the ReportViewer
	 */
	public SwingViewerContext(ReportViewer viewer) {
		setViewer(viewer);
	}


	/**
	 * this method shows the version information dialog.
	 */
	@Override
	public void onViewerReady() {
		 
		// getParentWindow returns only a Frame or a Dialog, falling back to the root frame, so one
		// of the two casts below applies.
		Window window = SwingUtil.getParentWindow(getViewer());
		final VersionInfoDialog dlg;
		if (window instanceof Frame) {
			dlg = new VersionInfoDialog((Frame) window);
		} else {
			dlg = new VersionInfoDialog((Dialog) window);
		}
		SwingUtilities.invokeLater(new Runnable(){ // show the dialog after the pending events
			public void run() {
				dlg.setVisible(true);
			}
		});
	}

	@Override
	public void onError(final Throwable error, Object source) {
		// Three outcomes: without a viewer a message and the stack trace are logged, a hidden
		// viewer logs only the trace, and a visible viewer shows an ErrorDialog.
		if (getViewer() == null) {
			Log2.error("can not show error dialog because ViewerContext does not have a reference to the viewer! When creating a SwingViewerContext, you should pass in the Report Viewer in the constructor!");
			Log2.printStackTrace(error);
		} else if (!getViewer().isVisible()) {
			// when the viewer is not visible, log the error, but do not show a dialog box
			Log2.printStackTrace(error);
		} else {
			// Errors from a ReportPanel whose page view has stopped rendering are dropped. The
			// page view is cast to ReportScrollPane, so any other page view type raises
			// ClassCastException here.
			if (source instanceof ReportPanel && ((ReportScrollPane) ((ReportPanel) source).getPageView()).isRenderingStopped()) { // 如果已经停止
				return; // ignore error
			}			
			// Deferred to the event thread so the dialog is not opened from whichever thread
			// reported the error; getViewer is read again when the task runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					ErrorDialog.show(getViewer(), error);
				}
			});
		}
	}

	@Override
	public void onExportRequested(ReportViewer2 viewer) {
		viewer.getPrintJob();
	}

	/**
	 * This method provides the export function by showing the parameter dialog.
	 * It gets the required parameter and construct a ExportWorker to export the given
	 * report document. The returned progress can be canceled and the propertyChangeListener can
	 * listen on changes in progress.
	 * <br>
	 * Attention: The ExportWorker will be automatically started from this method.
	 * <br>
	 * Attention: This method is AWT specific!
	 *
	 * @param component to parent component for the displayed dialog 
	 * @param reportDoc to document to be exported
	 * @param propertyChangeListener or null
	 * @return a currend progress of the export or null, if the export was cancelled by th user
	 */
	public Progress export(Component component, ReportDocument reportDoc, PropertyChangeListener propertyChangeListener) {
		// A null component, or one with no Frame ancestor, leaves the dialog with a null owner
		// frame.
		Frame frame = component instanceof Frame ? (Frame) component : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
		ExportDialog ed = new ExportDialog(frame, this, null, null, new Properties(), Integer.MAX_VALUE);
		ed.setVisible(true);
		if (ed.getStatus() == 200) { // cancelled by the user
			return null;
		}
		Properties params = ed.getExportOptions();

		String format = (String) params.get("export_fmt");
		// Normalises the chosen format before the worker sees it: "Data" becomes "csv", and any
		// value starting with "ps" after lowercasing, such as "PS2", becomes "ps". Other values
		// are only lowercased.
		format = format.toLowerCase();
		if (format.equals("data")) {
			format = "csv";
		} else if (format.startsWith("ps")) {
			format = "ps";
		}
		params.put("export_fmt", format);
		// The listener is attached before start so it sees progress changes from the beginning.
		Progress p = new ExportWorker(null, this, reportDoc, params);
		if (propertyChangeListener != null) {
			p.addPropertyChangeListener(propertyChangeListener);
		}
		p.start();
		return p;
	}

	/**
	 * This method provides the export function by showing the parameter dialog.
	 * It gets the required parameter and construct a ExportWorker to export the given
	 * report document. The returned progress can be canceled and the propertyChangeListener can
	 * listen on changes in progress.
	 * <br>
	 * Attention: The ExportWorker will be automatically started from this method.
	 * <br>
	 * Attention: This method is AWT specific!
	 *
	 * @param component to parent component for the displayed dialog 
	 * @param reportDoc to document to be exported
	 * @return a currend progress of the export or null, if the export was cancelled by th user
	 */
	public Progress export(Component component, ReportDocument reportDoc) {
		return export(component, reportDoc, null);
	}

	@Override
	public void onRefreshRequested(ReportViewer2 viewer) {
		viewer.getPageImage(1, -1, true);
	}

	/**
	 * signal to the context, that an event occurred<br>
	 *
	 * @param viewer is the viewer the event occurred on
	 * @param action to the string that holds the action name or parameter
	 * @param selected to true if the node is selected
	 */
	public void onEvent(ReportViewer2 viewer, String action, boolean selected) {
		viewer.getNavigator().selectNode(action, selected);
	}

	/**
	 * this method adds the passed properties as parameter to the url and calls the webbrowser
	 * to open this url<br>
	 * Values of the properties will be encoded with URLEncoder.
	 * <br>
	 * A '&amp;' and a '=' will be between each properties key and value.
	 * <br>
	 * The key 'stacktrace' in the parameter map is handled special to append the whole stacktrace to the url.
	 *
	 * @param url to the url to open the webbrowser with
	 * @param params to the properties to be added to the uiel
	 */
	public void openUrl(String url, Properties params) throws MalformedURLException {
		StringBuilder request = new StringBuilder();
		request.append(url);
		// A null or empty params map leaves the URL unchanged, with no '?'.
		if (params != null && params.size() > 0) {
			// Removing stacktrace takes it out of the caller's Properties and out of the key
			// enumeration, so it can be appended last, after the other pairs.
			String stacktrace = (String) params.remove("stacktrace");
			request.append('?');
			Enumeration keys = params.keys();
			// The first pair is appended before the loop so that '&' only separates pairs: keys a
			// and b give ?a=1&b=2. Pairs come in the Properties hash order, not insertion order.
			appendParam(request, params, keys);
			while (keys.hasMoreElements()) {
				request.append('&');
				appendParam(request, params, keys);
			}
			if (stacktrace != null) {
				request.append("&stacktrace=");
				try {
					request.append(URLEncoder.encode(stacktrace, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// ignore this error
				}
			}
		}
		
		// truncate the whole url to 2048 characters
		if (request.length() > 2048) {
			// Cutting at 2048 can split a %XX escape. If the last '%' falls within the final two
			// characters, it and what follows are removed, so "...%2" becomes "...". With no '%',
			// lastIndexOf returns -1 and nothing more is cut.
			request.setLength(2048);
			int lastPercent = request.lastIndexOf("%"); // last index of an encoded character
			if (lastPercent > request.length() - 3) { // is there a partial encoded character?
				request.setLength(lastPercent); // then remove it
			}
		}
		URI uri;
		try {
			uri = new URI(request.toString());
		} catch (URISyntaxException e) {
			// The URISyntaxException becomes the declared MalformedURLException, with the original
			// kept as its cause.
			throw (MalformedURLException) (new MalformedURLException(e.getMessage()).initCause(e));
		}
		browse(uri);
	}

	private void appendParam(StringBuilder sb, Properties params, Enumeration keys) {
		// Consumes exactly one key from the shared enumeration, so callers must check
		// hasMoreElements first; openUrl's size check covers the first call.
		String key = (String) keys.nextElement();
		String value = null;
		try {
			value = URLEncoder.encode(params.getProperty(key), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// is actually not to happen because UTF-8 is always available
		}
		sb.append(key);
		sb.append('=');
		sb.append(value);
	}

	private void browse(URI uri) {
		try {
			// The desktop route is tried first. A false result or any Throwable falls through to
			// Log2.openBrowser, whose failures are swallowed, so openUrl never reports a browser
			// that could not be opened.
			if (Log2.invokeDesktop("browse", uri)) {
				return;
			}
		} catch (Throwable t) {
			// fall back to the browser call below
		}
		try {
			Log2.openBrowser(uri);
		} catch (Throwable exc) {
			// browser could not be opened
		}
	}


	public void setViewer(ReportViewer viewer) {
		this.viewer = viewer;
	}

	public ReportViewer getViewer() {
		return viewer;
	}

	@Override
	public boolean promptUser(Parameter[] prompt, ReportDocument reportDoc) {
	    // The viewer is passed as both the first and the second argument; the result is the
	    // inverse of the dialog's cancelled flag.
	    PromptDialog dlg = new PromptDialog();
	    dlg.showPrompts(
	            getViewer(),
	            getViewer(),
	            prompt,
	            reportDoc);
		if (dlg.isCancelled()) {
		    return false;
		} else {
		    return true;
		}
	}

}
