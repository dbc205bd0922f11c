package com.inet.pdfc.presenter;

import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.plugin.NamedExtension;

/**
 * Basic presenter type for simple model data access. Overwrite the relevant methods to present the model data.
 */
public abstract class BasePresenter implements NamedExtension {

  public enum ERROR_SOURCE {
    PREPARE, FIRST_PDF, SECOND_PDF, COMPARE
  }

  /**
   * Maximum length for file names.
   */
  public static final int MAX_FILENAME_LENGTH = 201;

  public static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

  private ResultModel model;
  private ModelListener listener = new ModelListener();

  private PresenterExceptionData lastPresenterException;

  public void onClear() throws Exception {
  }

  public void onInit() throws Exception {
  }

  public void onDataUpdate() throws Exception {
  }

  public abstract void onComparisonDone() throws Exception;

  public void onFinish() {
  }

  public void onError( ExceptionData error, boolean isFatal, ERROR_SOURCE source ) {
  }

  /**
   * Called when the progress of the comparison changes.
   *
   * @param progress the progress in percent
   */
  public void onProgressUpdate( float progress ) {
  }

  /**
   * Takes the settings of the profile that concern this presenter.
   *
   * @param profile the profile of the comparison
   * @return this
   */
  public BasePresenter configure( IProfile profile ) {
    return this;
  }

  /**
   * Creates a copy of this presenter for a further comparison, e.g. of a batch. This copy is not attached to a model.
   * Presenters that can be copied implement {@link Cloneable}.
   *
   * @param seperateThread true if the copy presents a comparison that runs at the same time as others
   * @return the copy
   */
  public BasePresenter spawn( boolean seperateThread ) {
    try {
      BasePresenter copy = (BasePresenter)clone();
      copy.model = null;
      copy.listener = copy.new ModelListener();
      copy.lastPresenterException = null;
      return copy;
    } catch( CloneNotSupportedException e ) {
      throw new IllegalStateException( getClass().getName() + " can not be spawned", e );
    }
  }

  /**
   * The last exception that a callback of this presenter has thrown.
   *
   * @return the exception or null
   */
  public PresenterExceptionData getLastPresenterException() {
    return lastPresenterException;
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
      // Callback exceptions are logged and kept as the last presenter exception here; they never
      // reach the model that fired the event.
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
          case PROGRESS_UPDATE:
            onProgressUpdate( changeInfo.getProgress() );
            break;
          case VISIBILITY_CHANGE:
            onFilterChange();
            break;
          default:
            LOGGER.warn( "Unknown data update event '" + changeInfo.getType() + "'" );
            break;
        }
      } catch( Exception e ) {
        lastPresenterException = new PresenterExceptionData( getExtensionName(), ExceptionDataFactory.createExceptionData( e ) );
        LOGGER.error( e );
      }
    }

    @Override
    public boolean errorOcurred( ExceptionData error, boolean isFatal, ERROR_SOURCE source ) {
      // Not wrapped: an exception from onError propagates to the caller.
      onError( error, isFatal, source );
      return true;
    }
  }

  /**
   * Returns a 1-based page number, preferring elements from getAffectedElements(true); -1 when
   * neither list has any.
   */
  protected int getPageNumber( Modification diff ) {
    if( diff.getAffectedElements( true ).size() > 0 ) {
      return diff.getAffectedElements( true ).get( 0 ).getPageIndex() + 1;
    } else if( diff.getAffectedElements( false ).size() > 0 ) {
      return diff.getAffectedElements( false ).get( 0 ).getPageIndex() + 1;
    } else {
      return -1;
    }
  }
}
