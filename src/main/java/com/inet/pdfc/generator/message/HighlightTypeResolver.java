/*
 * Picks the class that the JSON reader builds for a highlight object, judged by the object's extra
 * field values.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.JsonSubTypeResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the JSON reader which kind of {@link HighlightData.Highlight} a JSON object is: the highlight of an annotation
 * has the fields of the annotation.
 */
@InternalApi
public class HighlightTypeResolver implements JsonSubTypeResolver<HighlightData.Highlight>
{
  @Override
  public Class<? extends HighlightData.Highlight> getTypeFor( Map<String, Object> fieldValues, HashMap<String, Object> extraFieldValues )
  {
    // Any one of these three keys among the extra fields is enough to read the object as an
    // AnnotationHighlight; otherwise the plain Highlight class is used.
    if( extraFieldValues.containsKey( "author" ) || extraFieldValues.containsKey( "irtID" ) || extraFieldValues.containsKey( "stateModel" ) )
    {
      return AnnotationHighlight.class;
    }
    return HighlightData.Highlight.class;
  }
}
