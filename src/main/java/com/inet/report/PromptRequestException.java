/*
 * Signals that a report needs input prompts and carries all of its parameter fields. Construction
 * logs one summary line of names and whether each already has a value. The printStackTrace
 * overrides print only the class and toString, with no stack frames. getMissingPromptNames lists
 * the visible prompts that still lack a value.
 */
package com.inet.report;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import com.inet.report.input.ParameterField;

/**
 * This exception is thrown if input prompts are required.
 * It contains the prompts of the report.
 */
public class PromptRequestException extends ReportException2 implements Serializable {

  /**
   * Holds the array passed to the constructor; getPrompts returns this same reference.
   */
  private final ParameterField[] prompts;

  /**
   * Constructs a new PromptRequestException
   *
   * @param prompt_InputPromptsException_message_1025 the message
   * @param errorCode the errorcode
   * @param prompts all available prompts
   */
  PromptRequestException( String prompt_InputPromptsException_message_1025, int errorCode, ParameterField[] prompts ) {
    super( prompt_InputPromptsException_message_1025, errorCode );
    this.prompts = prompts;

    // Builds text such as "&prompt0=from(set)&prompt1=to(unset)". A null array or a null element
    // makes this loop throw.
    String info = "";
    for( int i = 0; i < prompts.length; i++ ) {
      info += "&prompt" + i + "=" + prompts[i].getName() + ( prompts[i].getValue() != null ? "(set)" : "(unset)" );
    }
    ReportHelper.info( info );
  }

  @Override
  public void printStackTrace( PrintWriter s ) {
    // Prints one line instead of a trace.
    s.println( this.getClass() + ":" + toString() );
  }

  @Override
  public void printStackTrace( PrintStream s ) {
    s.println( this.getClass() + ":" + toString() );
  }

  /**
   * Short textual description of this exception
   *
   * @return String
   */
  @Override
  public String toString() {
    // Produces, for example, "Prompt Request Message: [code] message".
    StringBuilder buffer = new StringBuilder();
    buffer.append( "Prompt Request Message: [" );
    buffer.append( getErrorCode() );
    buffer.append( "]" );
    buffer.append( " " );
    buffer.append( getMessage() );
    return buffer.toString();
  }

  /**
   * Return the names of the visible prompt parameters without a value, seperated with comma
   *
   * @return prompt names
   */
  public String getMissingPromptNames() {
    // Hidden prompts and prompts with a value are skipped. Two missing prompts a and b give "a,
    // b"; if none are missing, the result is an empty string.
    StringBuilder buffer = new StringBuilder();
    for( int i = 0; i < prompts.length; i++ ) {
      ParameterField prompt = prompts[i];
      if( !prompt.isHidden() && prompt.getValue() == null ) {
        if( buffer.length() > 0 ) {
          buffer.append( ", " );
        }
        buffer.append( prompt.getName() );
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the prompts for this report.
   *
   * @return prompts
   */
  public ParameterField[] getPrompts() {
    return prompts;
  }
}
