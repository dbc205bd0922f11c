/*
 * Routes XML parsing of area elements to area pairs already held by the owning engine.
 * beginElement uses findAreaPair to pick, from the owner's groups, the AreaPairRenderer whose area
 * type equals this selector's type. It then hands back that pair's header, its footer or the pair
 * itself as the next element handler. On the closing Area tag of a type-30 selector, endElement
 * throws IllegalStateException if the matched pair has no field.
 */
package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

class AreaSelector extends ReportElement2 {
   public static final int FIRST_KIND = 1;
   public static final int SECOND_KIND = 2;
   public static final int THIRD_KIND = 3;
   public static final int FOURTH_KIND = 4;
   /**
    * 1-based position among type-30 pairs. The shorter constructor stores -1, which no position
    * equals, so that selector never finds a type-30 pair.
    */
   private final int id;

   AreaSelector(int type, ReportEngine2 engine) {
      this(type, engine, -1);
   }

   AreaSelector(int type, ReportEngine2 engine, int id) {
      super(type, engine);
      this.id = id;
   }

   @Override
   public List<? extends ReportElement2> getChildren2() {
      return null;
   }

   @Override
   public int computeIndex() throws ReportException2 {
      return 0;
   }

   @Override
   public ElementHandler beginElement(ReportTag parentTag, String name, Attributes attributes, Map<String, Object> context) throws XmlElementException {
      switch(ReportTag.ofName(name)) {
      case Area:
         AreaPairRenderer areaPair = this.findAreaPair();
         if (areaPair != null) {
            // Header codes 25, 28, 31 and 34 return the header, footer codes 26, 29 and 32 return
            // the footer, and any other code gives no handler.
            switch(ReportXmlUtil.parseTypeAttribute(attributes)) {
            case 25:
            case 28:
            case 31:
            case 34:
               return areaPair.header;
            case 26:
            case 29:
            case 32:
               return areaPair.footer;
            default:
               return null;
            }
         }
         break;
      case AreaPairProperties:
         return this.findAreaPair();
      case Unknown:
         return null;
      }

      return null;
   }

   // Groups (type 30) are matched by their 1-based position, all other types by the first match.
   private AreaPairRenderer findAreaPair() {
      AreaPairRenderer result = null;
      int groupIndex = 0;
      AreaPairRenderer[] groups = this.owner.getGroups();

      for(int index = 0; index < groups.length; ++index) {
         // groupIndex counts only type-30 pairs whose type matches, so id 2 picks the second of
         // them.
         if (groups[index].getAreaType() == this.type && (groups[index].getAreaType() != 30 || this.id == ++groupIndex)) {
            result = groups[index];
            break;
         }
      }

      return result;
   }

   @Override
   public void handleText(String text, Map<String, Object> context) {
   }

   @Override
   public void endElement(ReportTag parentTag, String name, Map<String, Object> context) throws XmlElementException {
      if (ReportTag.ofName(name) == ReportTag.Area && this.type == 30) {
         AreaPairRenderer areaPair = this.findAreaPair();
         if (areaPair != null && areaPair.getField() == null) {
            throw new IllegalStateException("Warning: Group detected without a field!");
         }
      }

   }
}
