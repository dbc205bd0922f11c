/*
 * Holds the page-flow flags of one report section (new page before and after, page-number reset,
 * print at bottom, drill-down), each with an optional PropertyFormula. Property ids 1088 to 1092
 * key these flags, alongside the inherited suppress (1001), keep together (1006) and top line
 * style (1073). Values arrive by id through setProperty and setFormulaProperty, or by XML tag
 * through readAttributes and beginElement. They leave through writeAttributes, which skips values
 * equal to DEFAULTS. Suppression and drill-down are evaluated lazily and cached in transient
 * fields until resetEvaluation is called.
 */
package com.inet.report;

import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class SectionFormat extends ReportElement2 {
   public static final int KIND_ONE = 1;
   public static final int KIND_FOUR = 4;
   public static final int KIND_ZERO = 0;
   public static final int KIND_THREE = 3;
   public static final int KIND_FIVE = 5;
   public static final int KIND_SIX = 6;
   public static final int KIND_TWO = 2;
   private boolean newPageBefore;
   private PropertyFormula newPageBeforeFormula;
   private boolean newPageAfter;
   private PropertyFormula newPageAfterFormula;
   private boolean resetPageNumberAfter;
   private PropertyFormula resetPageNumberAfterFormula;
   private boolean printAtBottomOfPage;
   private PropertyFormula printAtBottomOfPageFormula;
   private boolean drillDown;
   private PropertyFormula drillDownFormula;
   /**
    * Default values per property id. The static block enters only 1073 (-1) and 1092 (false), and
    * writeAttributes compares each flag against this map before writing it.
    */
   private static final AttributeMap DEFAULTS = new AttributeMap();
   /**
    * Transient caches for isSuppressed and isDrillDownEnabled: each *Evaluated flag marks its
    * *Result as valid, and resetEvaluation clears both flags.
    */
   private transient boolean suppressEvaluated;
   private transient boolean suppressResult;
   private transient boolean drillDownEvaluated;
   private transient boolean drillDownResult;

   SectionFormat(int type, ReportEngine2 owner) {
      super(type, owner);
   }

   public void setNewPageBefore(boolean newPageBefore) {
      this.newPageBefore = newPageBefore;
   }

   public boolean isNewPageBefore() {
      return this.newPageBefore;
   }

   /**
    * The previous formula goes to PropertyFormula.clearField before the new one is attached under
    * id 1088, the same id that setProperty, setFormulaProperty and DEFAULTS use for this flag. The
    * other four formula setters follow this pattern with ids 1089 to 1092.
    */
   public void setNewPageBeforeFormula(PropertyFormula formula) {
      PropertyFormula.clearField(this.newPageBeforeFormula);
      this.newPageBeforeFormula = this.attachFormula(formula, 1088, "new page before");
   }

   public PropertyFormula getNewPageBeforeFormula() {
      // Hands both the stored formula, possibly null, and the plain flag to
      // FormulaProperties.withBoolean; the four other formula getters do the same with their own
      // pair.
      return FormulaProperties.withBoolean(this.newPageBeforeFormula, this.newPageBefore);
   }

   public void setNewPageAfter(boolean newPageAfter) {
      this.newPageAfter = newPageAfter;
   }

   public boolean isNewPageAfter() {
      return this.newPageAfter;
   }

   public void setNewPageAfterFormula(PropertyFormula formula) {
      PropertyFormula.clearField(this.newPageAfterFormula);
      this.newPageAfterFormula = this.attachFormula(formula, 1089, "new page after");
   }

   public PropertyFormula getNewPageAfterFormula() {
      return FormulaProperties.withBoolean(this.newPageAfterFormula, this.newPageAfter);
   }

   public boolean isPrintAtBottomOfPage() {
      return this.printAtBottomOfPage;
   }

   public void setPrintAtBottomOfPage(boolean printAtBottomOfPage) {
      this.printAtBottomOfPage = printAtBottomOfPage;
   }

   public void setPrintAtBottomOfPageFormula(PropertyFormula formula) {
      PropertyFormula.clearField(this.printAtBottomOfPageFormula);
      this.printAtBottomOfPageFormula = this.attachFormula(formula, 1091, "print at bottom of page");
   }

   public PropertyFormula getPrintAtBottomOfPageFormula() {
      return FormulaProperties.withBoolean(this.printAtBottomOfPageFormula, this.printAtBottomOfPage);
   }

   public boolean isResetPageNumberAfter() {
      return this.resetPageNumberAfter;
   }

   public void setResetPageNumberAfter(boolean resetPageNumberAfter) {
      this.resetPageNumberAfter = resetPageNumberAfter;
   }

   public void setResetPageNumberAfterFormula(PropertyFormula formula) {
      PropertyFormula.clearField(this.resetPageNumberAfterFormula);
      this.resetPageNumberAfterFormula = this.attachFormula(formula, 1090, "reset pagenumber after");
   }

   public PropertyFormula getResetPageNumberAfterFormula() {
      return FormulaProperties.withBoolean(this.resetPageNumberAfterFormula, this.resetPageNumberAfter);
   }

   public void setDrillDown(boolean drillDown) {
      this.drillDown = drillDown;
   }

   public boolean isDrillDown() {
      return this.drillDown;
   }

   public void setDrillDownFormula(PropertyFormula formula) {
      PropertyFormula.clearField(this.drillDownFormula);
      this.drillDownFormula = this.attachFormula(formula, 1092, "drill down");
   }

   public PropertyFormula getDrillDownFormula() {
      return FormulaProperties.withBoolean(this.drillDownFormula, this.drillDown);
   }

   /**
    * Maps the internal type code to a KIND constant; for example 31 (GroupHeader in getTypeName)
    * becomes 5, KIND_FIVE. Code 23 and any code not listed return -1.
    */
   @Override
   public int getType() {
      if (this.type == 25) {
         return 1;
      } else if (this.type == 26) {
         return 4;
      } else if (this.type == 28) {
         return 0;
      } else if (this.type == 29) {
         return 3;
      } else if (this.type == 34) {
         return 2;
      } else if (this.type == 31) {
         return 5;
      } else {
         return this.type == 32 ? 6 : -1;
      }
   }

   /**
    * Writes one value element for each flag that differs from DEFAULTS, then one formula element
    * for each formula that is set, under the label its setter passes to attachFormula. The top
    * line style is written under the BackgroundColor name, and readAttributes maps BackgroundColor
    * back to setTopLineStyle, so both sides must change together.
    */
   void writeAttributes(StringBuilder builder, int indent) {
      if (!DEFAULTS.equalsBoolean(1092, this.drillDown)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.DrillDown.name(), ReportXmlWriter.printBoolean(this.drillDown));
      }

      if (!DEFAULTS.equalsBoolean(1001, this.suppress)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.Suppress.name(), ReportXmlWriter.printBoolean(this.suppress));
      }

      if (!DEFAULTS.equalsBoolean(1091, this.printAtBottomOfPage)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.PrintAtBottomOfPage.name(), ReportXmlWriter.printBoolean(this.printAtBottomOfPage));
      }

      if (!DEFAULTS.equalsBoolean(1088, this.newPageBefore)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.NewPageBefore.name(), ReportXmlWriter.printBoolean(this.newPageBefore));
      }

      if (!DEFAULTS.equalsBoolean(1089, this.newPageAfter)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.NewPageAfter.name(), ReportXmlWriter.printBoolean(this.newPageAfter));
      }

      if (!DEFAULTS.equalsBoolean(1090, this.resetPageNumberAfter)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.ResetPageNumberAfter.name(), ReportXmlWriter.printBoolean(this.resetPageNumberAfter));
      }

      if (!DEFAULTS.equalsBoolean(1006, this.keepTogether)) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.KeepTogether.name(), ReportXmlWriter.printBoolean(this.keepTogether));
      }

      if (!DEFAULTS.equalsInt(1073, this.getTopLineStyle())) {
         ReportXmlWriter.appendValueElement(builder, indent, Area2.AreaAttribute.BackgroundColor.name(), ReportXmlWriter.intToString(this.getTopLineStyle()));
      }

      if (this.newPageBeforeFormula != null) {
         this.newPageBeforeFormula.savePropertyFormula(builder, indent, "new page before");
      }

      if (this.newPageAfterFormula != null) {
         this.newPageAfterFormula.savePropertyFormula(builder, indent, "new page after");
      }

      if (this.resetPageNumberAfterFormula != null) {
         this.resetPageNumberAfterFormula.savePropertyFormula(builder, indent, "reset pagenumber after");
      }

      if (this.printAtBottomOfPageFormula != null) {
         this.printAtBottomOfPageFormula.savePropertyFormula(builder, indent, "print at bottom of page");
      }

      if (this.backgroundColorFormula != null) {
         this.backgroundColorFormula.savePropertyFormula(builder, indent, "background color");
      }

      if (this.drillDownFormula != null) {
         this.drillDownFormula.savePropertyFormula(builder, indent, "drill down");
      }

      if (this.suppressFormula != null) {
         this.suppressFormula.savePropertyFormula(builder, indent, "suppress");
      }

      if (this.keepTogetherFormula != null) {
         this.keepTogetherFormula.savePropertyFormula(builder, indent, "keep together");
      }

   }

   /**
    * Applies a textual value by property id, and ids not listed are ignored. Boolean.valueOf gives
    * true only for "true" in any case, so any other text, including null, clears the flag. Id 1073
    * needs an integer, and Integer.parseInt throws NumberFormatException otherwise.
    */
   void setProperty(int property, String value) {
      switch(property) {
      case 1001:
         this.suppress = Boolean.valueOf(value);
         break;
      case 1006:
         this.keepTogether = Boolean.valueOf(value);
         break;
      case 1073:
         this.setTopLineStyle(Integer.parseInt(value));
         break;
      case 1088:
         this.newPageBefore = Boolean.valueOf(value);
         break;
      case 1089:
         this.newPageAfter = Boolean.valueOf(value);
         break;
      case 1090:
         this.resetPageNumberAfter = Boolean.valueOf(value);
         break;
      case 1091:
         this.printAtBottomOfPage = Boolean.valueOf(value);
         break;
      case 1092:
         this.drillDown = Boolean.valueOf(value);
      }

   }

   /**
    * Routes a formula to its setter by the same ids as setProperty, and an id not listed drops the
    * formula. setFormulaByProperty calls this with the formula's own propertyIndex.
    */
   void setFormulaProperty(int property, PropertyFormula formula) {
      switch(property) {
      case 1001:
         this.setSortFormula(formula);
         break;
      case 1006:
         this.setCloseFormula(formula);
         break;
      case 1073:
         this.setTopLineColor(formula);
         break;
      case 1088:
         this.setNewPageBeforeFormula(formula);
         break;
      case 1089:
         this.setNewPageAfterFormula(formula);
         break;
      case 1090:
         this.setResetPageNumberAfterFormula(formula);
         break;
      case 1091:
         this.setPrintAtBottomOfPageFormula(formula);
         break;
      case 1092:
         this.setDrillDownFormula(formula);
      }

   }

   /**
    * Reads only the value attribute, so when it is absent the call changes nothing. A non-numeric
    * value for BackgroundColor throws NumberFormatException.
    */
   void readAttributes(Area2.AreaAttribute attribute, Attributes attributes) {
      String value = attributes.getValue("value");
      if (value != null) {
         switch(attribute) {
         case BackgroundColor:
            this.setTopLineStyle(Integer.parseInt(value));
            break;
         case DrillDown:
            this.drillDown = Boolean.parseBoolean(value);
            break;
         case KeepTogether:
            this.keepTogether = Boolean.valueOf(value);
            break;
         case NewPageAfter:
            this.newPageAfter = Boolean.valueOf(value);
            break;
         case NewPageBefore:
            this.newPageBefore = Boolean.valueOf(value);
            break;
         case PrintAtBottomOfPage:
            this.printAtBottomOfPage = Boolean.valueOf(value);
            break;
         case ResetPageNumberAfter:
            this.resetPageNumberAfter = Boolean.valueOf(value);
            break;
         case Suppress:
            this.suppress = Boolean.valueOf(value);
         }

      }
   }

   /**
    * Appends the five formulas of this class, as returned by their getters, after whatever the
    * superclass list holds, in the order shown.
    */
   @Override
   public List<PropertyFormula> getFormulas() {
      List formulas = super.getFormulas();
      formulas.add(this.getPrintAtBottomOfPageFormula());
      formulas.add(this.getNewPageAfterFormula());
      formulas.add(this.getNewPageBeforeFormula());
      formulas.add(this.getDrillDownFormula());
      formulas.add(this.getResetPageNumberAfterFormula());
      return formulas;
   }

   public String getTypeName() {
      switch(this.type) {
      case 23:
         return "Area";
      case 25:
         return "PageHeader";
      case 26:
         return "PageFooter";
      case 28:
         return "ReportHeader";
      case 29:
         return "ReportFooter";
      case 31:
         return "GroupHeader";
      case 32:
         return "GroupFooter";
      case 34:
         return "Detail";
      default:
         return "unknown";
      }
   }

   /**
    * Only the footer codes 26, 29 and 32 return false. Every other code, including 34 (Detail) and
    * codes that getTypeName calls unknown, counts as a header.
    */
   public boolean isHeader() {
      switch(this.type) {
      case 25:
      case 28:
      case 31:
         return true;
      case 26:
      case 29:
      case 32:
         return false;
      default:
         return true;
      }
   }

   /**
    * Must run before the next evaluation pass whenever suppression or drill-down may have changed.
    * Otherwise isSuppressed and isDrillDownEnabled keep returning the first cached result.
    */
   void resetEvaluation() {
      this.suppressEvaluated = false;
      this.drillDownEvaluated = false;
   }

   @Override
   void setFormulaByProperty(PropertyFormula formula) {
      this.setFormulaProperty(formula.propertyIndex, formula);
   }

   // Evaluated once until resetEvaluation() is called.
   boolean isSuppressed(ReportEngine2 owner) {
      if (!this.suppressEvaluated) {
         this.suppressEvaluated = true;
         // The flag is set before evaluation, so if getFormBoolean throws, later calls return the
         // stale suppressResult until resetEvaluation runs.
         this.suppressResult = FormulaValueHelper.getFormBoolean(this.suppressFormula, this.suppress, null);
      }

      return this.suppressResult;
   }

   // Evaluated once until resetEvaluation() is called.
   boolean isDrillDownEnabled(ReportEngine2 owner) {
      if (!this.drillDownEvaluated) {
         this.drillDownEvaluated = true;
         this.drillDownResult = FormulaValueHelper.getFormBoolean(this.drillDownFormula, this.drillDown, null);
      }

      return this.drillDownResult;
   }

   void setDrillDownDefault(boolean enabled, boolean unused) {
      // Types 25, 26, 28 and 29 (page and report header and footer) always get drill-down, and
      // every other type takes enabled, so type 31 with enabled false ends up false.
      this.drillDown = enabled || this.type == 25 || this.type == 26 || this.type == 29 || this.type == 28;
   }

   void setSuppressDefault(boolean first, boolean second) {
      // Suppressed when either argument is true; for plain booleans the non-short-circuit | gives
      // the same result as ||.
      this.suppress = first | second;
   }

   /**
    * Tag names that are not an AreaAttribute fall back to DefaultAttribute and, like every tag
    * other than PropertyFormula, go to the superclass. A PropertyFormula tag yields a new formula
    * as the handler, or null if creating it throws any exception.
    */
   @Override
   public ElementHandler beginElement(ReportTag parentTag, String name, Attributes attributes, Map<String, Object> context) throws XmlElementException {
      Area2.AreaAttribute attribute;
      try {
         attribute = Area2.AreaAttribute.fromName(name);
      } catch (IllegalArgumentException e) {
         attribute = Area2.AreaAttribute.DefaultAttribute;
      }

      switch(attribute) {
      case PropertyFormula:
         try {
            return this.createPropertyFormula(attributes);
         } catch (Exception e) {
            return null;
         }
      default:
         return super.beginElement(parentTag, name, attributes, context);
      }
   }

   private PropertyFormula createPropertyFormula(Attributes attributes) throws ReportException2 {
      PropertyFormula formula = new PropertyFormula(this.owner);
      formula.setFormulaType(3);
      // The text is "0" only while attachFormula runs under id 3 and is emptied right after, so
      // the returned formula starts with empty text.
      formula.setTextRaw("0");
      this.attachFormula(formula, 3, "");
      formula.setTextRaw("");
      String propertyType = attributes.getValue("propertyType");
      if (propertyType != null) {
         // Without a propertyType attribute, propertyIndex keeps its initial value;
         // setFormulaByProperty later uses this index to pick the property the formula belongs to.
         formula.propertyIndex = FormulaProperties.getSymbolId(propertyType);
      }

      return formula;
   }

   static {
      // With these two entries, writeAttributes writes DrillDown only when it is true and the top
      // line style only when it is not -1.
      DEFAULTS.put(1073, new Integer(-1));
      DEFAULTS.put(1092, Boolean.FALSE);
   }
}
