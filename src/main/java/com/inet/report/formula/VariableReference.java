/*
 * Stands for a variable by type, name and scope code, and resolves it afresh on every use by
 * looking the name up in the matching table of the given EvalContext, then forwarding the call.
 * When the lookup finds nothing, getters return null and setters do nothing, so a reference can be
 * used before its variable exists. Only the type is remembered between calls.
 */
package com.inet.report.formula;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.FormulaVariableHolder;

import java.io.Serializable;

public class VariableReference implements FormulaVariableHolder, Serializable {
   /**
    * Holds -1 until the type is given or learned from the target; getResultType retries the lookup
    * while it is 0 or below.
    */
   private int type = -1;
   private String name;
   private int scope;
   private SourceRange location;

   public VariableReference(int type, String name, int scope) {
      this.type = type;
      this.name = name;
      this.scope = scope;
   }

   public Object evaluate(EvalContext eval) throws ReportException2 {
      FormulaVariableHolder target = this.findTarget(eval);
      return target != null?target.getValue(eval):null;
   }

   // looks up the referenced variable in the table of its scope
   private FormulaVariableHolder findTarget(EvalContext context) {
      Object found = null;
      VariableTable table;
      // Scope 0 reads the context's locals, 2 the globals and 3 the shared variables, while 1 and
      // any other code fall to the scope variables. Under FilteredScopes the result may be a copy
      // of the variable, or null when it is hidden.
      switch(this.scope) {
         case 0:
            table = context.getLocals();
            break;
         case 1:
         default:
            table = context.getScopes().getVariables();
            break;
         case 2:
            table = context.getScopes().getGlobals();
            break;
         case 3:
            table = context.getScopes().getSharedVariables();
      }

      return table.findByName(this.name);
   }

   public int getResultType(EvalContext context) {
      // A type learned here is kept, so once it is positive it is never looked up again, even if
      // the variable later changes type.
      if(this.type <= 0) {
         FormulaVariableHolder target = this.findTarget(context);
         if(target != null) {
            this.type = target.getResultType(context);
         }
      }

      return this.type;
   }

   /**
    * Evaluation time is not tracked for references: setting it is ignored and reading it gives 0.
    */
   public void setEvalTime(EvalContext eval, int time) throws ReportException2 {
   }

   public int getEvalTime(EvalContext eval) throws ReportException2 {
      return 0;
   }

   public FormulaNode optimize(EvalContext eval) throws ReportException2 {
      return this;
   }

   public String toFormulaString(EvalContext eval, SqlDialect dialect, boolean translate, boolean full) throws ReportException2 {
      // Always throws with code -150, so any expression containing a variable cannot be translated
      // into database SQL.
      throw new ReportException2("Use of variables is not executable on the database.", -150);
   }

   public void bind(EvalContext eval) throws ReportException2 {
   }

   public SourceRange getLocation() {
      return this.location;
   }

   public void setLocation(SourceRange ref) {
      this.location = ref;
   }

   public void init(EvalContext context) throws ReportException2 {
      FormulaVariableHolder target = this.findTarget(context);
      if(target != null) {
         target.init(context);
      }

   }

   public void assignValue(Object value, EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      if(target != null) {
         target.assignValue(value, context);
      }

   }

   public Object getValue(EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      return target != null?target.getValue(context):null;
   }

   public void assignFormula(FormulaNode formula, EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      if(target != null) {
         target.assignFormula(formula, context);
      }

   }

   public FormulaNode getFormula(EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      return target != null?target.getFormula(context):null;
   }

   /**
    * The reference's own type changes only when the target is found, which keeps it in step with
    * the variable the call was forwarded to.
    */
   public void assignType(int vtype, EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      if(target != null) {
         this.type = vtype;
         target.assignType(vtype, context);
      }

   }

   public void reset(EvalContext context) {
      FormulaVariableHolder target = this.findTarget(context);
      if(target != null) {
         target.reset(context);
      }

   }

   public String getName() {
      return this.name;
   }

   public FormulaTreeNode[] getChildren() {
      return null;
   }

   /**
    * Compares type, scope and name; because getResultType and assignType can change type, two
    * references can stop being equal after use.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof VariableReference)) {
         return false;
      } else {
         VariableReference other = (VariableReference)obj;
         return this.type == other.type && this.scope == other.scope && this.name.equals(other.name);
      }
   }
}
