package com.inet.viewer;

/**
 * An interval of TypedValues.
 *
 */
public class Interval extends ParamValue {

  /**
   * Field initializers run only after super() returns, so this range exists only once the
   * superclass constructor is done.
   */
  private RangeBounds range = new RangeBounds(null, null, false, false);

  /**
   * Creates a new Interval.
   * @param dataType the data type
   */
  Interval(int dataType) {
    super(dataType);
    // Called again here because any init() run from the superclass constructor sees a null range
    // and does nothing.
    init();
  }

  /**
   * Creates a new Interval.
   * @param dt the data type
   */
  Interval(TypedValue from, TypedValue to, boolean fromInclus, boolean toInclus, int dt) {
    super("", dt);
    range = new RangeBounds(from, to, fromInclus, toInclus);
  }

  /**
   * The given RangeBounds is kept as is, so the setters below change that same object.
   */
  public Interval(RangeBounds range, int dataType) {
    super("", dataType);
    this.range = range;
  }

  /**
   * Returns true, if the TO bound belongs to the interval.
   * @return true, if the TO bound belongs to the interval.
   */
  public final boolean isToInclusive() {
    return range.getUpperInclusive();
  }

  /**
   * Set whether the TO bound belongs to the interval.
   * @param toInclud true, if the bound belongs to the interval
   */
  public final void setToInclusive(boolean toInclud) {
    range.setUpperInclusive(toInclud);
  }

  /**
   * Returns true, if the FROM bound belongs to the interval.
   * @return true, if the FROM bound belongs to the interval.
   */
  public final boolean isFromInclusive() {
    return range.getLowerInclusive();
  }

  /**
   * Set whether the FROM bound belongs to the interval.
   * @param fromInclud true, if the bound belongs to the interval
   */
  public final void setFromInclusive(boolean fromInclud) {
    range.setLowerInclusive(fromInclud);
  }

  /**
   * The upper bound of the interval.
   *
   */
  public TypedValue getTo() {
    return (TypedValue) range.getUpper();
  }

  public void setTo(TypedValue value) {
    range.setUpper(value);
  }

  /**
   * The lower bound of the interval.
   *
   */
  public TypedValue getFrom() {
    return (TypedValue) range.getLower();
  }

  public void setFrom(TypedValue value) {
    range.setLower(value);
  }

  @Override
  void init() {
    // range is still null if init() runs during the superclass constructor.
    if (range != null) {
      range.setLower(new TypedValue(getType()));
      range.setUpper(new TypedValue(getType()));
    }
  }

  @Override
  public Object getValue() {
    // An interval is its own value; callers read the bounds through getFrom and getTo.
    return this;
  }

  /**
   * Return viewer text for GUI components.
   */
  @Override
  String getValueString() {
    // An underscore marks an exclusive bound, e.g. "1 _to 5" when only the lower bound is
    // excluded.
    String lowerText = range.getLower().toString() + " ";
    if (!isFromInclusive()) {
      lowerText += "_";
    }
    lowerText += "to";
    if (!isToInclusive()) {
      lowerText += "_";
    }
    lowerText += " ";
    return lowerText + range.getUpper().toString();
  }

  /**
   * Returns a String representing the value in formula syntax.
   */
  @Override
  public String formatValue() {
    // Only when both bound values are null is the result "null"; a single null bound is formatted
    // by its own formatValue.
    if (getFrom().getValue() == null && getTo().getValue() == null) {
      return "null";
    }
    return getFrom().formatValue() + " " + (isFromInclusive() ? "" : "_") + "to" + (isToInclusive() ? "" : "_") + " " + getTo().formatValue();
  }

  @Override
  public Object getRawValue() {
    return this;
  }

  @Override
  public boolean equals(Object value) {
    if (value instanceof Interval) {
      Interval param = (Interval) value;
      // Equality also requires the same description and balanced flag, not only the same bounds.
      return (param.isToInclusive() == this.isToInclusive() && param.isFromInclusive() == this.isFromInclusive() && param.getTo().equals(this.getTo()) && param.getFrom().equals(this.getFrom()) && param.getDescription().equals(this.getDescription()) && param.isBalanced() == this.isBalanced());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same fields that equals compares, so equal intervals get equal hashes.
    return (getDescription() + isBalanced() + getFrom() + getTo() + isFromInclusive() + isToInclusive()).hashCode();
  }

}
