/*
 * Flattens trees of structural elements into flat lists: each method walks the given list
 * depth-first, descends into the children of every structural-type element and appends matching
 * leaf elements to one shared result list in tree order.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;

import java.util.ArrayList;
import java.util.List;

@InternalApi
public class ElementUtils {

  public static List<WordElement> getAllText( List<DrawableElement> structuralTree ) {
    return getAllText( structuralTree, null );
  }

  /**
   * A null result starts a new list; the recursive calls pass the same list on, so every level
   * appends to it.
   */
  public static List<WordElement> getAllText( List<DrawableElement> structuralTree, List<WordElement> result ) {
    if( result == null ) {
      result = new ArrayList<>();
    }
    for( DrawableElement e : structuralTree ) {
      if( e.getType().isStructuralType() ) {
        getAllText( ((StructureElement)e).getChildren(), result );
      } else if( e.getType() == ElementType.TextWord ) {
        result.add( (WordElement)e );
      }
    }
    return result;
  }

  public static List<DrawableElement> getElementsOfType( List<DrawableElement> structuralTree, ElementType type ) {
    return getElementsOfType( structuralTree, type, null );
  }

  public static List<DrawableElement> getElementsOfType( List<DrawableElement> structuralTree, ElementType type,
      List<DrawableElement> result ) {
    if( result == null ) {
      result = new ArrayList<>();
    }
    for( DrawableElement e : structuralTree ) {
      // Structural elements are only descended into and never added, so asking for a structural
      // type returns an empty list.
      if( e.getType().isStructuralType() ) {
        getElementsOfType( ((StructureElement)e).getChildren(), type, result );
      } else if( e.getType() == type ) {
        result.add( e );
      }
    }
    return result;
  }

}
