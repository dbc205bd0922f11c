/*
 * Fits URL checking into the comparison in three roles. During profile recommendation, analyze
 * looks for a URI link whose protocol starts with http and, once it finds one, marks that document
 * as recommending this filter. During page processing, sortOrFilterPage parses each URI link
 * target, records http URLs with the URLChecker, which starts their HEAD requests in the
 * background, and records parse failures as errors, leaving the page elements unchanged. As a
 * result filter, filterResult asks the checker to append validation-error groups for the pages the
 * result list already covers, or for everything when the result is final.
 */
package com.inet.pdfc.filter.urllookup;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;

import java.awt.Dimension;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter implementation which checks links on both files for their validity.
 * A check on a link/url is performed by making a HTTP HEAD request.
 * 
 */
public class UrlLookupFilter implements ISortFilter, IResultFilter
{

    /**
     * One checker per filter instance, shared by both documents and by the result-filter role, so
     * URLs recorded during page processing show up in filterResult.
     */
    private URLChecker urlChecker = new URLChecker();

    /**
     * Set once the first document's recommendation is decided, either by finding a link or by
     * finishProfileRecommendation.
     */
    private boolean firstFinished;

    private boolean secondFinished;

    /**
     * True once the first document has been found to contain an http link.
     */
    private boolean firstRecommended;

    private boolean secondRecommended;
    
    @Override
    public @Nonnull String getExtensionName()
    {
        return UrlLookupPlugin.EXTENSION_NAME;
    }


    @Override
    public IResultFilter setResultFilterProfile( IProfile profile )
    {
        // setProfile ignores the profile, so this only returns the filter itself.
        setProfile( profile );
        return this;
    }


    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> list, boolean isFinal )
    {
        // Groups are appended to the given list in place, and the same list is returned.
        urlChecker.addDifferenceGroups( list, isFinal );
        return list;
    }


    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        return this;
    }

    @Override
    public void setTotalPages( int totalPages, boolean firstFile )
    {
        // not needed
    }

    @Override
    public void analyze( int currentPage, Dimension pageSize, List<DrawableElement> elements, boolean firstFile )
    {
        // Stops scanning a document once its outcome is known; one matching link is enough.
        if( isProfileRecommendationFinished( firstFile ) )
        {
            // recommendation already determined for this file
            return;
        }

        Stream<AnnotationElement> filterPageElements = elements.stream() //
                .filter( elem -> elem.getType() == ElementType.Annotation ) //
                .map( elem -> (AnnotationElement)elem );

        // anyMatch stops at the first http link on the page.
        if( filterPageElements.anyMatch( this::isHttpLink ) )
        {
            markRecommended( firstFile );
        }

    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int currentPage, List<DrawableElement> elements, boolean firstFile,
            @Nullable List<CompareDiffGroup> allResults )
    {
        // Only Link annotations with both a target and an action type are considered.
        Stream<AnnotationElement> filterPageElements = elements.stream() //
                .filter( elem -> elem.getType() == ElementType.Annotation ) //
                .map( elem -> (AnnotationElement)elem ) //
                .filter( elem -> elem.getSubtype().equals( "Link" ) && elem.getActionTarget() != null && elem.getActionType() != null );

        for( AnnotationElement filterElement : filterPageElements.collect( Collectors.toList() ) )
        {
            AnnotationElement.ACTION_TYPE actionType = filterElement.getActionType();
            // Other action types are skipped without any record.
            if( actionType == AnnotationElement.ACTION_TYPE.URI )
            {
                String actionTarget = filterElement.getActionTarget();
                try
                {
                    // Normalizing removes dot segments before the URL is built, so links written
                    // differently can share one cache entry in the checker.
                    URI uri = new URI( actionTarget ).normalize();
                    URL url = uri.toURL();
                    // Targets whose protocol does not start with http, such as mailto, are neither
                    // checked nor reported.
                    if( !url.getProtocol().startsWith( "http" ) ) // don't follow mailto and other URL targets
                    {
                        continue;
                    }
                    this.urlChecker.recordUrl( firstFile, filterElement, url );
                }
                catch( Exception ex )
                {
                    // TODO? unwrap IllegalArgumentException (Malformed url?)
                    if( ex instanceof IllegalArgumentException && actionTarget != null && !actionTarget.contains( "://" ) )
                    {
                        // Missing protocol? Give it a try with http
                        try
                        {
                            URI uri = new URI( "http://" + filterElement.getActionTarget() ).normalize();
                            URL url = uri.toURL();
                            this.urlChecker.recordUrl( firstFile, filterElement, url );
                            continue;
                        }
                        catch( Exception ex2 )
                        {
                            // ignore, the original error is reported below
                        }
                    }
                    // Reached when the first parse failed for another reason or the http retry
                    // also failed; the original exception is recorded, so it is reported without
                    // any request.
                    this.urlChecker.recordError( firstFile, filterElement, ex, filterElement.getActionTarget() );
                }
            }
        }
        // The element list is returned unchanged; this filter never removes or reorders elements.
        return elements;
    }


    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }


    @Override
    public int getLookAheadWindowSize()
    {
        // no cross-page relation used
        return 0;
    }

    @Override
    public boolean isRunInProfileRecommendationPrefetch()
    {
        // Lets analyze run during the recommendation prefetch.
        return true;
    }

    @Override
    public boolean isProfileRecommendationFinished( boolean firstFile )
    {
        return firstFile ? firstFinished : secondFinished;
    }

    @Override
    public void finishProfileRecommendation( boolean firstFile )
    {
        if( firstFile )
        {
            firstFinished = true;
        }
        else
        {
            secondFinished = true;
        }
    }


    @Override
    public @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean first )
    {
        if( !isProfileRecommendationFinished( first ) )
        {
            // recommendation not yet determined
            return null;
        }
        // A document with an http link recommends this filter through the FILTERS property;
        // otherwise an empty map is returned.
        return (first ? firstRecommended : secondRecommended) ? Collections.singletonMap( PDFCProperty.FILTERS, UrlLookupPlugin.EXTENSION_NAME )
                : Collections.emptyMap();
    }

    @Override
    public void setCurrentSyncOffset( int currentSyncOffset )
    {
        // not needed
    }

    /**
     * Reinitiates the filter.
     * 
     * @param profile The profile.
     */
    @Override
    public void reInit( IProfile profile )
    {
    	// Only the recommendation state is reset; the URLChecker and its recorded results are
    	// kept.
    	this.firstFinished = false;
        this.secondFinished = false;
        this.firstRecommended = false;
        this.secondRecommended = false;
    }

    /**
     * Finding a link also finishes the recommendation for that document, so analyze skips its
     * later pages.
     */
    private void markRecommended( boolean firstFile )
    {
        if( firstFile )
        {
            firstRecommended = true;
            firstFinished = true;
        }
        else
        {
            secondRecommended = true;
            secondFinished = true;
        }
    }

    private boolean isHttpLink( AnnotationElement filterElement )
    {
        if( !filterElement.getSubtype().equals( "Link" ) //
                || filterElement.getActionType() != AnnotationElement.ACTION_TYPE.URI //
                || filterElement.getActionTarget() == null )
        {
            return false;
        }
        try
        {
            URL url = new URI( filterElement.getActionTarget() ).normalize().toURL();
            return url.getProtocol().startsWith( "http" );
        }
        catch( Exception ex )
        {
            // ignore parse exceptions etc.. just don't accept the link
            return false;
        }
    }

}
