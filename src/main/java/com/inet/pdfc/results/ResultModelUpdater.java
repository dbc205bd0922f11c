package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultObjectSetting;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.EnumParser;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model updater responsible for filling the {@link ResultModelData}
 */
@InternalApi
public class ResultModelUpdater implements DataGeneratorListener
{
    /**
     * Setting used for overwriting the maximum PDF diff count
     */
    public static ObjectSetting<Integer> DIFF_LIMIT = new DefaultObjectSetting("DIFF_LIMIT") {

        // Null stays null. Non-numeric text makes Integer.valueOf throw NumberFormatException.
        public Integer parseValue( String value )
        {
            return value == null ? null : Integer.valueOf( value );
        }

        public String toStringValue( Integer value )
        {
            // Null is written as -1, the value meaning no limit.
            return value != null ?  value.toString() : "-1";
        }

        @Override
        public String getAsString( Object obj )
        {
            return toStringValue( (Integer)obj );
        }

        @Override
        public Object getObject( String obj )
        {
            return parseValue( obj );
        }
    };

    private ResultModel model;

    private ExceptionData lastError = null;

    /**
     * Object is based on a result model.
     *
     * @param model the model
     */
    public ResultModelUpdater( @Nonnull ResultModel model )
    {
        // @Nonnull is not enforced at runtime, so null is rejected here explicitly.
        if( model == null )
        {
            throw new NullPointerException( "Model must not be null" );
        }
        this.model = model;
    }

    /**
     * Sets the internal cache used for rendering the PDF pages.
     *
     * @param cache The new cache, may be null.
     */
    public void setImageCache( PageImageCache cache )
    {
        model.getModelData().setPageImageCache( cache );
        // Pages take their render source from the model in setModel, so this must follow the cache
        // change.
        model.getModelData().setModel( model );
    }

    /**
     * Set the comparison ID of the current model.
     * @param id the new value
     */
    public void setComparisonID( @Nullable GUID id )
    {
        model.getModelData().setComparisonID( id );
    }

    @Override
    public void addData( Chunk data )
    {
        if( data == null )
        {
            return;
        }
        // From here on, model is the ResultModelData and this.model is the ResultModel.
        ResultModelData model = this.model.getModelData();
        switch( data.getType() )
        {
            case info:
                InfoData info = (InfoData)data;
                this.model.applyComparisonInfo( info );
                IProfile profile = info.getProfile();
                // The annotation highlight is switched on only when annotation comparison is
                // configured and it is not already on, so setSetting runs only on a change.
                if( profile != null //
                    && EnumParser.isInList( CompareType.ANNOTATION.name(), profile.getString( PDFCProperty.COMPARE_TYPES ) ) )
                {
                    // by default auto enable the annotations if annotation comparison is enabled
                    Settings settings = this.model.getSettings();
                    Painter.HighlightColorSetting annotationSettings = new Painter.HighlightColorSetting( "ANNOTATION" );
                    if( !settings.isEnabled( annotationSettings ) )
                    {
                        settings.setEnabled( true, annotationSettings );
                        this.model.setSetting( settings );
                    }
                }
                break;
            // Both build a new ResultPage, whose constructor merges the chunk's text infos into
            // the cache even when addPage keeps an existing page.
            case textInfoUpdate: // intentionally no break
            case pageParsed:
                addPageData( (PageDataImpl)data );
                break;
            case pageAnalyzed:
                break;
            case partialDiffs:
                applyPartialDiffs( (PartialDiffs)data );
                break;
            case highlight:
                HighlightData highlight = (HighlightData)data;
                model.addHighlight( highlight.getFilterKey(), highlight );
                break;
            case progress:
                // Listeners receive the stored progress, which setProgress may have adjusted.
                model.setProgress( (ProgressState)data );
                notifyListeners( new ResultModel.ChangeInfo( this.model, model.getProgress() ) );
                break;
            case error:
                ErrorData error = (ErrorData)data;
                // Compared by identity, so only a repeat of the very same exception object in a
                // row is suppressed.
                if( lastError == error.getError() )
                {
                    // this error was already reported
                    break;
                }
                lastError = error.getError();
                // report the error to all listeners
                List<ResultModel.ResultModelChangeListener> listeners = this.model.getChangeListeners();
                if( listeners.size() > 0 )
                {
                    boolean logged = false;
                    for( ResultModel.ResultModelChangeListener listener : listeners )
                    {
                        // |= still calls every listener after one has logged. The source number
                        // indexes ERROR_SOURCE.values(), and an out-of-range value throws
                        // ArrayIndexOutOfBoundsException.
                        logged |= listener.errorOcurred( error.getError(), error.isInterrupt(), BasePresenter.ERROR_SOURCE.values()[error.getSource()] );
                    }
                    if( logged )
                    {
                        error.setLogged();
                    }
                }
                break;
            case pageFiltered:
                //notify listeners that highlighting filter has completed on a page
                notifyListeners( new ResultModel.ChangeInfo( ResultModel.STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE, this.model, (PageFilterDone)data, model.getProgress() ) );
                break;
            default:
                PDFCCore.LOGGER_CORE.warn( "Unknown data type '" + data.getType() + "'" );
                break;
        }
    }

    void notifyListeners( ResultModel.ChangeInfo changeInfo )
    {
        List<ResultModel.ResultModelChangeListener> listeners = model.getChangeListeners();
        // Listeners are called from last to first.
        for( int i = listeners.size() - 1; i >= 0; i-- )
        {
            listeners.get( i ).modelChanged( changeInfo );
        }
    }

    /**
     * Add a page to the structure.
     *
     * @param pageData the data of the page
     */
    private void addPageData( PageDataImpl pageData )
    {
        // isFirst() selects the left side.
        model.getModelData().addPage( new ResultPage( pageData, model.getPageImageCache(), model ), pageData.isFirst() );
    }

    /**
     * Apply partial diffs
     *
     * @param diffData the data of the modifications
     */
    private void applyPartialDiffs( PartialDiffs diffData )
    {
        List<? extends MutableDiffGroup> diffs = diffData.getList();
        ResultModelData model = this.model.getModelData();

        // add the changes and run the result filters on the added groups
        List<? extends MutableDiffGroup> addedDiffs = model.addDiffs( diffs );
        List<ResultFilter> filters = this.model.getResultFilters();
        // Filters run only on the groups added by this message.
        if( filters.size() > 0 && addedDiffs != null && addedDiffs.size() > 0 )
        {
            for( ResultFilter filter : filters )
            {
                filter.filterDifferencesImpl( addedDiffs );
            }
        }
        // When addDiffs returns a different list, the message's list is refilled in place so later
        // readers see those groups.
        if( addedDiffs != diffs && addedDiffs != null )
        {
            diffData.getList().clear();
            diffData.getList().addAll( addedDiffs );
        }
        this.model.getModelData().finish();
        notifyListeners( new ResultModel.ChangeInfo( ResultModel.STATE_CHANGE_TYPE.INCREMENTAL, diffs, this.model, model.getProgress() ) );
    }

    /**
     * @return The current {@link ResultModelData}.
     */
    public ResultModelData getModelData()
    {
        return model.getModelData();
    }

    /**
     * Add a filter to the list of filters
     *
     * @param filter the filter
     */
    public void addResultFilter( ResultFilter filter )
    {
        model.addResultFilter( filter );
    }

    /**
     * Remove a filter to the list of filters
     *
     * @param filter the filter
     */
    public void removeResultFilter( ResultFilter filter )
    {
        model.removeResultFilter( filter );
    }

    /**
     * Get all filters
     *
     * @return the filters
     */
    public List<ResultFilter> getResultFilters()
    {
        return model.getResultFilters();
    }
}
