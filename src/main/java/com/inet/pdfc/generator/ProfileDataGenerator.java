package com.inet.pdfc.generator;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;

import java.io.Serializable;

/**
 * A data generator which needs a profile
 */
public interface ProfileDataGenerator<T> extends SyncDataGenerator<T>, Serializable {

  /** Sets the Profile and listener for all data generator
   * @param listener the {@link DataGeneratorListener} to pass results to
   * @param profile a {@link IProfile} to configure the result and comparator
   * @param progressListener a progrees listener for page based progress.
   * @param cache a rendererCache to user
   */
  public void initialize( DataGeneratorListener listener, IProfile profile, GeneratorProgressListener progressListener, PdfcRenderCache cache );

}
