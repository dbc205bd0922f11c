/*
 * Wraps the three tables of another FunctionScopes in overlays tied to one owner formula, so that
 * formula sees and changes its own view without altering the underlying tables. Writes, removals
 * and clearing go only into a per-table override map. Lookups check that map first and otherwise
 * read the base table, hiding or copying variables according to their dependents. A copied
 * variable is stored as an override, so later reads and writes hit the copy.
 */
package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.formula.node.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilteredScopes implements FunctionScopes {
   /**
    * Formula that is dropped from the dependents of copied variables; a variable whose only
    * dependent is this formula is hidden.
    */
   private final PropertyFormula owner;
   private ScopeView variables;
   private ScopeView globals;
   private ScopeView sharedVariables;

   public FilteredScopes(FunctionScopes sharedScopes, PropertyFormula owner) {
      this.owner = owner;
      this.variables = new ScopeView(sharedScopes.getVariables());
      this.globals = new ScopeView(sharedScopes.getGlobals());
      this.sharedVariables = new ScopeView(sharedScopes.getSharedVariables());
   }

   public VariableTable getVariables() {
      return this.variables;
   }

   public VariableTable getGlobals() {
      return this.globals;
   }

   public VariableTable getSharedVariables() {
      return this.sharedVariables;
   }

   private class ScopeView extends VariableTable {
      // local overrides; a null value hides the variable of the base table
      private Map<String, Variable> overrides = new HashMap();
      private final VariableTable base;

      public ScopeView(VariableTable varTable) {
         this.base = varTable;
      }

      // returns a copy of the base variable without the owner among its dependents,
      // or null if the owner is its only dependent
      public Variable findByName(String name) {
         // An override is returned even when it is null, which is how remove and clear hide a base
         // variable.
         if(this.overrides.containsKey(name)) {
            return this.overrides.get(name);
         } else {
            Variable baseVariable = this.base.findByName(name);
            if(baseVariable != null) {
               ArrayList dependents = baseVariable.getDependents();
               // A base variable with no dependents is hidden too; a null result is not stored, so
               // this check runs again on the next lookup.
               if(dependents.size() == 0 || dependents.size() == 1 && dependents.get(0) == FilteredScopes.this.owner) {
                  return null;
               } else {
                  // The copy is built from the base variable's type, name, array flag, scope,
                  // location, formula and value, each read with a null context.
                  Variable copy = new Variable(baseVariable.getResultType((EvalContext)null), baseVariable.getName(), baseVariable.isArray(), baseVariable.getScope());
                  copy.setLocation(baseVariable.getLocation());
                  copy.assignFormula(baseVariable.getFormula((EvalContext)null), (EvalContext)null);
                  copy.assignValue(baseVariable.getValue((EvalContext)null), (EvalContext)null);
                  ArrayList copyDependents = copy.getDependents();
                  copyDependents.addAll(dependents);
                  // ArrayList.remove drops only the first matching entry.
                  if(copyDependents.contains(FilteredScopes.this.owner)) {
                     copyDependents.remove(FilteredScopes.this.owner);
                  }

                  this.overrides.put(name, copy);
                  return copy;
               }
            } else {
               return null;
            }
         }
      }

      public Object putVariable(Variable var) {
         return this.overrides.put(var.getName(), var);
      }

      public Object remove(String varName) {
         // Stores null instead of deleting, so the base variable stays hidden; the return value is
         // the previous override, not the base variable.
         return this.overrides.put(varName, null);
      }

      public void clear() {
         this.overrides.clear();
         Iterator iterator = this.base.values().iterator();

         while(iterator.hasNext()) {
            Variable variable = (Variable)iterator.next();
            this.overrides.put(variable.getName(), null);
         }

      }

      /**
       * Lists base variables that have no override, as they are and without the dependent check
       * that findByName applies, followed by the non-null overrides.
       */
      public Collection<Variable> values() {
         List result = new ArrayList();
         Iterator iterator = this.base.values().iterator();

         Variable variable;
         while(iterator.hasNext()) {
            variable = (Variable)iterator.next();
            if(!this.overrides.containsKey(variable.getName())) {
               result.add(variable);
            }
         }

         iterator = this.overrides.values().iterator();

         while(iterator.hasNext()) {
            variable = (Variable)iterator.next();
            if(variable != null) {
               result.add(variable);
            }
         }

         return result;
      }
   }
}
