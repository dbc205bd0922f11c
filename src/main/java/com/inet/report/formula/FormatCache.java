/*
 * Hands out date, time, number and calendar formatters per thread and locale, building each on
 * first request and reusing it afterwards. Every cache is a ThreadLocal holding a HashMap, so each
 * thread has its own instances; callers on one thread still share one mutable object per locale
 * and pattern. Pattern-based lookups use two levels, from locale to pattern to format. They
 * understand the keywords short, medium and long, plus named number styles, before falling back to
 * a converted formula pattern.
 */
package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FormatCache {
   /**
    * Each thread's map starts with a calendar for the default locale, created when that thread
    * first touches the cache.
    */
   static private ThreadLocal calendarCache = new ThreadLocal() {
      protected HashMap createMap() {
         HashMap map = new HashMap();
         map.put(Locale.getDefault(), Calendar.getInstance());
         return map;
      }

      protected Object initialValue() {
         return this.createMap();
      }
   };
   static private ThreadLocal mediumDateTimeCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal shortDateCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal shortTimeCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal mediumTimeCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal shortDateTimeCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal mixedDateTimeCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal currencyCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal numberCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal dateFormatCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal timeFormatCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal dateTimeFormatCache = new FormatCache.LocaleThreadLocal();
   static private ThreadLocal decimalFormatCache = new FormatCache.LocaleThreadLocal();
   // pairs of formula pattern tokens and their SimpleDateFormat replacements
   static private final String[] patternTokens = new String[]{"dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a"};

   /**
    * Returns the cached calendar itself, so a caller that changes its time or fields changes it
    * for later callers on the same thread.
    */
   static public Calendar getCalendar(Locale locale) {
      Calendar calendar = (Calendar)((HashMap)calendarCache.get()).get(locale);
      if(calendar == null) {
         calendar = Calendar.getInstance(locale);
         ((HashMap)calendarCache.get()).put(locale, calendar);
      }

      return calendar;
   }

   /**
    * This and the other single-style getters look the locale up in their thread map and create and
    * store the matching DateFormat or NumberFormat on a miss.
    */
   static public DateFormat getMediumDateTime(Locale locale) {
      HashMap map = (HashMap)mediumDateTimeCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   static public DateFormat getShortDate(Locale locale) {
      HashMap map = (HashMap)shortDateCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   static DateFormat getShortTime(Locale locale) {
      HashMap map = (HashMap)shortTimeCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   static DateFormat getMediumTime(Locale locale) {
      HashMap map = (HashMap)mediumTimeCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   static public DateFormat getShortDateTime(Locale locale) {
      HashMap map = (HashMap)shortDateTimeCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   /**
    * Uses a short date part with a medium time part.
    */
   static DateFormat getMixedDateTime(Locale locale) {
      HashMap map = (HashMap)mixedDateTimeCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
         map.put(locale, format);
      }

      return (DateFormat)format;
   }

   /**
    * Keywords are matched case-insensitively, but the cache key is the pattern as given, so Short
    * and short are cached as separate entries. The keyword long selects DateFormat.FULL here.
    */
   static public DateFormat getDateFormat(String pattern, Locale locale) {
      DateFormat format = null;
      HashMap localeMap = (HashMap)dateFormatCache.get();
      // A locale seen for the first time gets an empty pattern map before the lookup continues.
      HashMap patternMap = (HashMap)localeMap.get(locale);
      if(patternMap != null) {
         format = (DateFormat)patternMap.get(pattern);
      } else {
         patternMap = new HashMap();
         localeMap.put(locale, patternMap);
      }

      if(format == null) {
         // The pattern must not be null, because toLowerCase is called on it whenever nothing is
         // cached.
         String lower = pattern.toLowerCase();
         if(lower.equals("short")) {
            format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
         } else if(lower.equals("medium")) {
            format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
         } else if(lower.equals("long")) {
            format = DateFormat.getDateInstance(DateFormat.FULL, locale);
         } else {
            // Any other text is treated as a formula pattern, converted token by token and
            // compiled into a SimpleDateFormat for the locale; SimpleDateFormat rejects a pattern
            // it cannot parse with an IllegalArgumentException, which is not caught.
            String converted = convertPattern(pattern);
            format = new SimpleDateFormat(converted, locale);
         }

         patternMap.put(pattern, format);
      }

      return format;
   }

   /**
    * Walks patternTokens two at a time, token then replacement, and passes the text through
    * ValueComparator.replaceText only when the token occurs. Longer tokens come before their
    * prefixes, so dddd is checked before ddd and tt before t.
    */
   static private String convertPattern(String pattern) {
      String result = pattern;

      for(int i = 0; i < patternTokens.length; i += 2) {
         if(result.indexOf(patternTokens[i]) != -1) {
            result = (String)ValueComparator.replaceText(result, patternTokens[i], patternTokens[i + 1], new Integer(0), new Integer(1));
         }
      }

      return result;
   }

   /**
    * Uses the same lookup as getDateFormat, except that long maps to DateFormat.LONG and a null
    * pattern returns null without anything being cached.
    */
   static DateFormat getTimeFormat(String pattern, Locale locale) {
      DateFormat format = null;
      HashMap localeMap = (HashMap)timeFormatCache.get();
      HashMap patternMap = (HashMap)localeMap.get(locale);
      if(patternMap != null) {
         format = (DateFormat)patternMap.get(pattern);
      } else {
         patternMap = new HashMap();
         localeMap.put(locale, patternMap);
      }

      if(format == null && pattern != null) {
         String lower = pattern.toLowerCase();
         if(lower.equals("short")) {
            format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
         } else if(lower.equals("medium")) {
            format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
         } else if(lower.equals("long")) {
            format = DateFormat.getTimeInstance(DateFormat.LONG, locale);
         } else {
            String converted = convertPattern(pattern);
            format = new SimpleDateFormat(converted, locale);
         }

         patternMap.put(pattern, format);
      }

      return format;
   }

   /**
    * Follows the same flow as getDateFormat with date-and-time instances, where both parts use the
    * same style, and the token conversion is written inline instead of calling convertPattern.
    */
   static DateFormat getDateTimeFormat(String pattern, Locale locale) {
      Object format = null;
      HashMap localeMap = (HashMap)dateTimeFormatCache.get();
      HashMap patternMap = (HashMap)localeMap.get(locale);
      if(patternMap != null) {
         format = (DateFormat)patternMap.get(pattern);
      } else {
         patternMap = new HashMap();
         localeMap.put(locale, patternMap);
      }

      if(format == null) {
         String lower = pattern.toLowerCase();
         if(lower.equals("short")) {
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
         } else if(lower.equals("medium")) {
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
         } else if(lower.equals("long")) {
            format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
         } else {
            String converted = pattern;

            for(int i = 0; i < patternTokens.length; i += 2) {
               if(converted.indexOf(patternTokens[i]) != -1) {
                  converted = (String)ValueComparator.replaceText(converted, patternTokens[i], patternTokens[i + 1], new Integer(0), new Integer(1));
               }
            }

            format = new SimpleDateFormat(converted, locale);
         }

         patternMap.put(pattern, (DateFormat)format);
      }

      return (DateFormat)format;
   }

   static public NumberFormat getCurrencyFormat(Locale locale) {
      HashMap map = (HashMap)currencyCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = NumberFormat.getCurrencyInstance(locale);
         map.put(locale, format);
      }

      return (NumberFormat)format;
   }

   static public NumberFormat getNumberFormat(Locale locale) {
      HashMap map = (HashMap)numberCache.get();
      Object format = map.get(locale);
      if(format == null) {
         format = NumberFormat.getInstance(locale);
         map.put(locale, format);
      }

      return (NumberFormat)format;
   }

   /**
    * Starts from the locale's NumberFormat so that symbols such as the decimal separator follow
    * the locale; if that instance is not a DecimalFormat, a default-locale DecimalFormat is used.
    */
   static DecimalFormat getDecimalFormat(String pattern, Locale locale) {
      DecimalFormat format = null;
      HashMap localeMap = (HashMap)decimalFormatCache.get();
      HashMap patternMap = (HashMap)localeMap.get(locale);
      if(patternMap != null) {
         format = (DecimalFormat)patternMap.get(pattern);
      } else {
         patternMap = new HashMap();
         localeMap.put(locale, patternMap);
      }

      if(format != null) {
         return format;
      } else {
         Object instance = NumberFormat.getInstance(locale);
         if(!(instance instanceof DecimalFormat)) {
            instance = new DecimalFormat();
         }

         format = (DecimalFormat)instance;
         // Named styles map to fixed patterns; for example, percent applies ##0%, so 0.256 is
         // multiplied by 100 and shown as 26%. A null pattern keeps the locale's default pattern
         // and is cached under the null key, which HashMap allows.
         if(pattern != null) {
            String lower = pattern.toLowerCase();
            if(lower.equals("integer")) {
               format.applyPattern("0");
            } else if(lower.equals("decimal")) {
               format.applyPattern("########0.00");
            } else if(lower.equals("percent")) {
               format.applyPattern("##0%");
            } else if(lower.equals("scientific")) {
               format.applyPattern("0.###E0");
            } else if(lower.equals("engineer")) {
               format.applyPattern("##0.#####E0");
            } else {
               // Other text goes straight to applyPattern, which throws IllegalArgumentException
               // for a malformed pattern before anything is cached.
               format.applyPattern(pattern);
            }
         }

         patternMap.put(pattern, format);
         return format;
      }
   }

   /**
    * Gives each thread its own empty HashMap on first access.
    */
   static private class LocaleThreadLocal extends ThreadLocal {
      protected Object initialValue() {
         return new HashMap();
      }
   }
}
