/*
 * Holds the three variable tables that a formula evaluation looks up by scope; the default
 * constructor creates all three empty.
 */
package com.inet.report.formula;

import java.io.Serializable;

public final class DefaultScopes implements FunctionScopes, Serializable {
   private final VariableTable variables;
   private final VariableTable globals;
   private final VariableTable sharedVariables;

   public DefaultScopes() {
      this.variables = new VariableTable();
      this.globals = new VariableTable();
      this.sharedVariables = new VariableTable();
   }

   /**
    * Gets a fresh empty variables table but shares the globals and shared-variable tables by
    * reference, so writes to those two are seen through the source as well.
    */
   public DefaultScopes(DefaultScopes scopes) {
      this.variables = new VariableTable();
      this.globals = scopes.globals;
      this.sharedVariables = scopes.sharedVariables;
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
}
