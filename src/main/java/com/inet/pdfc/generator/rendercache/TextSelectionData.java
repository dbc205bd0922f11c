package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Simple data class for TextSelection
 */
@JsonData
public class TextSelectionData implements InetSerializable<TextSelectionData, TextSelectionDataSerializer>, MemorySize, Serializable
{

  private static final TextSelectionDataSerializer SERIALIZER = new TextSelectionDataSerializer();

  private List<TextInfoImpl> data;

  private transient int memSize;

  /**
   * Serialization constructor
   */
  public TextSelectionData()
  {
    // serialization
  }

  /**
   * Creating TextSelection data from given list
   * @param data the data
   */
  public TextSelectionData( @Nonnull List<TextInfoImpl> data )
  {
    this.data = data;
  }

  /**
   * @return the data
   */
  @Nonnull
  public List<TextInfoImpl> getData()
  {
    return data;
  }

  @Override
  public TextSelectionDataSerializer getSerializer()
  {
    return SERIALIZER;
  }

  @Override
  public long getSizeInMemory()
  {
    // A value of 0 means not yet computed. The field is transient, so the size is recomputed after
    // Java deserialization.
    if( memSize > 0 ) // cached value
    {
      return memSize;
    }
    try
    {
      // For example, one entry with a 3-character label, 2 areas and font name "Arial" gives 1 +
      // 40 + 18 + 64 + 10 = 133.
      int size = 1; // base size
      for( TextInfoImpl d : data )
      {
        size += 20 * 2; // fixed part per entry
        size = size + d.getLabel().length() * 6; // label text
        size += d.getAreas().size() * 32; // areas
        size = size + d.getFontname().length() * 2; // font name
      }
      memSize = size;
      return size;
    }
    catch( Exception e ) // fall back to a rough estimate
    {
      return data.size() * 800;
    }
  }
}
