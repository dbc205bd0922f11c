package com.inet.pdfc.presenter;

import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.util.FileNameUtil;

import org.apache.log4j.Logger;

/**
 * Basic presenter type for simple model data access. Overwrite the relevant methods to present the model data.
 */
public abstract class BasePresenter {

  public enum ERROR_SOURCE {
    PREPARE, FIRST_PDF, SECOND_PDF, COMPARE
  }

  /**
   * Maximum length for file names.
   */
  public static final int MAX_FILENAME_LENGTH = 201;

  private Logger logger = Logger.getLogger( this.getClass().getSimpleName() );

  private ResultModel model;
  private ModelListener listener = new ModelListener();

  public void onClear() throws Exception {
  }

  public void onInit() throws Exception {
  }

  public void onDataUpdate() throws Exception {
  }

  public abstract void onComparisonDone() throws Exception;

  public void onFinish() {
  }

  public void onError( Throwable t, boolean isFatal, ERROR_SOURCE source ) {
  }

  public void onFilterChange() throws Exception {
  }
  
  /**
   * Shortcut method to trigger several quick notifications at once. This will execute the "clear", "dataUpdate" and
   * "comparisonDone" lifecycle in one step.
   *
   * @param newResult if not null, will replace the current result model
   * @throws Exception if anything goes wrong, will get passed on
   */
  public void executeImmediately( ResultModel newResult ) throws Exception {
    // At least one of the new and the current model is required.
    if( newResult == null && getModel() == null ) {
      throw new IllegalStateException( "Cannot execute a presenter without any kind of result model" );
    }

    final ResultModel oldResult = getModel();

    if( newResult != null ) {
      setModel( newResult );
    }

    // The callbacks run against the new model, because getModel() now returns it.
    onClear();

    // onDataUpdate is skipped for an empty model; onClear and onComparisonDone always run.
    if( !model.isEmpty() ) {
      onDataUpdate();
    }

    onComparisonDone();

    // Restores the previous model, possibly null, which also moves the listener back off the
    // temporary model.
    setModel( oldResult );
  }

  /**
   * Sets a different model to watch for events on. If a model was already set, it will get disconnected. May be null.
   *
   * @param newModel a model that you want the presenter to watch for updates.
   */
  public void setModel( ResultModel newModel ) {
    // The listener is detached first so that the old model no longer triggers callbacks.
    if( model != null ) {
      model.removeChangeListener( listener );
    }

    model = newModel;

    if( model != null ) {
      model.addChangeListener( listener );
    }
  }

  protected ResultModel getModel() {
    return model;
  }

  /**
   * Detaches this presenter from the result model. This will also deregister listeners of this presenter from the result model.
   */
  public void detachFromModel() {
    // Unlike setModel(null), the model reference is kept.
    model.removeChangeListener( listener );
  }

  /**
   * Get a default export name for the current result.
   *
   * @param extension the file extension
   * @return the default export name
   */
  protected String getDefaultExportName( String extension ) {
    return FileNameUtil.getDefaultExportName( extension, getModel(), this );
  }

  public String createExportFilename( String paragraph, String fileNameOld, String fileNameNew ) {
    return FileNameUtil.createExportFilename( paragraph, fileNameOld, fileNameNew );
  }

  private class ModelListener implements ResultModel.ResultModelChangeListener {

    @Override
    public void modelChanged( ResultModel.ChangeInfo changeInfo ) {
      // Callback exceptions are logged here and never reach the model that fired the event.
      try {
        switch( changeInfo.getType() ) {
          case CLEARED:
            onClear();
            break;
          case INIT:
            onInit();
            break;
          case COMPLETED:
            onComparisonDone();
            break;
          case FILTER_CHANGE:
            onFilterChange();
            break;
          case INCREMENTAL:
            onDataUpdate();
            break;
          case HIGHLIGHT_UPDATE:
            break; // no need to take any action
          default:
            logger.warn( "Unknown data update event '" + changeInfo.getType() + "'" );
            break;
        }
      } catch( Exception e ) {
        logger.error( "", e );
      }
    }

    @Override
    public void errorOcurred( Throwable t, boolean isFatal, ERROR_SOURCE source ) {
      // Not wrapped: an exception from onError propagates to the caller.
      onError( t, isFatal, source );
    }
  }
}
