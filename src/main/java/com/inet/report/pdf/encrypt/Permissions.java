package com.inet.report.pdf.encrypt;

/**
 * List of possible actions which are allowed for existing a PDF content.<br>
 * To allow an action the specific bit of this class must be set.
 */
public class Permissions {

  /**
   * The bits of the permissions which are always set.
   */
  static final int PERM_BASE = 0xFFFFF0C0;

  /**
   * If this bundle given then printing, otherwise prevent the printing.
   */
  static final int PERM_PRINT = 1 << 2; // bit 3

  /**
   * If this bundle given then this means modify content.
   */
  static final int PERM_MODIFY = 1 << 3; // bit 4

  /**
   * If this bundle given then this means copy text and graphics from document.
   */
  static final int PERM_COPY = 1 << 4; // bit 5

  /**
   * If this bundle given then addition or modification of text annotations and interactive form
   * fields.
   */
  static final int PERM_ANNOTATE = 1 << 5; // bit 6

  /**
   * Fill in interactive form fields. If this is not given then annotating makes no sense.
   */
  static final int PERM_FILL_FORMS = 1 << 8; // bit 9

  /**
   * If this is not set, accessibility extensions are prevented.
   */
  static final int PERM_ACCESSIBILITY = 1 << 9; // bit 10

  /**
   * If this bundle is prevented, then prevent:<br>
   * - insert, rotate, or delete pages and create bookmarks or thumbnail images<br>
   * - but allow modify text or annotations or manipulate fillable form fields.
   */
  static final int PERM_ASSEMBLE = 1 << 10; // bit 11

  /**
   * If given enable print pages with high quality otherwise the page images may be printed with
   * limited quality. Means if this is not set then a special procedure is used which degraded the
   * image quality.
   * <p>
   * This parameter has no effect if PERM_PRINT is not given.
   */
  static final int PERM_PRINT_HIGH_QUALITY = 1 << 11; // bit 12

  /**
   * Build the permission bits. To prevent an operation just put this to false.
   *
   * @param print
   *          If true printing is allowed.
   * @param copy
   *          If true if copy text and graphics from document are allowed.
   * @param printHighQuality
   *          If true enable print pages with high quality otherwise the page images may be printed
   *          with limited quality.
   * @param accessibility
   *          If true accessibility extensions are enabled.
   * @param modify
   *          If true modifications of the content are allowed, but if true this does not imply PERM_ASSEMBLE.
   * @param annotate
   *          If true addition or modification of text annotations and interactive form fields are
   *          allowed.
   * @param fillForms
   *          if true fill in interactive form fields are allowed.
   * @param assemble
   *          if true insert, rotate, or delete pages and create bookmarks or thumbnail images are
   *          allowed.
   * @return the permission flags.
   */
  public static int buildFlags( boolean print, boolean copy, boolean printHighQuality, boolean accessibility, boolean modify, boolean annotate, boolean fillForms, boolean assemble ) {
    // Start from the base bits, which stay set whatever the arguments are; the flags below are
    // only added, never removed. Bit 32 is set in the base, so the result is always a negative
    // int.
    int result = PERM_BASE;
    if( print ) {
      result |= PERM_PRINT;
    }
    if( copy ) {
      result |= PERM_COPY;
    }
    if( printHighQuality ) {
      result |= PERM_PRINT_HIGH_QUALITY;
    }
    if( accessibility ) {
      result |= PERM_ACCESSIBILITY;
    }
    if( modify ) {
      result |= PERM_MODIFY;
    }
    if( annotate ) {
      result |= PERM_ANNOTATE;
    }
    if( fillForms ) {
      result |= PERM_FILL_FORMS;
    }
    if( assemble ) {
      result |= PERM_ASSEMBLE;
    }

    return result;
  }

  /**
   * Get the default PDF permissions.
   *
   * @return the default permissions.
   */
  public static int defaultFlags() {
    // Arguments follow the order print, copy, printHighQuality, accessibility, modify, annotate,
    // fillForms, assemble; the comment names only the true ones. Example: 0xFFFFF0C0 plus 0x4,
    // 0x10, 0x800, 0x200 and 0x100 gives 0xFFFFFBD4, which is -1068 as an int.
    return buildFlags( true, true, true, true, false, false, true, false ); // printing, copying, accessibility and filling forms
  }

}
