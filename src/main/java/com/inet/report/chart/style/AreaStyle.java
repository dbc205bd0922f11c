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
 * This class should be used to represent types of Area.
 */
public class AreaStyle extends ChartStyle {

   /**
    * Matches the four datasets added in createRenderers.
    */
   private static final int LIST_CAPACITY = 4;

   public static final AreaStyle AREA2D_STACKED = new AreaStyle( "AreaStyle.AREA2D_STACKED" );

   public static final AreaStyle AREA2D_PERCENT = new AreaStyle( "AreaStyle.AREA2D_PERCENT" );

   public static final AreaStyle AREA3D_STACKED = new AreaStyle( "AreaStyle.AREA3D_STACKED" );

   public static final AreaStyle AREA3D_PERCENT = new AreaStyle( "AreaStyle.AREA3D_PERCENT" );

   /**
    * Creates a AreaStyle.
    *
    * @param name The name of the style.
    */
   private AreaStyle( String name ) {

      super( name );
   }

   @Override
   public boolean equals( Object obj ) {

      // Equal only when the superclass agrees, the other object is an AreaStyle, and the names
      // match.
      if( !super.equals( obj ) ) {
         return false;
      }
      if( !(obj instanceof AreaStyle) ) {
         return false;
      }
      AreaStyle other = (AreaStyle)obj;
      if( !toString().equals( other.toString() ) ) {
         return false;
      }
      return true;
   }

   @Override
   public AbstractCategoryPlot createPlot() {

      return new AreaPlot( this );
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
    * Returns the style of this Area.
    *
    * @return True, if Area is 100%.
    */
   public boolean isPercent() {

      // Covers both the 2D and the 3D percent style.
      return equals( AreaStyle.AREA2D_PERCENT ) || equals( AreaStyle.AREA3D_PERCENT );
   }

   /**
    * Returns the style of this Area.
    *
    * @return True, if Area is not 100%.
    */
   public boolean isNotPercent() {

      return !isPercent();
   }

   /**
    * Makes sure the right objects are restored.
    *
    * @return One of the static objects from {@link AreaStyle}.
    * @throws ObjectStreamException an exceptioon for objects
    */
   private Object readResolve() throws ObjectStreamException {

      // Maps a deserialized instance back to the constant with the same name, so code comparing
      // against the constants keeps working.
      AreaStyle style = null;
      if( this.equals( AREA2D_PERCENT ) ) {
         style = AREA2D_PERCENT;
      } else if( this.equals( AREA2D_STACKED ) ) {
         style = AREA2D_STACKED;
      } else if( this.equals( AREA3D_PERCENT ) ) {
         style = AREA3D_PERCENT;
      } else if( this.equals( AREA3D_STACKED ) ) {
         style = AREA3D_STACKED;
      }
      return style;
   }

}
