package com.inet.report;

/**
 * This interface marks all classes that can hold state information of the object's implementation.
 */
public interface Stateful
{
  
   /**
    * objects implementing this interface return their state on request.
    * @return An object containing the state data of the object.
    */
   public ValidationResult getState();
}
