package com.inet.report.input;

import java.io.Serializable;

/**
 * A ParameterField stores properties of a parameter field
 *
 */
public class ParameterField implements Serializable {

  /**
   * Single bit 128; it shares no bit with ARRAY (256), so each can be tested on its own with a
   * mask.
   */
  public static final int RANGE = 128;

  public static final int ARRAY = 256;

  /**
   * name and displayName are independent fields; setting one never changes the other.
   */
  private String name, displayName;

  /**
   * Starts as an empty string, so getDefaultText returns "" rather than null until setDefaultText
   * is called.
   */
  private String defaultText = "";

  private String description, value;

  /**
   * No initial value, so getChoices returns null until setChoices has been called.
   */
  private String[] choices;

  /**
   * Both default to 0; neither setter checks the range of the value it stores.
   */
  private int valueType, decimals;

  /**
   * A new field is editable but not required by default.
   */
  private boolean isEditable = true, required;

  /**
   * editMask starts empty, while prompt and unit start as null; callers reading prompt or unit
   * must handle null.
   */
  private String editMask = "", prompt, unit;

  /**
   * Starts as an empty array, not null. The from/to entries are kept exactly as passed; nothing
   * here checks their count or sorts them.
   */
  private String[] allowedValues = new String[0];

  /**
   * All five flags default to false.
   */
  private boolean optional, invalid, multiValue, hidden, readOnly;

  private String helpText;

  /**
   * Returns the description of parameter.
   *
   * @return the description of this parameter
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of parameter.
   *
   * @param description the description of this parameter
   */
  public void setDescription( String description ) {
    this.description = description;
  }

  /**
   * Returns current value of the parameter.
   *
   * @return the current value of the parameter
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets current value of the parameter.
   *
   * @param value the current value of the parameter
   */
  public void setValue( String value ) {
    this.value = value;
  }

  /**
   * Returns values (choices) that can be selected by this parameter.
   * 
   * @return Returns array of choices which can be selected for this parameter (can be empty)
   */
  public String[] getChoices() {
    // Returns the stored array itself, so changes the caller makes to its elements change this
    // field.
    return this.choices;
  }

  /**
   * Sets values (choices) that can be selected by this parameter.
   *
   * @param choices the new choices
   */
  public void setChoices( String[] choices ) {
    // Keeps the caller's array reference; later changes to that array show through getChoices.
    this.choices = choices;
  }

  /**
   * Returns the type of value required by this parameter.
   *
   * @return value type of this parameter
   */
  public int getValueType() {
    return this.valueType;
  }

  /**
   * Sets the type of value required by this parameter.
   *
   * @param valueType the value type
   */
  public void setValueType( int valueType ) {
    this.valueType = valueType;
  }

  /**
   * Returns current number of decimals allowed
   * 
   * @return the current number of decimals allowed
   */
  public int getDecimals() {
    return decimals;
  }

  /**
   * Sets number of decimals allowed
   *
   * @param decimals the allowed number of decimals
   */
  public void setDecimals( int decimals ) {
    this.decimals = decimals;
  }

  /**
   * Returns whether this parameter is editable
   * 
   * @return whether this parameter is editable
   */
  public boolean isEditable() {
    return isEditable;
  }

  /**
   * set whether parameter is editable
   * 
   * @param isEditable true if parameter is editable
   */
  public void setEditable( boolean isEditable ) {
    this.isEditable = isEditable;
  }

  /**
   * get whether parameter is required
   * 
   * @return whether parameter is required
   */
  public boolean isRequired() {
    return required;
  }

  /**
   * set whether parameter is required
   * 
   * @param required true if required
   */
  public void setRequired( boolean required ) {
    this.required = required;
  }

  /**
   * get the edit mask for this parameter
   * 
   * @return the edit mask for this parameter
   */
  public String getEditMask() {
    return editMask;
  }

  /**
   * set the edit mask for this parameter
   * 
   * @param editMask set the edit mask for this parameter
   * 
   */
  public void setEditMask( String editMask ) {
    this.editMask = editMask;
  }

  /**
   * get prompting text for this parameter.
   * 
   * @return prompting text for this parameter
   */
  public String getPrompt() {
    return prompt;
  }

  /**
   * set prompting text for this parameter
   * 
   * @param prompt set prompting text for this parameter
   */
  public void setPrompt( String prompt ) {
    this.prompt = prompt;
  }

  /**
   * get unit of this parameter
   * 
   * @return get unit of this parameter
   */
  public String getUnit() {
    return unit;
  }

  /**
   * set unit of this parameter
   * 
   * @param unit set unit of this parameter
   */
  public void setUnit( String unit ) {
    this.unit = unit;
  }

  /**
   * gives the current array of allowed value "from" and "to sorted in a array
   * 
   * @return array of allowed value from and to pairs
   */
  public String[] getAllowedValues() {
    // As with getChoices, the stored array itself is returned, not a copy.
    return allowedValues;
  }

  /**
   * sets array of allowed value "from" and "to sorted in a array
   * 
   * @param allowedValues array of allowed value "from" and "to sorted in a array
   */
  public void setAllowedValues( String[] allowedValues ) {
    // Stores the reference as given; passing null replaces the empty-array default, and
    // getAllowedValues then returns null.
    this.allowedValues = allowedValues;
  }

  /**
   * checks whether this parameter is optional
   * 
   * @return optional is true if parameter is optional
   */
  public boolean isOptional() {
    return optional;
  }

  /**
   * set is this parameter is optional
   * 
   * @param optional true if this parameter is optional
   */
  public void setOptional( boolean optional ) {
    this.optional = optional;
  }

  /**
   * checks whether this parameter is invalid
   * 
   * @return whether this parameter is invalid
   */
  public boolean isInvalid() {
    return invalid;
  }

  /**
   * sets the value of the invalid flag
   * 
   * @param invalid true invalid, false valid
   */
  public void setInvalid( boolean invalid ) {
    this.invalid = invalid;
  }

  /**
   * checks whether this parameter contains a multi value
   * 
   * @return whether this parameter contains a multi value
   */
  public boolean isMulti() {
    // Getter for the flag set by setMultiValue.
    return multiValue;
  }

  /**
   * sets the value for "is multi value"
   * 
   * @param multiValue the value for "is multi value"
   */
  public void setMultiValue( boolean multiValue ) {
    this.multiValue = multiValue;
  }

  /**
   * check if this field is hidden
   *
   * @return whether this field is hiding
   */
  public boolean isHidden() {
    return hidden;
  }

  /**
   * set the value of hidden property
   *
   * @param hidden hiding this parameter field if true
   */
  public void setHidden( boolean hidden ) {
    this.hidden = hidden;
  }

  /**
   * check if this parameter field is read only 
   * 
   * @return true if this parameter doesn't allow any user entries
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * set if this parameter should be read only 
   * 
   * @param readOnly true if this parameter doesn't allow any user entries
   */
  public void setReadOnly( boolean readOnly ) {
    this.readOnly = readOnly;
  }

  /**
   * set this parameter's help text
   * 
   * @param helpText this parameter's help text
   */
  public void setHelpText( String helpText ) {
    this.helpText = helpText;
  }

  /**
   * returns this parameter's help text
   * 
   * @return this parameter's help text
   */
  public String getHelpText() {
    return helpText;
  }

  /**
   * set the name of this parameter
   * 
   * @param displayName name of this parameter
   */
  public void setDisplayName( String displayName ) {
    this.displayName = displayName;
  }

  /**
   * get the name of this parameter
   * 
   * @return name of this parameter
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * set the technical name of this parameter.
   * 
   * @param displayName technical name of this parameter
   */
  public void setName( String displayName ) {
    // Sets the technical name only; despite the parameter's name, displayName is left unchanged.
    this.name = displayName;
  }

  /**
   * get the technical name of this parameter
   * 
   * @return technical name of the parameter
   */
  public String getName() {
    return name;
  }

  /**
   * sets the default text
   * 
   * @param defaultText default text
   */
  public void setDefaultText( String defaultText ) {
    this.defaultText = defaultText;
  }

  /**
   * get the default text
   * 
   * @return default text
   */
  public String getDefaultText() {
    return defaultText;
  }
}
