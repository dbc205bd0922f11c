package com.inet.pdfc.plugin.textparser;

import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;

import javax.annotation.Nullable;

/**
 * Layout settings used to read the document.
 */
public class ParserLayoutSettings
{

    /**
     * All values are fixed when the object is built, so changed settings only take effect in a new
     * instance.
     */
    private final int pageHeight;

    private final int pageWidth;

    private final int marginNorth;

    private final int marginEast;

    private final int marginSouth;

    private final int marginWest;

    private final Font font;

    private final int tabSize;

    private final int lineDistance;

    /**
     * Creates new settings from user config.
     */
    public ParserLayoutSettings()
    {
        // A null font means the font is built from FONT_NAME and FONT_SIZE.
        this( null );
    }

    /**
     * Create new settings from user config with a preset font.
     * 
     * @param font may be null, if not it is the used font.
     */
    public ParserLayoutSettings( @Nullable Font font )
    {
        // Without a current user account, DefaultSetting is read instead of the per-user settings.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        Settings setting = userAccount == null ? new DefaultSetting() : new UserSettingsImpl( userAccount.getID() );

        this.pageWidth = TextParserPlugin.PAGE_SIZE_WIDTH.getValue( setting );
        this.pageHeight = TextParserPlugin.PAGE_SIZE_HEIGHT.getValue( setting );
        this.marginNorth = TextParserPlugin.MARGIN_NORTH.getValue( setting );
        this.marginEast = TextParserPlugin.MARGIN_EAST.getValue( setting );
        this.marginSouth = TextParserPlugin.MARGIN_SOUTH.getValue( setting );
        this.marginWest = TextParserPlugin.MARGIN_WEST.getValue( setting );
        String name = TextParserPlugin.FONT_NAME.getValue( setting );
        int size = TextParserPlugin.FONT_SIZE.getValue( setting );
        // A preset font wins over both the configured name and size. The size is still read but
        // then unused.
        this.font = font != null ? font : new Font( name, Font.PLAIN, size );
        this.lineDistance = TextParserPlugin.LINE_DISTANCE.getValue( setting );
        this.tabSize = TextParserPlugin.TAB_SIZE.getValue( setting );
    }

    /**
     * @return the pageHeight
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * @return the pageWidth
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * @return the marginNorth size.
     */
    public int getMarginNorth()
    {
        return marginNorth;
    }

    /**
     * @return the marginEast size.
     */
    public int getMarginEast()
    {
        return marginEast;
    }

    /**
     * @return the marginSouth size.
     */
    public int getMarginSouth()
    {
        return marginSouth;
    }

    /**
     * @return the marginWest size.
     */
    public int getMarginWest()
    {
        return marginWest;
    }

    /**
     * @return the font
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * @return the tabSize
     */
    public int getTabSize()
    {
        return tabSize;
    }

    /**
     * @return the lineDistance
     */
    public int getLineDistance()
    {
        return lineDistance;
    }


}
