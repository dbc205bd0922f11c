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
   * @return the state
   */
  public State getState()
  {
    return state;
  }

}
