package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for result data as JSON.
 */
@PublicApi
public class JsonPresenter extends BasePresenter
{

    /**
     * null until onComparisonDone runs with a model; getJson builds it on demand.
     */
    private JsonResult jsonResult;

    /**
     * TEXT: The difference includes at least one modification on a word or
     * characters.
     * <p>
     * SHAPE: The difference includes at least one modification on a shape like a
     * line or a curve.
     * <p>
     * IMAGE: The difference includes at least one modification on a image element.
     * <p>
     * MIXED: The difference includes at least one modification on different media
     * types.
     * <p>
     * PAGE: The difference includes at least one modification on a page.
     * <p>
     * NOTDEFINED: At least one modification on an element whose type has no
     * media type.
     */
    @InternalApi
    enum MediaTyp {
        /**
         * The difference includes at least one modification on a word or
         * characters.
         */
        TEXT,
        /**
         * The difference includes at least one modification on a shape like a line
         * or a curve.
         */
        SHAPE,
        /**
         * The difference includes at least one modification on a image element.
         */
        IMAGE,
        /**
         * The difference includes at least one modification on different media
         * types.
         */
        MIXED,
        /**
         * The difference includes at least one modification on a page.
         */
        PAGE,
        /**
         * At least one modification on an element whose type has no media type.
         */
        NOTDEFINED
    }

    @Override
    public String getExtensionName()
    {
        return "Presenter_Json";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone() throws Exception
    {
        ResultModel resultModel = getModel();
        // Without a model nothing is built and any earlier result is kept.
        if( resultModel == null )
        {
            return;
        }
        String document = resultModel.getComparisonParameters().getFirstFile().getName();
        String compareDocument = resultModel.getComparisonParameters().getSecondFile().getName();
        // May be null; then a JsonResult without the comparisonID field is built.
        GUID comparisonID = new ResultModelUpdater( resultModel ).getModelData().getComparisonID();
        // Counted with false, the same flag used for getDifferences below.
        if( resultModel.getDifferencesCount( false ) > 0 )
        {
            ArrayList<JsonDifference> differences = new ArrayList<>();
            for( DiffGroup diffGroup : resultModel.getDifferences( false ) )
            {
                // Sync groups and groups without modifications add nothing. Every other
                // modification adds one entry, so one group can yield several entries.
                if( diffGroup.getType() != DiffGroup.GroupType.Sync && diffGroup.getModifications().size() != 0 )
                {
                    for( Modification m : diffGroup.getModifications() )
                    {
                        differences.add(
                            new JsonDifference( getPageNumber( m ), m.getModificationType(), modificationMediaType( m ), m.getMessage() ) );
                    }
                }
            }

            if( comparisonID != null )
            {
                jsonResult = new JsonResultWithComparisonID( document, compareDocument, differences, comparisonID );
            }
            else
            {
                jsonResult = new JsonResult( document, compareDocument, differences );
            }
        }
        else
        {
            // With no differences the list is empty rather than null.
            if( comparisonID != null )
            {
                jsonResult = new JsonResultWithComparisonID( document, compareDocument, new ArrayList<JsonDifference>(),
                                                             comparisonID );
            }
            else
            {
                jsonResult = new JsonResult( document, compareDocument, new ArrayList<JsonDifference>() );
            }
        }
    }


    /**
     * Get the result data as JSON.
     * <p>
     * 
     * <pre>
     * {
     *   comparisonID: "HVc1T8RFd0S4SVIY_4wuhg",
     *   compareDocument: "C:\compareDocument.pdf",
     *   document: "C:\document.pdf",
     *   differences: [
     *     {
     *       pageNumber: 0,
     *       modificationType: "Added",
     *       mediaType: "SHAPE"
     *     }
     *   ]
     * }
     * </pre>
     * 
     * @return the JSON String
     */
    public String getJson()
    {
        // Built on first call if missing. On failure the error is logged and jsonResult, possibly
        // null, is serialized.
        if( jsonResult == null && getModel() != null )
        {
            try
            {
                onComparisonDone();
            }
            catch( Exception ex )
            {
                PDFCCore.LOGGER_CORE.error( ex );
            }
        }
        return new Json().toJson( jsonResult );
    }


    @Override
    public BasePresenter spawn( boolean instanceFullCopy )
    {
        // Returns this same instance, so every spawn shares one jsonResult.
        return this;
    }

    /**
     * If one side is null the other is returned, so two nulls give null. NOTDEFINED on either side
     * wins, and two different types give MIXED. For example, TEXT with IMAGE gives MIXED and TEXT
     * with null gives TEXT.
     */
    private MediaTyp modificationMediaType( Modification m )
    {
        MediaTyp firstType = listMediaType( m.getAffectedElements( true ) );
        MediaTyp secondType = listMediaType( m.getAffectedElements( false ) );
        if( firstType == null )
        {
            return secondType;
        }
        if( secondType == null )
        {
            return firstType;
        }
        if( firstType == MediaTyp.NOTDEFINED || secondType == MediaTyp.NOTDEFINED )
        {
            return MediaTyp.NOTDEFINED;
        }
        if( firstType != secondType )
        {
            return MediaTyp.MIXED;
        }
        return firstType;
    }

    /**
     * Returns null for a null or empty list and NOTDEFINED at the first undefined element. It
     * returns MIXED at the first mismatch without scanning further, so [Text, Image, undefined]
     * gives MIXED.
     */
    private MediaTyp listMediaType( List<PagedElement> list )
    {
        if( list == null || list.isEmpty() )
        {
            return null;
        }
        MediaTyp mediaTyp = null;
        for( PagedElement pagedElement : list )
        {
            MediaTyp sp = toMediaType( pagedElement.getType() );
            if( sp == MediaTyp.NOTDEFINED )
            {
                return sp;
            }
            if( mediaTyp == null )
            {
                mediaTyp = sp;
            }
            else if( mediaTyp != sp )
            {
                return MediaTyp.MIXED;
            }
        }
        return mediaTyp;
    }

    /**
     * Element types not listed map to NOTDEFINED; a null type throws NullPointerException at the
     * switch.
     */
    private MediaTyp toMediaType( ElementType type )
    {
        switch( type )
        {
            case Text:
                return MediaTyp.TEXT;
            case TextWord:
                return MediaTyp.TEXT;
            case Shape:
                return MediaTyp.SHAPE;
            case Image:
                return MediaTyp.IMAGE;
            case Curve:
                return MediaTyp.SHAPE;
            case Line:
                return MediaTyp.SHAPE;
            case LineHorizontal:
                return MediaTyp.SHAPE;
            case LineVertical:
                return MediaTyp.SHAPE;
            case Page:
                return MediaTyp.PAGE;
            default:
                return MediaTyp.NOTDEFINED;
        }
    }


    /**
     * Serialized from its fields; the class has no getters.
     */
    @JsonData
    @InternalApi
    public static class JsonResult
    {

        private final String document;

        private final String compareDocument;

        private final List<JsonDifference> differences;


        public JsonResult( String document, String compareDocument, List<JsonDifference> differences )
        {
            super();
            this.document = document;
            this.compareDocument = compareDocument;
            this.differences = differences;
        }
    }

    @JsonData
    @InternalApi
    public static class JsonResultWithComparisonID extends JsonResult
    {
        private final String comparisonID;


        public JsonResultWithComparisonID( String document, String compareDocument,
                                           List<JsonDifference> differences, GUID comparisonID )
        {
            super( document, compareDocument, differences );
            // Stored as a string, so a null GUID fails here.
            this.comparisonID = comparisonID.toString();
        }
    }

    @JsonData
    @InternalApi
    public static class JsonDifference
    {
        private final int pageNumber;

        private final Modification.ModificationType modificationType;

        private final MediaTyp mediaType;

        private final String message;


        public JsonDifference( int pageNumber, Modification.ModificationType modificationType, MediaTyp mediaType, String message )
        {
            super();
            this.pageNumber = pageNumber;
            this.modificationType = modificationType;
            this.mediaType = mediaType;
            this.message = message;
        }
    }
}
