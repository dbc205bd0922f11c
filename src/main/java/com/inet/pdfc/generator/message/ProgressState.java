package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

@JsonData
@InternalApi
public final class ProgressState implements Chunk
{

  private State id = State.IDLE;

  private float value;

  private long startTime;

  @SuppressWarnings("unused")
  private ProgressState()
  {
    // for json
  }

  public ProgressState( State id )
  {
    this( id, 0 );
  }

  public ProgressState( State id, float value )
  {
    // Negative values are clamped to 0.
    value = Math.max( value, 0 );
    this.id = id;
    this.value = value;
  }

  /**
   * @param id the state
   * @param value the progress value
   * @param startTime the time the comparison started (milliseconds since 1970), 0 if unknown
   */
  public ProgressState( State id, float value, long startTime )
  {
    this( id, value );
    this.startTime = startTime;
  }

  /**
   * @return the time the comparison started (milliseconds since 1970), 0 if unknown
   */
  public long getStartTime()
  {
    return startTime;
  }

  public State getId()
  {
    return id;
  }

  public float getValue()
  {
    return value;
  }
  

  public void setValue( float value )
  {
    this.value = value;
  }

  /**
   * Calculates the progress value, normalized, between 0 and 100
   * 
   * @return the progress
   */
  public float calculateProgressValue()
  {
    switch( id )
    {
      case IDLE:
        return 0;
      case START:
        return 3;
      case COMPARING:
        // Comparing maps 0..100 onto 3..100 after the START step's 3, e.g. value 50 gives 3 + 48.5
        // = 51.5; above 100 caps at 100.
        return value > 100 ? 100 : 3 + (97 * value / 100);
      case FINISHED:
        return 100;
      default:
        // Other states use the value directly, capped at 100.
        return (value > 100 ? 100 : (100 * value / 100));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ChunkType getType()
  {
    return ChunkType.progress;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !( obj instanceof ProgressState ) )
    {
      return false;
    }

    ProgressState other = (ProgressState)obj;

    // Exact float comparison of the value.
    return other.id == id && other.value == value;
  }
}
