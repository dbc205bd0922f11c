/*
 * Reads the page size, margins, font, tab size and line distance once at construction, from the
 * current user's settings or from default settings when no user is logged in, and exposes them
 * read-only. Later settings changes only reach a new instance.
 */
package com.inet.pdfc.plugin.textparser;

import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;

/**
 * Page formatting that is user specific.
 *
 */
public class PageSettings {

    /**
     * PageRenderer subtracts the west and east margins from the width, and the north and south
     * margins from the height, to get the text area.
     */
    private final int pageHeight;
    private final int pageWidth;
    private final int marginNorth;
    private final int marginEast;
    private final int marginSouth;
    private final int marginWest;
    private final Font font;
    /**
     * Characters between tab stops: a tab at index 5 with size 4 expands to 4 - 5 % 4 = 3 spaces.
     */
    private final int tabSize;
    /**
     * Extra gap added to the font height when advancing to the next line.
     */
    private final int lineDistance;

    /**
     * Reads the settings of the current user, or the default settings if there is no current user.
     */
    public PageSettings() {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // When no user is logged in, DefaultSetting is used instead of per-user settings.
        Settings settings = user == null ? new DefaultSetting() : new UserSettingsImpl( user.getID() );
        pageWidth = TextParserPlugin.PAGE_SIZE_WIDTH.getValue( settings );
        pageHeight = TextParserPlugin.PAGE_SIZE_HEIGHT.getValue( settings );
        marginNorth = TextParserPlugin.MARGIN_NORTH.getValue( settings );
        marginEast = TextParserPlugin.MARGIN_EAST.getValue( settings );
        marginSouth = TextParserPlugin.MARGIN_SOUTH.getValue( settings );
        marginWest = TextParserPlugin.MARGIN_WEST.getValue( settings );
        String name = TextParserPlugin.FONT_NAME.getValue( settings );
        int size = TextParserPlugin.FONT_SIZE.getValue( settings );
        // The style is always plain; only the name and size come from the settings.
        font = new Font( name, Font.PLAIN, size );
        lineDistance = TextParserPlugin.LINE_DISTANCE.getValue( settings );
        tabSize = TextParserPlugin.TAB_SIZE.getValue( settings );
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getMarginNorth() {
        return marginNorth;
    }

    public int getMarginEast() {
        return marginEast;
    }

    public int getMarginSouth() {
        return marginSouth;
    }

    public int getMarginWest() {
        return marginWest;
    }

    public Font getFont() {
        return font;
    }

    public int getTabSize() {
        return tabSize;
    }

    public int getLineDistance() {
        return lineDistance;
    }

}
