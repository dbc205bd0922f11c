package com.inet.pdfc.gui.info;

import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.swing.image.RetinaImageIcon;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;

import javax.swing.JTextField;

/**
 * Special {@link JTextField} with a placeholder text and a feedback if the input was a valid license code.
 *
 */
final class LicenseTextField extends JTextField {

	/**
	 * Provides the state, license model and input field that painting depends on.
	 */
	final LicensePanel status;

	/**
	 * Messages are looked up once, when the class is loaded.
	 */
	private static final String enterCodeMessage = Msg.getMsg("License.Gui.EnterCode");
	private static final String thankYouMessage = Msg.getMsg("License.Gui.ThankYou");
	private static final String invalidMessage = Msg.getMsg("License.Gui.Invalid");
	private static final String requestingMessage = Msg.getMsg("License.Gui.Requesting");
	private static final String successMessage = Msg.getMsg("License.Gui.Success");

	private final RetinaImageIcon loaderIcon = GUIUtils.getImageIcon("loader36.gif");

	/**
	 * Create a new empty {@link LicenseTextField}
	 */
	LicenseTextField(LicensePanel status) {
		this.status = status;
		setName("txtLicense");
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Insets inset = this.getInsets();
		Graphics2D g2d = (Graphics2D)g;
		int width = this.getWidth();
		int height = this.getHeight();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(this.getFont().deriveFont(28f));
		int fontHeight = g2d.getFontMetrics().getHeight();
		int fontAscent = g2d.getFontMetrics().getAscent();

		// Centers one line vertically. Example: height 50, font height 36, ascent 28 gives
		// (50-36)/2+28 = 35.
		int baseline = (height - fontHeight) / 2 + fontAscent;
		switch (status.getState()) {
			case empty:
				// draw the default text
				drawPlaceholder(g2d, height);
				break;
			case invalidEntry:
			case connectionerror:
			case haslicense:
				// Green feedback needs both haslicense state and a valid model. invalidEntry and
				// connectionerror always show the red invalid message.
				boolean hasValidLicense = status.getLicenseModel() != null && status.getLicenseModel().isValid()
						&& status.getState() == LicensePanel.LicenseState.haslicense;
				String feedbackText = null;
				// if we have a valid license, draw the success text behind the text edit
				if (hasValidLicense) {
					if (status.getInputField().getText().length() == 0) {
						g2d.setColor(ThemedDialog.paleGrey);
						TextLayout layout = new TextLayout(successMessage, g2d.getFont(), g2d.getFontRenderContext());
						Rectangle bounds = layout.getBounds().getBounds();
						layout.draw(g2d, 10, height / 2 + bounds.height / 2);
					}
					this.setEnabled(false);
					feedbackText = thankYouMessage;
				} else {
					feedbackText = invalidMessage;
					// draw the placeholder text behind the input field
					drawPlaceholder(g2d, height);
				}

				GradientPaint gradient = new GradientPaint(new Point(0, 0), Color.decode(hasValidLicense ? "#3cd131" : "#cc0000"),
						new Point(0, height), Color.decode(hasValidLicense ? "#1faf14" : "#7c0000"));

				TextLayout layout = new TextLayout(feedbackText, g2d.getFont(), g2d.getFontRenderContext());
				Rectangle bounds = layout.getBounds().getBounds();

				g2d.setPaint(gradient);
				int circleSize = 10;
				// Badge width is the text width plus 10 px on each side, drawn flush right.
				// Example: 120 px of text gives a 140 px badge. The right inset is set to badge
				// width plus 10.
				int rectWidth = circleSize * 2 + bounds.width;
				inset.right = rectWidth + circleSize;
				g2d.fill(new Rectangle(width - rectWidth, 0, rectWidth, height));

				g2d.setColor(Color.WHITE);
				g2d.setColor(ThemedDialog.paleGrey);
				layout.draw(g2d, width - rectWidth + circleSize, baseline);
				g2d.setColor(ThemedDialog.charcoal);
				g2d.drawLine(width - rectWidth, 0, width - rectWidth, height);

				break;
			case requesting:
				// draw the activity indicator behind the input field
				if (status.getInputField().getText().length() == 0) {
					g2d.setColor(ThemedDialog.paleGrey);
					g2d.drawString(requestingMessage, 10, baseline);
				}
				this.setEnabled(false);
				loaderIcon.paintIcon(g2d, (icon, frame) -> g2d.drawImage(loaderIcon.getImage(), frame.intValue()
						* (width - 43), frame.intValue() * 7, new RepaintObserver(this)));
				break;
			default:
				break;
		}
	}

	/**
	 * Draw the placeholder text on the given graphics context. It is only visible if the user has not
	 * already entered something.
	 * 
	 * @param g2d {@link Graphics2D} the graphics context
	 * @param height the graphic height.
	 */
	protected void drawPlaceholder(Graphics2D g2d, int height) {
		// Drawn only while the field is empty, so typed text is never overlapped.
		if (getText().length() == 0) {
			g2d.setColor(ThemedDialog.paleGrey);
			int fontHeight = g2d.getFontMetrics().getHeight();
			int fontAscent = g2d.getFontMetrics().getAscent();
			g2d.drawString(enterCodeMessage, 10, (height - fontHeight) / 2 + fontAscent);
		}
	}
}
