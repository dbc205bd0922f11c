package com.inet.report.config.font2;

import com.inet.lib.collections.IntList;

import java.util.Locale;

/**
 * This class represents a mapping between a Locale and a lcid.
 */
public class LocaleLcid {

    /**
     * Table order decides the order of the returned lcids. Several lcids share one locale, e.g.
     * 0x0804 and 0x1004 for simplified Chinese.
     */
    private final static LocaleLcid[] LOCALES = {
        new LocaleLcid(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x0804),
        new LocaleLcid(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004),
        new LocaleLcid(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0404),
        new LocaleLcid(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0C04),
        new LocaleLcid(Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404),
        new LocaleLcid(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 0x0411),            
        new LocaleLcid(Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 0x0412)
    };
     
    private String language;
    private String country;
    /** (localId) Represents the Language for a Specific Country (Site) */
    private int lcid;
    private int codePageIndex;
    
    public LocaleLcid(String language, String country, int lcid) {
        this.language = language;
        this.country = country;
        this.lcid = lcid;
        // The code page index is fixed at construction. Lcids not listed in lcidToCodePageIndex
        // get 0.
        this.codePageIndex = lcidToCodePageIndex(lcid);
    }

    public boolean match(String language, String country) {
        // Language and country must both be equal. Entries built from a locale with an empty
        // country match only locales with an empty country.
        if (this.language.equals(language) && this.country.equals(country)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a list of compatible lcids for a given locale.  If there is no match,
     * the returned IntList will be empty. 
     * @param locale the locale
     * @return an IntList of compatible lcids
     */
    static IntList getCompatibleLcids(Locale locale) {

        String language = locale.getLanguage();
        String country = locale.getCountry();

        IntList lcids = new IntList();
        IntList codePageIndexes = new IntList();
        
        // first pass, gather all unique code pages for requested locale.
        for (int i = 0; i < LOCALES.length; i++) {
            if (LOCALES[i].match(language, country) &&
            		!codePageIndexes.contains(LOCALES[i].codePageIndex)) {
                codePageIndexes.addElement(LOCALES[i].codePageIndex);
            }
        }
        
        // n is read before the loop, so indexes added by addRelatedLcid are not expanded again.
        int n = codePageIndexes.size();
        for (int i = 0; i < n; i++) {
            addRelatedLcid(codePageIndexes.elementAt(i), codePageIndexes);
        }
        
        // second pass, gather all compatible lcids for chosen code pages.
        for (int i = 0; i < LOCALES.length; i++) {
            // Example: zh_TW gives code page 9, and addRelatedLcid adds 10. The result is 0x0804,
            // 0x1004, 0x0404, 0x0C04, 0x1404, in table order.
            if (codePageIndexes.contains(LOCALES[i].codePageIndex)) {
                lcids.addElement(LOCALES[i].lcid);
            }
        }
        // A locale that matches no entry yields an empty list.
        return lcids;
    }

    private static int lcidToCodePageIndex(int lang) {
        int retVal = 0;

        // The cases are the decimal forms of the table's hex lcids, e.g. 1028 = 0x0404 and 2052 =
        // 0x0804.
        switch ( lang) {
            case 1028: // ch-tr
            case 3076: // HK
            case 5124: // MO
                retVal = 9;
                break;
            case 1042:
                // korean
                retVal = 8;
                break;
            case 1041:
                // japanese
                retVal = 7;
                break;
            case 1054:
                retVal = 11;
                break;
            case 2052: // ch-sim
            case 4100:
                retVal = 10;
                break;
            case 1066: // Vietnamese
                retVal = 14;
                break;
            default:
                retVal = 0;
                break;
        }
        return retVal;
    }

    private static void addRelatedLcid(int codePageIndex, IntList indexes) {
        int relatedCodePageIndex = 0;
        // Only code pages 9 and 10 are related, in both directions. Any other index adds nothing.
        switch (codePageIndex) {
            case 9:
                relatedCodePageIndex = 10; 
                break;
            case 10:
                relatedCodePageIndex = 9;
                break;
            default:
                return;
        }
        if (!indexes.contains(relatedCodePageIndex)) {
            indexes.addElement(relatedCodePageIndex);
        }
    }
}
