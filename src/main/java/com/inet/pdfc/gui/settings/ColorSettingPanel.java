/*
 * Panel that edits one color setting with a hue slider and, if requested, an alpha slider below
 * it. The start color comes from the user settings, or gray when none is stored. Releasing the
 * mouse on a slider writes the selected color to the settings, saves them, makes the compare panel
 * apply them and notifies the registered color listeners. applySettings reloads the sliders from a
 * new settings object.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ColorSettingPanel extends JPanel {
	
    public interface ColorListener {
        public void colorChanged(Color color);
    }

	private final ComparePanel controller;
	private final ColorSetting colorSetting;
	private final boolean showAlphaSlider;

	private UserSettings settings;

	private HueSlider hueSlider;
	private AlphaSlider alphaSlider;
	
	private List<ColorListener> colorListeners;
	
	public ColorSettingPanel(ComparePanel controller, ColorSetting colorSetting, boolean showAlphaSlider, UserSettings settings) {
		this.controller = controller;
		this.colorSetting = colorSetting;
		this.showAlphaSlider = showAlphaSlider;
		this.settings = settings;
		this.colorListeners = new ArrayList<ColorSettingPanel.ColorListener>();
		
		buildUi();
	}
	
	private void notifyColorListeners(Color color) {
	    for(ColorListener listener : this.colorListeners) {
	        listener.colorChanged(color);
	    }
	}
	
	public void addColorListener(ColorListener colorListener) {
	    this.colorListeners.add(colorListener);
	}

	public void applySettings(UserSettings settings) {
		this.settings = settings;
		// Sets the given settings as current, so later slider releases write into them.
		Color colorToSet = this.settings.getColor(this.colorSetting);
		if(colorToSet == null) {
			colorToSet = Color.GRAY;
		}
		hueSlider.setColor(colorToSet);
		if(alphaSlider != null) {
			alphaSlider.setColor(colorToSet);
			// setColor only replaces the RGB and leaves the thumb where it was; setAlpha moves the
			// thumb, and it comes second because it reads the RGB that setColor just set.
			alphaSlider.setAlpha(colorToSet.getAlpha());
		}
		// Listeners get the stored value, which can be null, not the gray fallback.
		notifyColorListeners(settings.getColor(this.colorSetting));
	}

	/**
	 * Builds the component view. Called from the constructor.
	 */
	public void buildUi() {
		setOpaque(false);
		setLayout(new BorderLayout());

		Color colorToSet = this.settings.getColor(this.colorSetting);
		if(colorToSet == null) {
			colorToSet = Color.GRAY;
		}
		
		hueSlider = new HueSlider(colorToSet);
		hueSlider.setToolTipText(hueSlider.getToolTipText());
		add(hueSlider, BorderLayout.CENTER);
		
		if(showAlphaSlider) {
			alphaSlider = new AlphaSlider(colorToSet);
			alphaSlider.setToolTipText(alphaSlider.getToolTipText());
			add(alphaSlider, BorderLayout.SOUTH);
			
			// Keeps the alpha slider's RGB in step with the hue so its gradient and selected color
			// follow the chosen hue.
			hueSlider.addChangeListener((e) -> {
			    alphaSlider.setColor(hueSlider.getSelectedColor());
			    alphaSlider.repaint();
			});
			
			// Both sliders read the color from the alpha slider, because the hue slider's colors
			// are always opaque and would drop the chosen alpha.
			hueSlider.addMouseListener(new SliderReleaseListener(alphaSlider));
            alphaSlider.addMouseListener(new SliderReleaseListener(alphaSlider));
		} else {
			hueSlider.addMouseListener(new SliderReleaseListener(hueSlider));
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
	    super.setEnabled(enabled);
	    hueSlider.setEnabled(enabled);
	    if(alphaSlider != null) {
	        alphaSlider.setEnabled(enabled);
	    }
	}
	
	private class SliderReleaseListener extends MouseAdapter {
        // the slider whose selected color is stored when the mouse is released
        private ColorSlider slider;
        
        private SliderReleaseListener(ColorSlider slider) {
            this.slider = slider;
        }
        
        @Override
        public void mouseReleased( MouseEvent e ) {
            // For this setting the color is also passed on through
            // UserSettingsImpl.setAllOutlineMarker before the setting itself is stored.
            if( colorSetting == Settings.METAOPTION.ALLOUTLINEMARKER ) {
                UserSettingsImpl.setAllOutlineMarker(slider.getSelectedColor(), settings, colorSetting);
            }
            
            settings.setColor( slider.getSelectedColor(), colorSetting );
            try {
                settings.save();
            } catch( IOException e1 ) {
                // A failed save only shows an error dialog; the color is still applied and
                // listeners are still notified.
                String message1 = Msg.getMsg( "Gui.setting.error.store.setting.failed" );
                new ErrorDialog( null, "Error", message1, null, 0 ).setVisible( true );
            }
            // Makes the compare panel apply the changed settings.
            controller.applySettings();
            notifyColorListeners(settings.getColor(colorSetting));
        }
     }
}
