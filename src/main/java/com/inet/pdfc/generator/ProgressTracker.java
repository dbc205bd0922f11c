/*
 * Counts completed pages per side and the page totals, and combines them with the two documents'
 * enumeration progress into a percentage that is sent to the listener as a ProgressState on each
 * page completion, totals update or progress callback. Other chunks passed to addData are
 * forwarded unchanged, and setState changes the state sent with later updates.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;

import java.io.Serializable;

public class ProgressTracker implements GeneratorProgressListener, DocumentProgressListener, Serializable {

  private int leftPagesDone;
  private int rightPagesDone;
  private int leftTotal;
  private int rightTotal;
  private int lastProgress = 0;
  /**
   * The listener and both progress sources are transient, so after deserialization init must
   * supply the listener again and setProgress the progress sources.
   */
  private transient DataGeneratorListener listener;
  private transient EnumerationProgress leftProgress;
  private transient EnumerationProgress rightProgress;
  private State state = State.COMPARING;

  public ProgressTracker( DataGeneratorListener listener ) {
    this.listener = listener;
  }

  public void init( DataGeneratorListener listener ) {
    this.listener = listener;
    state = State.COMPARING;
  }

  int getLeftDone() {
    return leftPagesDone;
  }

  int getRightDone() {
    return rightPagesDone;
  }

  void setProgress( EnumerationProgress progress, boolean left ) {
    if( left ) {
      leftProgress = progress;
    } else {
      rightProgress = progress;
    }
  }

  @Override
  public void pageCompleted( boolean left ) {
    if( left ) {
      leftPagesDone++;
    } else {
      rightPagesDone++;
    }
    publishState();
  }

  @Override
  public void setTotals( int leftPages, int rightPages ) {
    // A negative count keeps the previously known total for that side.
    leftTotal = leftPages >= 0 ? leftPages : leftTotal;
    rightTotal = rightPages >= 0 ? rightPages : rightTotal;
    publishState();
  }

  private int getCompletedCount() {
    return leftPagesDone + rightPagesDone;
  }

  private double getOverallProgress() {
    if( leftProgress != null && rightProgress != null ) {
      // Stays 0 until setProgress has registered both sides.
      return (leftProgress.getProgress() + rightProgress.getProgress()) / 2.0 * 100;
    }
    return 0.0;
  }

  private double estimateProgress( double fulllCountProgress ) {
    return (leftTotal + rightTotal * 1.0) / getCompletedCount() * fulllCountProgress;
  }

  private int computeProgress() {
    double overallProgress = getOverallProgress();
    // Averages the document progress with its estimate scaled by total/completed pages, e.g.
    // overall 40, totals 20, completed 10 gives 20/10*40=80, so round((40+80)/2)=60.
    int progress = (int)Math.round( (overallProgress + estimateProgress( overallProgress )) / 2 );
    // ensure one does not draw back:
    if( lastProgress <= progress ) {
      lastProgress = progress;
    }
    return lastProgress;
  }

  private void publishState() {
    ProgressState progressState = new ProgressState( state, computeProgress() );
    listener.addData( progressState );
  }

  @Override
  public void addData( Chunk c ) {
    listener.addData( c );
  }

  @Override
  public void progress( double progress ) {
    publishState();
  }

  /**
   * Set the current state of the comparison process.
   * @param state New State of the process.
   */
  public void setState( State state ) {
    this.state = state;
  }
}
