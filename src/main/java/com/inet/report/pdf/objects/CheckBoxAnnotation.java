package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.output.pdf.FormContext;
import com.inet.report.pdf.form.FormField;
import com.inet.report.pdf.form.StreamWriter;
import com.inet.report.w.h.b.appearance.FieldAppearance;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a checkbox annotation in a PDF document.
 * This class manages the appearance streams for checked and unchecked states
 * of a checkbox field.
 */
public class CheckBoxAnnotation extends PdfPage {

  /** State identifier for checked state */
  public static final String STATE_ON = "On";

  /** State identifier for unchecked state */
  public static final String STATE_OFF = "Off";

  /** State identifier for no state specified */
  public static final String STATE_NONE = "";

  private int widthUnits;  // Width in units (1/20th of a point)
  private int heightUnits; // Height in units (1/20th of a point)
  private PdfDictionary resources;
  private double width;  // Width in points
  private double height; // Height in points
  private static final int DEFAULT_BORDER_WIDTH = 2;
  private static final boolean IS_CHECKABLE = true;
  private FormContext.Owner owner;
  private String state; // On/Off/None state of the checkbox
  private Adornment drawingContext;
  private List<CheckBoxAnnotation> kids = new ArrayList<>();
  private FieldAppearance renderer;
  private FontKey appearanceContext;

  /**
   * Creates a new checkbox annotation with the specified properties.
   *
   * @param context PDF document context
   * @param state   Initial state (On/Off/None)
   * @param width   Width in points
   * @param height  Height in points
   * @param drawingContext Drawing context
   * @param appearanceContext Font context
   */
  public CheckBoxAnnotation(PdfDocumentContext context, String state,
                             double width, double height,
                             Adornment drawingContext,
                             FontKey appearanceContext) {
    super(context, null);
    this.width = width;
    this.height = height;
    this.state = state;
    this.drawingContext = drawingContext;
    this.appearanceContext = appearanceContext;
    // Points become twentieths of a point, truncated toward zero. For example, 12.5 pt gives 250
    // and 12.34 pt gives 246.
    widthUnits = (int)(width * 20);  // Convert points to units (1/20th of a point)
    heightUnits = (int)(height * 20);
  }

  @Override
  protected void writeObject(OutputBuffer out) {
    // Write XObject dictionary
    out.writeString("<</Type/XObject/Subtype/Form/FormType 1\n");

    // Write bounding box
    out.writeString("/BBox[");
    // The bounding box starts at 0 0 and uses the size in points with two decimals, not the
    // twentieth-point units used for painting.
    out.writeIntAsString(0);
    out.write(' ');
    out.writeIntAsString(0);
    out.write(' ');
    out.writeNumber(width, 2, true);
    out.write(' ');
    out.writeNumber(height, 2, true);
    out.write(' ');
    out.write(']');

    // Write resources if present
    if (getFontDict() != null) {
      // This class's getFontDict creates the dictionary on first use, so every appearance stream
      // carries a resources entry.
      out.write(PdfConstants.RESOURCES_KEY);
      getFontDict().writeObject(out);
    }

    // Write content stream
    if (getGroup() != null) {
      // The content stream is written only when a group exists. Otherwise the dictionary is simply
      // closed with no stream.
      StreamWriter.writeStream(out, getGroup().getBuffer().toByteArray(),
                             getDocument().getSettings().isCompressed(),
                             getDocument().getContentSource(),
                             getObjectNumber());
    } else {
      out.write(PdfConstants.DICT_END);
    }
  }

  /**
   * Adds an XObject (image) to this annotation.
   *
   * @param image The image to add
   */
  @Override
  public void addXObject(PdfImage image) {
    getXObjects().putEntry(image.getKey(), image);
  }

  /**
   * Adds a child checkbox annotation.
   *
   * @param child The child checkbox annotation
   */
  public void addChild(CheckBoxAnnotation child) {
    // The child is keyed in the XObjects by its state name. The kids list keeps every child in the
    // order added.
    getXObjects().putEntry(child.getState(), child);
    kids.add(child);
  }

  /**
   * Gets the owner of this checkbox.
   *
   * @return The owner
   */
  public FormContext.Owner getOwner() {
    return owner;
  }

  /**
   * Sets the owner of this checkbox.
   *
   * @param owner The owner to set
   */
  public void setOwner(FormContext.Owner owner) {
    this.owner = owner;
  }

  /**
   * Gets the current state of the checkbox.
   *
   * @return The state (On/Off/None)
   */
  public String getState() {
    return state;
  }

  /**
   * Gets the height in units (1/20th of a point).
   *
   * @return The height in units
   */
  public int getHeightUnits() {
    return heightUnits;
  }

  /**
   * Draws the checkbox with the current state.
   *
   * @param context Form context
   * @param field PDF form field
   */
  public void draw(FormContext context, FormField field) {
    // Painting bounds use the twentieth-point units with the origin at 0,0. setRenderer must have
    // been called first, or a NullPointerException follows.
    Rectangle bounds = new Rectangle(0, 0, widthUnits, heightUnits);
    // Only the On and Off states push a state into the renderer. Any other state, including
    // STATE_NONE, keeps whatever state the renderer already holds.
    if (STATE_ON.equals(state)) {
      renderer.setState(true);
    } else if (STATE_OFF.equals(state)) {
      renderer.setState(false);
    }
    renderer.paint(context, bounds, drawingContext, field, appearanceContext);
  }

  /**
   * Sets the renderer for this checkbox.
   *
   * @param renderer The renderer to set
   */
  public void setRenderer(FieldAppearance renderer) {
    this.renderer = renderer;
  }

  @Override
  public PdfDictionary getFontDict() {
    if (resources == null) {
      // The resources are created once and cached, so repeated writes share one dictionary.
      resources = new PdfDictionary(getDocument(), PdfObject.WriteMode.DIRECT);
      resources.putEntry("Font", getDocument().getResourcePool().getFontResources(true));
    }
    return resources;
  }

  /**
   * Gets the child checkboxes.
   *
   * @return A list of child checkboxes
   */
  public List<CheckBoxAnnotation> getKids() {
    return kids;
  }
}
