package com.inet.report.config.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/** A label that can fade in and out.
 */
public class FadingLabel extends JLabel
{

   private static final long serialVersionUID = 1L;

   private final Color foreground; 
   private final Color background;
   
   /**
    * Progress of the running fade pass, from 0 to 1. Reset to 0 when a pass ends.
    */
   float value = 0.0f;

   /** Create a new instance.
    * 
    */
   public FadingLabel() {
      // Colors are read once here and kept in final fields, so later changes to the label's colors
      // are not picked up.
      foreground = new Color(getForeground().getRed(),getForeground().getBlue(),getForeground().getGreen());
      background = new Color(getBackground().getRed(),getBackground().getBlue(),getBackground().getGreen());

      // The text starts drawn in the background color, so it is invisible until a fade runs.
      setForeground(background);
   }

   /** Create a new instance.
    * 
    * @param text the initial text
    */
   public FadingLabel(String text) {
      super(text);
      foreground = new Color(getForeground().getRed(),getForeground().getBlue(),getForeground().getGreen());
      background = new Color(getBackground().getRed(),getBackground().getBlue(),getBackground().getGreen());

      setForeground(background);
   }

   /** Fades the current text of the label.
    * 
    */
   public void fadeCurrentText()
   {
      startFade(getText(), foreground, background, false);
   }
   
   /** Sets and fades the text of the label.
    * 
    * @param text the text to show
    */
   public void fadeText(final String text){
      startFade(text, foreground, background, false);
   }
   
   /** Fading routine.
    * 
    * @param text the text to show
    * @param startColor the color the text is faded towards
    * @param endColor the color the text is shown in first
    * @param reverseFade true for the reverse pass; otherwise a reverse fade follows after two seconds
    */
   final void startFade(final String text, final Color startColor, final Color endColor, final boolean reverseFade)  {

      // Each pass starts at endColor and moves toward startColor. fadeText() passes background as
      // endColor, so the first pass fades the text in.
      setForeground(endColor);
      setText(text);
      // A tick every 30 ms adds 0.1, so a pass takes about ten ticks, roughly 300 ms.
      Timer timer = new Timer(30, new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            value += 0.1f;
            // Example: at value 0.5 the color is halfway between endColor and startColor.
            self().setForeground(blendColor(endColor, startColor,value));
            self().repaint();
            if (value >= 1.0) {
               ((Timer) evt.getSource()).stop();
               value = 0.0f;
               if (!reverseFade) {
                  // After a forward pass, the text is held for 2000 ms. Then one reverse pass runs
                  // with the colors swapped, fading it out again.
                  Timer timer2 = new Timer(2000, new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent evt) {
                        // reverseFade is true here, so the chain stops after this pass.
                        startFade(text, endColor, startColor, true);
                        ((Timer) evt.getSource()).stop();
                     }
                  });
                  timer2.setRepeats(false);
                  timer2.setCoalesce(true);
                  timer2.start();
               }
            }
         }
      });
      // Coalescing merges queued ticks when the event thread lags, so a busy thread stretches the
      // fade instead of skipping steps.
      timer.setCoalesce(true);
      timer.setRepeats(true);
      timer.start();
   }

   /** Blends the given colors with a given percentage.
    * 
    * @param c0 color 1
    * @param c1 color 2
    * @param ratio the percentage to blend.
    * @return the blended color.
    */
   final Color blendColor(Color c0, Color c1, float ratio) {
      Color rgb = null;
      int red = 0;
      int green = 0;
      int blue = 0;
      // The int cast truncates. Example: c0 red 0, c1 red 200, ratio 0.25 gives 0 + 50 = 50.
      red = c0.getRed() + (int)( (c1.getRed() - c0.getRed()) * ratio);
      blue = c0.getBlue() + (int)( (c1.getBlue() - c0.getBlue()) * ratio);
      green = c0.getGreen() + (int)( (c1.getGreen() - c0.getGreen()) * ratio);

      // blue and green are passed in swapped order, matching the stored colors
      return new Color(Math.max(Math.min(red, 256), 0), Math.max(Math.min(blue, 256), 0), Math.max(Math.min(green, 256), 0));
   }
   
   /**
    * Lets the anonymous timer listener address the label itself.
    */
   final FadingLabel self() {
      return this;
   }
}
