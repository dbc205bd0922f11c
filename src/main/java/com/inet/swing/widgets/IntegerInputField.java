package com.inet.swing.widgets;

import com.inet.swing.i18n.LibConstants;
import com.inet.swing.log.LogMessage;

import java.awt.Color;

/**
 * <code>IntegerInputField</code> instances display numbers or signed numbers. Normally only
 * numbers between Long.MIN_VALUE and Long.MAX_VALUE are allowed. This range can be reduced
 * though by setting appropriate maximum and minimum values. By default values which are
 * not entered correctly are set to zero. This behavior can be changed by providing an
 * appropriate default value.
 *
 * @see ValidatingInputField
 */
public class IntegerInputField extends ValidatingInputField
{
   private static final String ALLOWED_NORMAL = "-1234567890";
   private static final String ALLOWED_POSITIVE = "1234567890";

   private long min;
   private long max;
   private long initialval;

   private LogMessage missingcontent;
   private LogMessage invalidformat;
   private LogMessage notinrange;

   private String allowedchars;

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving number up
    * to +9223372036854775807 and as low as -9223372036854775808.
    */
   public IntegerInputField()
   {
      this(0, false, Long.MIN_VALUE, Long.MAX_VALUE, Color.red);
   }

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving numbers up
    * to +9223372036854775807 and as low as -9223372036854775808. <code>initial</code>
    * is used when the text field is currently empty or the user has entered and invalid
    * input.
    *
    * @param initial The value returned if currently no value is entered.
    * @param errcol The color with which invalid input is displayed
    */
   public IntegerInputField(long initial, Color errcol)
   {
      this(initial, true, Long.MIN_VALUE, Long.MAX_VALUE, errcol);
   }

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving numbers between
    * <code>min</code> and <code>max</code>. If 0 is within this range it is used as
    * default value, otherwise the bound closest to 0 is used.
    *
    * @param imin The minimum allowed value
    * @param imax The maximum allowed value
    */
   public IntegerInputField(long imin, long imax)
   {
      // The default is 0 clamped into the range: bounds 5..10 give 5, -10..-3 give -3, and -5..5
      // give 0. The bounds are not swapped here, so imin > imax is stored as given.
      this(Math.max(Math.min(imax, 0), imin), false, imin, imax, Color.red);
   }

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving numbers up
    * to +9223372036854775807 and as low as -9223372036854775808. <code>initial</code>
    * is used when the text field is currently empty or the user has entered and invalid
    * input. Set <code>init</code> to <code>true</code> to set a value different
    * to '' in the text field.
    *
    * @param initial The value returned if currently no value is entered.
    * @param init Set to <code>true</code> if the text field should initially contain
    * the value of <code>initial</code>, otherwise the text field will be left blank.
    */
   public IntegerInputField(long initial, boolean init)
   {
      this(initial, init, Long.MIN_VALUE, Long.MAX_VALUE, Color.red);
   }

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving numbers between
    * <code>min</code> and <code>max</code>. <code>initial</code> is used when the text
    * field is currently empty or the user has entered and invalid input. Set <code>init</code>
    * to <code>true</code> to set a value different to '' in the text field.
    *
    * @param initial The value returned if currently no value is entered.
    * @param init Set to <code>true</code> if the text field should initially contain
    * the value of <code>initial</code>, otherwise the text field will be left blank.
    * @param imin The minimum allowed value
    * @param imax The maximum allowed value
    */
   public IntegerInputField(long initial, boolean init, long imin, long imax)
   {
      this(initial, init, imin, imax, Color.red);
   }

   /**
    * Create a new <code>IntegerInputField</code> capable of receiving numbers between
    * <code>min</code> and <code>max</code>. <code>initial</code> is used when the text
    * field is currently empty or the user has entered and invalid input. Set <code>init</code>
    * to <code>true</code> to set a value different to '' in the text field.
    *
    * @param initial The value returned if currently no value is entered.
    * @param init Set to <code>true</code> if the text field should initially contain
    * the value of <code>initial</code>, otherwise the text field will be left blank.
    * @param imin The minimum allowed value
    * @param imax The maximum allowed value
    * @param errcol The color with which invalid input is displayed
    */
   public IntegerInputField(long initial, boolean init, long imin, long imax, Color errcol)
   {
      super(errcol);
      min = imin;
      max = imax;
      initialval = initial;

      missingcontent = new LogMessage(2, LibConstants.MSG.getMsg("inet.lib.missingcontent", new Object[0]));
      invalidformat = new LogMessage(2, LibConstants.MSG.getMsg("inet.lib.invalidformat", new Object[0]));
      // The bounds are baked into the text here, so every bounds setter must rebuild this message.
      notinrange = new LogMessage(2, LibConstants.MSG.getMsg("inet.lib.valuenotinrange", new Object[] { new Long(min), new Long(max)}));

      // With no negative values allowed, '-' is left out so it cannot be typed. A negative max
      // with a negative min still allows it.
      if (min >= 0)
         allowedchars = ALLOWED_POSITIVE;
      else
         allowedchars = ALLOWED_NORMAL;

      // The field stays blank unless init is set, even though getValue then still returns initial.
      if (init)
         setValue(initial);

      retestInput();
   }

   /**
    * Set the minimum allowed value. Values which are below are not allowed. If
    * <code>newmin</code> is bigger than the maximum value, maximum and minimum are
    * swapped.
    *
    * @see #setMaximum
    */
   public void setMinimum(long newmin)
   {
      min = newmin;
      // Swap before the message and allowed characters are rebuilt, so both use the final bounds:
      // with max 10, setMinimum(20) leaves min 10 and max 20.
      if (min > max)
         swapBounds();
      notinrange.setMessage(LibConstants.MSG.getMsg("inet.lib.valuenotinrange", new Object[] { new Long(min), new Long(max)}));
      if (min >= 0)
         allowedchars = ALLOWED_POSITIVE;
      else
         allowedchars = ALLOWED_NORMAL;
      // Recheck the current text, which may now fall outside the new bounds.
      retestInput();
   }

   /**
    * Get the minimum allowed value. Values which are below are not allowed.
    *
    * @return The minimum allowed value
    */
   public long getMinimum()
   {
      return min;
   }

   /**
    * Set the maximum allowed value. Values which are above are not allowed. If
    * <code>newmax</code> is smaller than the minimum value, maximum and minimum are
    * swapped.
    *
    * @see #setMinimum
    */
   public void setMaximum(long newmax)
   {
      max = newmax;
      if (max < min)
         swapBounds();
      notinrange.setMessage(LibConstants.MSG.getMsg("inet.lib.valuenotinrange", new Object[] { new Long(min), new Long(max)}));
      if (min >= 0)
         allowedchars = ALLOWED_POSITIVE;
      else
         allowedchars = ALLOWED_NORMAL;
      retestInput();
   }

   /**
    * Get the maximum allowed value. Values which are above are not allowed.
    *
    * @return The maximum allowed value
    */
   public long getMaximum()
   {
      return max;
   }

   /**
    * This method should not be called, all accesses to the text field should
    * be performed via getValue and setValue
    *
    * @throws UnsupportedOperationException If invoked
    */
   public final void setText(String text)
   {
      // Overridden so the text cannot be set around the numeric checks. Code in this class reaches
      // the field through super.setText and super.getText instead.
      throw new UnsupportedOperationException();
   }

   /**
    * This method should not be called, all accesses to the text field should
    * be performed via getValue and setValue
    *
    * @throws UnsupportedOperationException If invoked
    */
   public final String getText()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Set the value currently visible in the text field
    */
   public void setValue(long newvalue)
   {
      // Goes through super.setText because setText in this class always throws.
      super.setText("" + newvalue);
      retestInput();
   }

   /**
    * Get the value currently visible in the text field. If no valid value is currently in the
    * text field, the default value is returned.
    */
   public long getValue()
   {
      try
      {
         // Empty text, a lone "-", or digits beyond the long range all throw and fall back to
         // initialval. initialval itself is never checked against min and max.
         long result = Long.parseLong(super.getText());
         if (result >= min && result <= max)
            return result;
         else
            return initialval;
      }
      catch (NumberFormatException ex)
      {
         return initialval;
      }
   }

   /**
    * Get a string represetation of the value currently visible in the text
    * field. If no valid value is currently in the text field, the default value
    * is returned.
    */
   public String toString()
   {
      // Text that is not valid is rendered as the default value, not as what was typed.
      return "" + getValue();
   }

   protected String allowedChars()
   {
      return allowedchars;
   }

   /**
    * Returns null when the text is a long within [min, max], otherwise the message describing the
    * problem.
    */
   protected LogMessage approve()
   {
      String current = super.getText();
      // Empty text is checked before parsing so it gets the missingcontent message instead of
      // invalidformat.
      if (current.length() > 0)
      {
         try
         {
            // A digit string too long for a long fails parsing, so it is reported as invalidformat
            // rather than notinrange.
            long value = Long.parseLong(current);
            if (value >= min && value <= max)
               return null;
            else
               return notinrange;
         }
         catch (NumberFormatException ex)
         {
            return invalidformat;
         }
      }
      else
         return missingcontent;
   }

   private void swapBounds()
   {
      long temp = min;
      min = max;
      max = temp;
   }

}
