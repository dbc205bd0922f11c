package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.message.State;

/**
 * The constructor takes state first and then progress, the reverse of the field order.
 */
@JsonData
public class Progress {

  private int progress;

  private State state;

  private long startTime;

  private Progress() {
    // constructor for JSON deserialization
  }

  /**
   * @param state the state
   * @param progress the progress
   */
  public Progress( State state, int progress )
  {
    this.state = state;
    this.progress = progress;
  }

  /**
   * @param state the state
   * @param progress the progress
   * @param startTime the time the comparison started in milliseconds
   */
  public Progress( State state, int progress, long startTime )
  {
    this( state, progress );
    this.startTime = startTime;
  }

  /**
   * @return the state
   */
  public State getState()
  {
    return state;
  }

}
