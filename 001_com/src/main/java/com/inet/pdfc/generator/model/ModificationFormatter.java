/*
 * Turns a Modification into a localized sentence. It picks a content prefix by base type and
 * element count, joins the labels of each side and the attribute difference messages, and fills
 * these into a message chosen by modification kind.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.TextLocationDiff;
import com.inet.pdfc.i18n.Messages;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.util.List;

public class ModificationFormatter {

  public String format(Modification modification){
    if (modification == null){
      return null;
    }
    boolean textMod = modification.getContentType().getBaseType() == ElementType.Text;
    List<PagedElement> affectedElementsFirst = modification.getAffectedElements(true);
    List<PagedElement> affectedElementsSecond = modification.getAffectedElements(false);
    // Plural is used only for non-text content with more than one element on either side; e.g. two
    // removed images give ".plural", while five removed text elements stay ".singular".
    String pluralOrSingular = (affectedElementsFirst.size() > 1 || affectedElementsSecond.size() > 1) && !textMod ? ".plural" : ".singular";
    String msg = Messages.getMsg("Prefix." + modification.getContentType().getBaseType() + pluralOrSingular);
    String replaceFirst = getContent(affectedElementsFirst, textMod);
    String replaceSecond = getContent(affectedElementsSecond, textMod);
    String modificationsString = getModifications(modification.getAttributeDifferences());
    // A text location difference forces the attribute-difference message key, whatever kind is
    // stored.
    ModificationType modTypeToUse = hasTextLocationDiff(modification)
      ? ModificationType.attributeDifference 
      : modification.getModificationType();
    // The key becomes, e.g., "Modification.remove.singular", with the prefix, first labels, second
    // labels and attribute messages as arguments in that order.
    msg = Messages.getMsg("Modification." + modTypeToUse + pluralOrSingular, msg, replaceFirst, replaceSecond, modificationsString);
    return msg;
  }
  
  private boolean hasTextLocationDiff(Modification mod){
    if (mod.getAttributeDifferences()!= null && mod.getAttributeDifferences().size() > 0){
      for (AttributeDifference<?> diff : mod.getAttributeDifferences()){
        if (diff instanceof TextLocationDiff){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Joins each difference message with ", " and returns an empty string for null or empty input.
   */
  protected String getModifications(List<AttributeDifference<?>> attributeDifferences) {
    String modificationsString = "";
    if (attributeDifferences != null && attributeDifferences.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (AttributeDifference<?> diff : attributeDifferences) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(diff.getMessage());
      }
      modificationsString = sb.toString();
    }
    return modificationsString;
  }

  /**
   * Returns an empty string for a null or empty list; e.g. labels "a" and "b" give "a b" for text
   * and "a, b" otherwise.
   */
  protected String getContent(List<PagedElement> atIndex, boolean textMod) {
    String content = "";
    if (atIndex != null && atIndex.size() != 0) {
      // Space for text, comma for other formats
      String glue = textMod ? " " : ", ";
      StringBuilder sb = new StringBuilder();
      for (PagedElement pagedElement : atIndex) {
        if (sb.length() > 0) {
          sb.append(glue);
        }
        sb.append(pagedElement.getLabel());
      }
      content = sb.toString();
    }
    return content;
  }

}
