/*
 * Layout settings for plain text export. They turn off wrapping, collapsing, visibility and
 * repetition, report a text width of 0, and hand out one fixed-width font built from the
 * configured font name and size. createFontInfo builds that font on first use and returns the same
 * instance afterwards, whatever font is requested.
 */
package com.inet.report.text.layout;

import com.inet.config.ConfigValue;
import com.inet.report.ReportException2;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FixedWidthFont;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.graphics.LayoutSettings;

import javax.annotation.Nonnull;

/**
 *  The font provider for the TxtExport.
 */
public class TxtFontProvider extends DefaultLayoutSettings
{
	/**
	 * Created lazily by createFontInfo and reused for every later request.
	 */
	private transient FixedWidthFont font;
    /**
     *  font name setting
     */
    private static final ConfigValue<String> fontNameSetting = new ConfigValue<String>( ConfigProperty.txtFontName );
    /**
     *  font size setting
     */
    private static final ConfigValue<Number> fontSizeSetting = new ConfigValue( ConfigProperty.txtFontSize ){
        // Multiplies the parsed number by 15 and rounds, with a floor of 45: 10 gives 150, while 2
        // gives 30 and is raised to 45.
        protected Number toTwips( @Nonnull String value )
                throws IllegalArgumentException
        {
            // super.parseValue is ConfigValue's own parsing, not the override below, so this call
            // doesn't recurse.
            int twips = (int)Math.round( ( (Number)super.parseValue( value ) ).doubleValue() * 15 );
            if( twips < 45 ){
                twips = 45;
            }
            return new Integer(twips);
        }

		// Routes every value read from the setting through toTwips.
		@Override
		protected Object parseValue(String value) throws IllegalArgumentException {
            return toTwips(value);
		}
    };

    /**
     * Returns the indentation mode for plain text.
     *
     * @return always the text mode
     */
    @Override
    public LayoutSettings.IndentationMode getIndentationMode()
    {
        return LayoutSettings.IndentationMode.Text;
    }



    /**
     * returns always false
     */
    @Override
    public boolean isCollapsible()
    {
        return false;
    }



    /**
     * Returns always false.
     */
    @Override
    public boolean isTextWrapped()
    {
        return false;
    }



    @Override
    public int measureText( int maxChars, boolean isBold )
    {
        return 0;
    }



    /**
     * does not make sense for plain text
     */
    @Override
    public boolean isVisible()
    {
        return false;
    }



    /**
     * does not make sense for plain text
     */
    @Override
    public boolean isRepeatable()
    {
        return false;
    }



    /**
     * Create or return the default font.
     *
     * @see com.inet.report.graphics.LayoutSettings#createFontInfo(String, int, int, String)
     */
    @Override
    public BaseFont2 createFontInfo( String request , int fontStyle, int fontSize, String fileName )
        throws ReportException2
    {
        // The request, style, size and file name are ignored; only the settings decide the font,
        // and later setting changes don't affect an instance already built.
        if( font == null) {
        	String fontName = fontNameSetting.get();
            // An unset or empty font name falls back to MONOSPACED.
            if (fontName == null || fontName.length() == 0) {
                fontName = "MONOSPACED";
			}
            int height = fontSizeSetting.get().intValue();
            java.awt.Font awtFont = null;
            // Looks the font up with style 0 and the configured size in the provider's current
            // font context.
            BaseFont2 styledFont = FontContextProvider.getProvider().getContext().findFont(fontName, 0, height, false);
            font = new FixedWidthFont(styledFont);
        }
        return font;
    }
}
