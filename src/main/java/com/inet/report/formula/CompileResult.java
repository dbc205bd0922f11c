/*
 * Holds the outcome of compiling a formula: the formula node given at construction, the generated
 * text and any errors collected along the way. Callers set the text and add errors after
 * construction, then query hasText and hasErrors.
 */
package com.inet.report.formula;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;

import java.util.ArrayList;
import java.util.List;

public class CompileResult {
   private List<ReportException2> errors;
   private String text;
   private FormulaNode formula;

   /**
    * The dialect is accepted but not stored.
    */
   public CompileResult(final SqlDialect dialect, FormulaNode formula) {
      this.formula = formula;
   }

   /**
    * Null until the first addError; hasErrors covers both cases.
    */
   public List<ReportException2> getErrors() {
      return this.errors;
   }

   public void addError(ReportException2 exception) {
      if(this.errors == null) {
         // A list is first created here, so results without errors never allocate one.
         this.errors = new ArrayList();
      }

      this.errors.add(exception);
   }

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public boolean hasText() {
      // An empty string counts as no text, though getText and toString still return it.
      return this.text != null && this.text.length() > 0;
   }

   public boolean hasErrors() {
      return this.errors != null && this.errors.size() > 0;
   }

   public FormulaNode getFormula() {
      return this.formula;
   }

   /**
    * Returns null when no text was set.
    */
   public String toString() {
      return this.text;
   }
}
