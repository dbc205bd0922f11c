/*
 * Shared GUI constants: colors, gap and icon sizes, repository keys and property names. Classes
 * that implement this interface, as ResultBanner does, use the constants unqualified. The keys are
 * looked up through Repository elsewhere. FileDropHandler, for one, fetches the WorkController by
 * workerKey and refuses drops while that controller is running.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository.Key;
import com.inet.pdfc.work.WorkController;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSlider;

/**
 * GUI constants.
 */
public interface GuiConstants {
	// --------------- Colors ---------------
	Color lightText = new Color( 0xB8, 0xB8, 0xB8 );
	Color darkGray = new Color( 0x4d, 0x4d, 0x4d );
	Color darkerGray = new Color( 0x33, 0x33, 0x33 );
	Color darkestGray = new Color( 0x29, 0x29, 0x29 );
	Color gray71 = new Color( 0x47, 0x47, 0x47 );
	Color gray61 = new Color( 0x3d, 0x3d, 0x3d );
	Color gray167 = new Color( 0xa7, 0xa7, 0xa7 );
	Color gray117 = new Color( 0x75, 0x75, 0x75 );
	Color dimGray = Color.decode( "#696969" );
	Color lightGray = Color.decode( "#dadada" );
	Color accentBlue = Color.decode( "#3ba0fe" );
	/**
	 * accentColor below is decoded from this string, so changing it changes both.
	 */
	String accentHex = "#0C3CAA";
	Color accentColor = Color.decode( accentHex );
	Color gray119 = Color.decode( "#777777" );
	Color charcoal = Color.decode( "#3c3c3c" );

	Color greenAccent = Color.decode( "#46b33b" );
	Color orangeAccent = Color.decode( "#fc883a" );
	/**
	 * Alpha 0xcc is 204 of 255, so this black is about 80 percent opaque.
	 */
	Color translucentBlack = new Color( 0, 0, 0, 0xcc );

	Color gray196 = Color.decode( "#c4c4c4" );
	Color gray136 = Color.decode( "#888888" );
	/**
	 * With hasalpha true, the alpha comes from the high byte of the int 0, so this color is fully
	 * transparent black.
	 */
	Color transparent = new Color( 0, true );

	// --------------- GUI ---------------
	int smallGap = 15;
	int largeGap = 30;
	int mediumGap = 20;
	int iconSize = 18;
	int SIZE = 10;
	int padding = 6;
	int stateOff = 0;
	int stateOn = 1;

	// --------------- Keys ---------------
	/** All keys used in the repository for consistency */
	Key<JButton> maximizeButtonKey = Key.toKey( JButton.class, "KEY_MAXIMIZE_NORMALIZE_BUTTON" );
	Key<JButton> docListButtonKey = Key.toKey( JButton.class, "KEY_DOC_LIST_BUTTON" );
	Key<File> configFileKey = Key.toKey( File.class, "KEY_PDFC_CONFIG_FILE" );
	Key<File> guiConfigFileKey = Key.toKey( File.class, "KEY_PDFC_GUI_CONFIG_FILE" );
	Key<Properties> guiPropsKey = Key.toKey( Properties.class, "KEY_PDFC_GUI_PROPS" );
	Key<JList> docListKey = Key.toKey( JList.class, "DOC_LIST" );

	Key<JCheckBox> textDiffKey = Key.toKey( JCheckBox.class, "TEXT_DIFF" );
	Key<JCheckBox> lineDiffKey = Key.toKey( JCheckBox.class, "KEY_LINE_DIFF" );
	Key<JCheckBox> imageDiffKey = Key.toKey( JCheckBox.class, "KEY_IMAGE_DIFF" );

	Key<JSlider> textSliderKey = Key.toKey( JSlider.class, "SLIDER_TEXT" );
	Key<JSlider> lineSliderKey = Key.toKey( JSlider.class, "SLIDER_LINE" );
	Key<JSlider> imageSliderKey = Key.toKey( JSlider.class, "SLIDER_IMAGE" );

	/**
	 * This key is built from the class alone. FileDropHandler.canImport gets the controller with
	 * it and returns false while isRunning() is true, so no drop is accepted during a running job.
	 */
	Key<WorkController> workerKey = Key.toKey( WorkController.class );

	// --------------- Property names ---------------
	String frameXKey = "frame.x";

	String frameYKey = "frame.y";

	String startDirKey = "filechooser.startdir";

	String overlapStateKey = "prop_overlapstate";

	String zoomKey = "prop_zoom";

	String printPreviewKey = "prop_print_preview";
}
