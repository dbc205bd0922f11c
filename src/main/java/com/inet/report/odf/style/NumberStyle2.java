package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * This class represents number styles used in number cells.
 *
 */
class NumberStyle2 extends DataStyle {

    private final NumberStyle styleInfo;

    private String language;

    private String country;

    /**
     * Together these defaults describe a plain number with 2 decimals and a leading minus. The
     * symbol is switched off, but if enabled it sits after the number, separated by a space.
     */
    private int decimalPlaces = 2;

    private boolean negativeMap = false;

    private String negativeText = null;

    private int minIntegerDigits = 1;

    private boolean grouping = false;

    private boolean invertSign = false;

    private String currencySymbol = null;

    private boolean currencyEnabled = false;

    private String separator = " ";

    /**
     * 0 shows no sign, 1 a leading minus, 2 a trailing minus and 3 parentheses.
     */
    private int signStyle = 1;

    private boolean symbolEnabled = false;

    /**
     * 0 is symbol, sign, number. 1 is sign, symbol, number. 2 is number, sign, symbol. 3 is sign,
     * number, symbol.
     */
    private int position = 3;

    private boolean useDecimal = true;

    private int formatType;

    private int symbolMode = 2;

    /**
     * getPrecision selects the format type. 2 takes custom settings from numberStyle, 3 is an
     * integer, 4 is grouped with getRoundingMode decimals, 5 is a percent and 6 is the locale
     * currency. Any other value keeps the field defaults.
     */
    NumberStyle2( OdsArchive writer, String name, Locale locale, NumberStyle numberStyle ) {
        super( writer, name, locale );
        styleInfo = numberStyle;
        language = locale.getLanguage();
        country = locale.getCountry();
        formatType = numberStyle.getPrecision();
        switch( formatType ) {
            case 2 :
                // Each field in this branch is filled from a NumberStyle getter whose name differs
                // from the field. These assignments are the whole mapping, so read the getter, not
                // the field name, when changing one.
                negativeMap = numberStyle.isUseThousandsSeparator();
                decimalPlaces = numberStyle.getRoundingMode();
                negativeText = numberStyle.getPositiveSymbol();
                useDecimal = numberStyle.isShowZero();
                if( !useDecimal ) {
                    // Drops the leading zero: 0.5 with 2 decimals renders as ".50" instead of
                    // "0.50".
                    minIntegerDigits = 0;
                }
                grouping = numberStyle.isShowNegativeInParens();
                invertSign = numberStyle.isSuffixSign();
                symbolEnabled = true;
                symbolMode = numberStyle.getGroupSize();
                // A symbolMode of 0 turns the symbol off completely, even though a currency symbol
                // is still read below.
                if( symbolMode == 0 ) {
                    symbolEnabled = false;
                }
                currencyEnabled = true;
                currencySymbol = numberStyle.getCurrencySymbol();
                separator = numberStyle.getNegativeSymbol();
                signStyle = numberStyle.getDecimalDigits();
                position = numberStyle.getNegativeStyle();
                // no support for own appearance, mapping on locale !?
                String localeSeparator = numberStyle.getThousandsSeparator();
                // If the configured separator differs from the locale's decimal separator, the
                // locale is replaced: "." selects English and anything else German. A null
                // separator keeps the original locale, and the language and country written later
                // follow this choice.
                if( localeSeparator != null ) {
                    if( !localeSeparator.equals( String.valueOf( DecimalFormatSymbols.getInstance( locale )
                            .getDecimalSeparator() ) ) ) {
                        if( localeSeparator.equals( "." ) ) {
                            setLocale( Locale.ENGLISH );
                            language = Locale.ENGLISH.getLanguage();
                            country = Locale.ENGLISH.getCountry();
                        } else {
                            setLocale( Locale.GERMAN );
                            language = Locale.GERMAN.getLanguage();
                            country = Locale.GERMAN.getCountry();
                        }
                    }
                }
                break;
            case 3 :
                // The integer format only changes the decimal places; sign, symbol and grouping
                // keep their defaults.
                decimalPlaces = 0;
                break;
            case 4 :
                decimalPlaces = numberStyle.getRoundingMode();
                grouping = true;
                break;
            case 5 :
                decimalPlaces = numberStyle.getRoundingMode();
                grouping = true;
                symbolEnabled = true;
                // Symbol on with currency off writes "%" as plain number:text. The null separator
                // puts it directly after the number, as in "12.50%".
                currencySymbol = "%";
                separator = null;
                break;
            case 6 :
                symbolEnabled = true;
                currencyEnabled = true;
                // Currency.getInstance throws IllegalArgumentException when the locale has no
                // supported country, for example a language-only locale; the locale's generic
                // currency symbol is used then. With the default separator and position, 12 shows
                // as "12.00", a space, then the symbol.
                try {
                    currencySymbol = Currency.getInstance( locale ).getSymbol();
                } catch( IllegalArgumentException e ) {
                    currencySymbol = DecimalFormatSymbols.getInstance( locale ).getCurrencySymbol();
                }
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        // Writes up to three sibling styles, since writeOpeningTag writes nothing. First
        // "<name>NU" for zero, only when needed, then the hidden "<name>PO" without a sign, then
        // the visible style whose maps name both. For the name "N1" these are "N1NU" and "N1PO",
        // both written before the style that refers to them.
        OdsArchive out = getWriter();
        String name = getName();
        String po = name + "PO";
        String nu = name + "NU";
        if( negativeMap || negativeText != null ) {
            // special marker for negative numbers is needed
            writeNegativeStyle( out, nu );
        }
        // hidden style for negative numbers
        writeStyle( out, po, po, nu, false, false );
        // real style
        writeStyle( out, name, po, nu, true, true );
    }

    /**
     * Writes the style.
     *
     * @param out The OdsArchive.
     * @param name name of the style
     * @param nameP name of the positive style
     * @param nameN name of the negative style
     * @param visible true for visible styles
     * @param addMappings true if mappings should be added (disabled for hidden style (negative numbers))
     * @throws ReportException2
     */
    private void writeStyle( OdsArchive out, String name, String nameP, String nameN, boolean visible,
            boolean addMappings ) throws ReportException2 {
        // visible is also passed to the sign writers as their "negative" flag, so the visible
        // style carries the sign and the hidden volatile one does not.
        out.writeStartElement( "number:" + getValueType() + "-style" );
        out.writeAttribute( "style:name", name );
        out.writeAttribute( "number:language", language );
        out.writeAttribute( "number:country", country );
        if( !visible ) {
            out.writeAttribute( "style:volatile", "true" );
        }
        // With symbol "$", separator " " and a leading minus, a negative 12.5 reads "$ -12.50" for
        // position 0, "-$ 12.50" for 1, "12.50- $" for 2 and "-12.50 $" for 3. Any other position
        // writes no number element at all.
        if( position == 0 ) {
            writeCurrency( out, symbolEnabled, currencyEnabled, currencySymbol, separator, true, language, country );
            writeSignPrefix( out, signStyle, visible );
            writeNumber( out, decimalPlaces, minIntegerDigits, grouping );
            writeSignSuffix( out, signStyle, visible );
        } else if( position == 1 ) {
            writeSignPrefix( out, signStyle, visible );
            writeCurrency( out, symbolEnabled, currencyEnabled, currencySymbol, separator, true, language, country );
            writeNumber( out, decimalPlaces, minIntegerDigits, grouping );
            writeSignSuffix( out, signStyle, visible );
        } else if( position == 2 ) {
            writeNumber( out, decimalPlaces, minIntegerDigits, grouping );
            writeSignPrefix( out, signStyle, visible );
            writeCurrency( out, symbolEnabled, currencyEnabled, currencySymbol, separator, false, language, country );
            writeSignSuffix( out, signStyle, visible );
        } else if( position == 3 ) {
            writeSignPrefix( out, signStyle, visible );
            writeNumber( out, decimalPlaces, minIntegerDigits, grouping );
            writeCurrency( out, symbolEnabled, currencyEnabled, currencySymbol, separator, false, language, country );
            writeSignSuffix( out, signStyle, visible );
        }
        if( addMappings ) {
            // With a negative marker, zero maps to the NU style and positive values to PO. Values
            // matching no map use this style's own content, the one with the sign. Without the
            // marker, zero and positive values both go to PO.
            if( negativeMap || negativeText != null ) {
                // write number format which uses the hidden style for negative numbers
                out.writeStartElement( "style:map" );
                out.writeAttribute( "style:condition", "value()=0" );
                out.writeAttribute( "style:apply-style-name", nameN );
                out.writeEndElement();
                // write number format which return into visible value in 2nd style which does not need negative marker
                out.writeStartElement( "style:map" );
                out.writeAttribute( "style:condition", "value()>0" );
                out.writeAttribute( "style:apply-style-name", nameP );
                out.writeEndElement();
            } else {
                out.writeStartElement( "style:map" );
                out.writeAttribute( "style:condition", "value()>=0" );
                out.writeAttribute( "style:apply-style-name", nameP );
                out.writeEndElement();
            }
        }
        out.writeEndElement();
    }

    /**
     * Shows negativeText followed by a number with 0 decimals and 0 minimum digits. Zero therefore
     * renders as the text alone, or as nothing when negativeText is null.
     */
    private void writeNegativeStyle( OdsArchive out, String name ) throws ReportException2 {
        out.writeStartElement( "number:" + getValueType() + "-style" );
        out.writeAttribute( "style:name", name );
        out.writeAttribute( "number:language", language );
        out.writeAttribute( "number:country", country );

        if( negativeText != null ) {
            out.writeStartElement( "number:text" );
            out.writeCharacters( negativeText );
            out.writeEndElement();
        }
        out.writeStartElement( "number:number" );
        out.writeAttribute( "number:decimal-places", "0" );
        out.writeAttribute( "number:min-integer-digits", "0" );
        out.writeEndElement();
        out.writeEndElement();
    }

    /**
     * Writes the number part.
     *
     * @param out The OdsArchive.
     * @param fractions Decimal places.
     * @param wholeparts Digits of whole parts.
     * @param thousands true for 1000 separated values
     * @throws ReportException2
     */
    private void writeNumber( OdsArchive out, int fractions, int wholeparts, boolean thousands )
            throws ReportException2 {
        out.writeStartElement( "number:number" );
        out.writeAttribute( "number:decimal-places", String.valueOf( fractions ) );
        out.writeAttribute( "number:min-integer-digits", String.valueOf( wholeparts ) );
        if( thousands ) {
            out.writeAttribute( "number:grouping", "true" );
        }
        out.writeEndElement();
    }

    /**
     * Write the prefix sign.
     *
     * @param styleType hold information about sign position.
     * @param out The {@link OdsArchive}.
     * @param negative true for negative style
     * @throws ReportException2 if an error occurs
     */
    private void writeSignPrefix( OdsArchive out, int styleType, boolean negative ) throws ReportException2 {
        // The leading minus normally goes into the visible style. invertSign moves it into the
        // hidden PO style, which the maps use for zero and positive values.
        if( styleType == 0 ) {
            // no sign rendering
        } else if( styleType == 1 ) {
            // leading minus
            boolean write = negative;
            if( invertSign ) {
                write = !write;
            }
            if( write ) {
                out.writeStartElement( "number:text" );
                out.writeCharacters( "-" );
                out.writeEndElement();
            }
        } else if( styleType == 2 ) {
            // nothing  here is traling minus
        } else if( styleType == 3 ) {
            // in parens
            if( negative ) {
                // Parentheses ignore invertSign and appear only in the visible style.
                out.writeStartElement( "number:text" );
                out.writeCharacters( "(" );
                out.writeEndElement();
            }
        }
    }

    /**
     * Write the traling sign.
     *
     * @param out The {@link OdsArchive}.
     * @param styleType hold information about sign position.
     * @param negative true for negative style
     * @throws ReportException2 if an error occurs
     */
    private void writeSignSuffix( OdsArchive out, int styleType, boolean negative ) throws ReportException2 {
        if( styleType == 0 ) {
            // no sign rendering
        } else if( styleType == 1 ) {
            // leading minus
            // nothing to do here because we already did it in the prefix
        } else if( styleType == 2 ) {
            // trailing minus only in positive style !
            boolean write = negative;
            // The trailing minus is written only in the visible style and only without invertSign.
            // With invertSign the flip is undone by the inner check, so neither style gets one.
            if( invertSign ) {
                write = !write;
            }
            if( write ) {
                if( !invertSign ) {
                    out.writeStartElement( "number:text" );
                    out.writeCharacters( "-" );
                    out.writeEndElement();
                }
            }
        } else if( styleType == 3 ) {
            // closing paren
            if( negative ) {
                out.writeStartElement( "number:text" );
                out.writeCharacters( ")" );
                out.writeEndElement();
            }
        }
    }

    /**
     * Write the currency text.
     *
     * @param out The {@link OdsArchive}.
     * @param symbolEnabled Is the currency enabled write in style
     * @param currencyEnabled Is the currency element enabled
     * @param symbolText the text to write
     * @param separator1 a text to write as separator between
     * @param first true if the text is placed before the number
     * @param language The language of the {@link Locale}.
     * @param country The country of the {@link Locale}.
     * @throws ReportException2 if an error occurs
     */
    private void writeCurrency( OdsArchive out, boolean symbolEnabled, boolean currencyEnabled, String symbolText,
            String separator1, boolean first, String language, String country ) throws ReportException2 {
        // The separator goes on the side facing the number: after the symbol when first is true,
        // before it otherwise. A null separator, as for percent, writes none. With currencyEnabled
        // false the symbol is written as plain text.
        if( symbolEnabled ) {
            if( separator1 != null && !first ) {
                out.writeStartElement( "number:text" );
                out.writeCharacters( separator1 );
                out.writeEndElement();
            }
            if( currencyEnabled ) {
                // currency
                out.writeStartElement( "number:currency-symbol" );
                // Uses this style's language and country, which the constructor may have switched.
                out.writeAttribute( "number:language", language );
                out.writeAttribute( "number:country", country );
                out.writeCharacters( symbolText );
                out.writeEndElement();
            } else {
                // percent
                out.writeStartElement( "number:text" );
                out.writeCharacters( symbolText );
                out.writeEndElement();
            }
            if( separator1 != null && first ) {
                out.writeStartElement( "number:text" );
                out.writeCharacters( separator1 );
                out.writeEndElement();
            }
        }
    }

    /**
     * Returns the style information.
     *
     * @return the style information.
     */
    NumberStyle getStyleInfo() {
        return styleInfo;
    }

    /**
     * Returns the language of built style.
     *
     * @return the language of built style.
     */
    String getLanguage() {
        return language;
    }

    /**
     * Returns the country of built style.
     *
     * @return the country of built style.
     */
    String getCountry() {
        return country;
    }

    /**
     * Returns the number of decimal places.
     *
     * @return the number of decimal places.
     */
    int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Returns true for mapping the negative numbers to a different style.
     *
     * @return true if map the style for negative numbers.
     */
    boolean isNegativeMap() {
        return negativeMap;
    }

    /**
     * Returns the text for negative numbers.
     * See negativeMap=true.
     *
     * @return the text for negative numbers.
     */
    String getNegativeText() {
        return negativeText;
    }

    /**
     * Returns the digits of whole parts.
     *
     * @return the digits of whole parts.
     */
    int getMinIntegerDigits() {
        return minIntegerDigits;
    }

    /**
     * Returns true for grouping separator ("1000s").
     *
     * @return true for grouping separator ("1000s").
     */
    boolean isGrouping() {
        return grouping;
    }

    /**
     * Returns true if the sign is inverted.
     *
     * @return true if the sign is inverted.
     */
    boolean isInvertSign() {
        return invertSign;
    }

    /**
     * Returns the currency symbol.
     *
     * @return the currency symbol.
     */
    String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Returns true if the currency symbol is enabled.
     *
     * @return true if the currency symbol is enabled.
     */
    boolean isCurrencyEnabled() {
        return currencyEnabled;
    }

    /**
     * Returns the separator.
     *
     * @return the separator.
     */
    String getSeparator() {
        return separator;
    }

    /**
     * Returns the style of the sign.
     *
     * @return the style of the sign.
     */
    int getSignStyle() {
        return signStyle;
    }

    /**
     * Returns true if the symbol is enabled.
     *
     * @return true if the symbol is enabled.
     */
    boolean isSymbolEnabled() {
        return symbolEnabled;
    }

    /**
     * Returns the type of format.
     *
     * @return the type of format.
     */
    int getFormatType() {
        return formatType;
    }

    boolean isUseDecimal() {
        return useDecimal;
    }

    int getSymbolMode() {
        return symbolMode;
    }

    int getPosition() {
        return position;
    }

    /**
     * hashCode and equals must cover the same fields. A new field has to be added to both, or
     * equal styles could hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (country == null ? 0 : country.hashCode());
        result = prime * result + position;
        result = prime * result + (separator == null ? 0 : separator.hashCode());
        result = prime * result + (currencySymbol == null ? 0 : currencySymbol.hashCode());
        result = prime * result + symbolMode;
        result = prime * result + (symbolEnabled ? 1231 : 1237);
        result = prime * result + (styleInfo == null ? 0 : styleInfo.hashCode());
        result = prime * result + (currencyEnabled ? 1231 : 1237);
        result = prime * result + (language == null ? 0 : language.hashCode());
        result = prime * result + minIntegerDigits;
        result = prime * result + decimalPlaces;
        result = prime * result + signStyle;
        result = prime * result + formatType;
        result = prime * result + (invertSign ? 1231 : 1237);
        result = prime * result + (negativeMap ? 1231 : 1237);
        result = prime * result + (useDecimal ? 1231 : 1237);
        result = prime * result + (grouping ? 1231 : 1237);
        result = prime * result + (negativeText == null ? 0 : negativeText.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        // The exact class is compared, so an instance of a subclass is never equal to a
        // NumberStyle2.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        NumberStyle2 other = (NumberStyle2) obj;

        if( country == null ) {
            if( other.country != null ) {
                return false;
            }
        } else if( !country.equals( other.country ) ) {
            return false;
        }
        if( position != other.position ) {
            return false;
        }
        if( separator == null ) {
            if( other.separator != null ) {
                return false;
            }
        } else if( !separator.equals( other.separator ) ) {
            return false;
        }
        if( currencySymbol == null ) {
            if( other.currencySymbol != null ) {
                return false;
            }
        } else if( !currencySymbol.equals( other.currencySymbol ) ) {
            return false;
        }
        if( symbolMode != other.symbolMode ) {
            return false;
        }
        if( symbolEnabled != other.symbolEnabled ) {
            return false;
        }
        if( styleInfo == null ) {
            if( other.styleInfo != null ) {
                return false;
            }
        } else if( !styleInfo.equals( other.styleInfo ) ) {
            return false;
        }
        if( currencyEnabled != other.currencyEnabled ) {
            return false;
        }
        if( language == null ) {
            if( other.language != null ) {
                return false;
            }
        } else if( !language.equals( other.language ) ) {
            return false;
        }
        if( minIntegerDigits != other.minIntegerDigits ) {
            return false;
        }
        if( decimalPlaces != other.decimalPlaces ) {
            return false;
        }
        if( signStyle != other.signStyle ) {
            return false;
        }
        if( formatType != other.formatType ) {
            return false;
        }
        if( invertSign != other.invertSign ) {
            return false;
        }
        if( negativeMap != other.negativeMap ) {
            return false;
        }
        if( useDecimal != other.useDecimal ) {
            return false;
        }
        if( grouping != other.grouping ) {
            return false;
        }
        if( negativeText == null ) {
            if( other.negativeText != null ) {
                return false;
            }
        } else if( !negativeText.equals( other.negativeText ) ) {
            return false;
        }
        return true;
    }
}
