package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class should be used to represent types of bars.
 */
public class BarStyle extends ChartStyle {

   /**
    * Matches the four datasets added in createRenderers.
    */
   private static final int LIST_CAPACITY = 4;

   public static final BarStyle BAR2D = new BarStyle( "BarStyle.BAR2D" );

   public static final BarStyle BAR2D_STACKED = new BarStyle( "BarStyle.BAR2D_STACKED" );

   public static final BarStyle BAR2D_PERCENT = new BarStyle( "BarStyle.BAR2D_PERCENT" );

   public static final BarStyle BAR3D = new BarStyle( "BarStyle.BAR3D" );

   public static final BarStyle BAR3D_STACKED = new BarStyle( "BarStyle.BAR3D_STACKED" );

   public static final BarStyle BAR3D_PERCENT = new BarStyle( "BarStyle.BAR3D_PERCENT" );

   /**
    * Creates a new BarStyle.
    *
    * @param name The name of the style.
    */
   private BarStyle( String name ) {

      super( name );
   }

   @Override
   public boolean equals( Object obj ) {

      // Equal only when the superclass agrees, the other object is a BarStyle, and the names
      // match.
      if( !super.equals( obj ) ) {
         return false;
      }
      if( !(obj instanceof BarStyle) ) {
         return false;
      }
      BarStyle other = (BarStyle)obj;
      if( !toString().equals( other.toString() ) ) {
         return false;
      }
      return true;
   }

   @Override
   public AbstractCategoryPlot createPlot() {

      return new BarPlot( this );
   }

   @Override
   public List createRenderers( JFreeChartElement plot ) {

      // A new list is built on each call, always in the order for all records, for each record,
      // one group, two groups.
      ArrayList renderers = new ArrayList( LIST_CAPACITY );
      renderers.add( new ForAllRecordsDataset( plot ) );
      renderers.add( new ForEachRecordDataset( plot ) );
      renderers.add( new OneGroupDataset( plot ) );
      renderers.add( new TwoGroupsDataset( plot ) );
      return renderers;
   }

   /**
    * Returns the style of this bar.
    *
    * @return True, if Bar isn't stacked, and so essentially isn't 100%.
    */
   public boolean isSingle() {

      // isSingle, isStacked and isPercent each cover one 2D and one 3D constant, so each constant
      // answers true to exactly one of them.
      return equals( BAR2D ) || equals( BAR3D );
   }

   /**
    * Returns the style of this bar.
    *
    * @return True, if bar is stacked.
    */
   public boolean isStacked() {

      return equals( BAR2D_STACKED ) || equals( BAR3D_STACKED );
   }

   /**
    * Returns the style of this bar.
    *
    * @return True, if bar is 100%.
    */
   public boolean isPercent() {

      return equals( BAR2D_PERCENT ) || equals( BAR3D_PERCENT );
   }

   /**
    * Makes sure the right objects are restored.
    *
    * @return One of the static objects from {@link BarStyle}.
    * @throws ObjectStreamException an exceptioon for objects
    */
   private Object readResolve() throws ObjectStreamException {

      // Maps a deserialized instance back to the constant with the same name, so code comparing
      // against the constants keeps working.
      BarStyle style = null;
      if( this.equals( BAR2D ) ) {
         style = BAR2D;
      } else if( this.equals( BAR2D_PERCENT ) ) {
         style = BAR2D_PERCENT;
      } else if( this.equals( BAR2D_STACKED ) ) {
         style = BAR2D_STACKED;
      } else if( this.equals( BAR3D ) ) {
         style = BAR3D;
      } else if( this.equals( BAR3D_PERCENT ) ) {
         style = BAR3D_PERCENT;
      } else if( this.equals( BAR3D_STACKED ) ) {
         style = BAR3D_STACKED;
      }
      return style;
   }

}
