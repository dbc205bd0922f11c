/*
 * Builds elements inside one section context. Most add methods check the bounds, construct the
 * element, set its bounds, register it, and grow the section so the element fits. Subreports get a
 * new engine linked to both the group element and the parent's subreport list, with an id one
 * above the highest existing one. A report loaded from a file also has its page header and footer
 * moved into its report header and footer, and elements of type 39 removed. Paste parses element
 * bytes and rolls back added elements and subreports on any failure. Move and append transfer
 * elements between sections of the same engine.
 */
package com.inet.report;

import com.inet.report.chart.style.ChartStyle;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ReportParser;
import com.inet.report.export.ReportTag;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Elements builder implementation for normal sections and areas
 */
class SectionElementBuilder extends DefaultElementFactory implements ElementBuilder, Serializable {

    private static final long serialVersionUID = 6263606220043906159L;

    /**
     * @param engine the report engine
     * @param context the element context
     */
    SectionElementBuilder( ReportEngine2 engine, ReportContainer context ) {
        // The context serves as both of the two context arguments of the superclass.
        super( engine, context, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterCreate( final ReportElement2 rElement, int height ) {
        // Height only ever grows. Example: a section 200 high with an element ending at 150 + 80
        // grows to 230, while one ending at 180 leaves it at 200.
        if( rElement.height < height ) {
            rElement.height = height;
        }
    }

    /**
     * Returns the highest subreportId among ChartGroup elements in all containers, plus one. With
     * no subreports it returns 1, and with ids 1 and 4 it returns 5.
     */
    private int maxSubReportIndex( ReportEngine2 rc ) {
        int maxIndex = 0;
        ArrayList<ReportContainer> elements = rc.getReportElements();
        for( int set = 0; set < elements.size(); set++ ) {
            ReportContainer element = elements.get( set );
            // Null containers and containers without an element list are skipped.
            if( element != null && element.getElementList() != null ) {
                for( int i = 0; i < element.getElementList().size(); i++ ) {
                    ReportElement rElement = element.getElementList().get( i );
                    if( rElement instanceof ChartGroup ) {
                        ChartGroup subreport = (ChartGroup)rElement;
                        if( subreport.subreportId > maxIndex ) {
                            maxIndex = subreport.subreportId;
                        }
                    }
                }
            }
        }
        return maxIndex + 1;
    }

    /**
     * @param x x-coordinate of the top, left corner of the subreport
     * @param y y-coordinate of the top, left corner of the subreport
     * @param width the width of the subreport
     * @param height the height of the subreport
     * @param myReport report engine
     * @return the created instance.
     */
    private ChartGroup createSubReport( int x, int y, int width, int height, ReportEngine2 myReport ) {
        ReportEngine2 mainReport = getReport();
        // Subreports can only be placed in the main report, so nesting is rejected before anything
        // is created.
        if( mainReport.getParentReport2() != null ) {
            throw new IllegalStateException( "can not add subreport to a subreport - subreports may only be added to the main report." );
        }
        ChartGroup group = new ChartGroup( mainReport, (ReportContainer)getContext(), true );
        setBounds( group, x, y, width, height );
        registerElement( group );
        // Grows the context so it reaches the group's bottom edge at y + height.
        afterCreate( getContext(), y + height );
        group.links = new SubreportLink[0];
        // The id is taken from the report's state at this point, after the group has been
        // registered.
        group.subreportId = maxSubReportIndex( myReport );
        return group;
    }

    /**
     * Moves the sections of the page header and page footer of the given report into its report header and report footer.
     *
     * @param mergereport the report whose page header and page footer are merged.
     */
    private void mergeSubReportSections( ReportEngine2 mergereport ) throws ReportException2 {
        // drop the first group
        AreaPairRenderer[] mergeGroups = new AreaPairRenderer[mergereport.getGroups().length - 1];
        // The new array is one shorter, so the report must have at least one group. Every group
        // except the first is kept.
        System.arraycopy( mergereport.getGroups(), 1, mergeGroups, 0, mergeGroups.length );
        mergereport.setGroups( mergeGroups );

        // For each page header section, a new report header section is added and given the height
        // first, then the content. Elements in the kept groups that point to the old section are
        // re-pointed to the new one.
        Area2 header = mergereport.pageHeaderArea;
        if( header != null ) {
            // Sections of page header areas will be moved into report header areas.
            for( int i = 0; i < header.sections.length; i++ ) {
                ReportContainer targetSection = mergereport.reportHeaderArea.addSection();
                ReportContainer sourceSection = header.sections[i];
                targetSection.setHeight( sourceSection.getHeight() );
                targetSection.copyFrom( sourceSection );
                replaceSectionRefs( mergeGroups, sourceSection, targetSection );
            }
            // Cleared after the move, so the sections now exist only in the report header.
            mergereport.pageHeaderArea = null;
        }

        Area2 footer = mergereport.pageFooterArea;
        if( footer != null ) {
            for( int i = 0; i < footer.sections.length; i++ ) {
                ReportContainer targetSection = mergereport.reportFooterArea.addSection();
                ReportContainer sourceSection = footer.sections[i];
                // Same steps as for the header: height, content, then re-pointing the references.
                targetSection.setHeight( footer.sections[i].getHeight() );
                targetSection.copyFrom( footer.sections[i] );

                replaceSectionRefs( mergeGroups, sourceSection, targetSection );
            }
            mergereport.pageFooterArea = null;
        }
    }

    private void replaceSectionRefs( AreaPairRenderer[] mergeGroups, ReportContainer sourceSection, ReportContainer targetSection ) {
        // Both the header and the footer area of each kept group can reference a moved section.
        for( AreaPairRenderer areaPairRenderer : mergeGroups ) {
            replaceElementSections( areaPairRenderer.header, sourceSection, targetSection );
            replaceElementSections( areaPairRenderer.footer, sourceSection, targetSection );
        }
    }

    private void replaceElementSections( Area2 headerArea, ReportContainer sourceSection, ReportContainer targetSection ) {
        // A group may have no header or footer area.
        if( headerArea == null ) {
            return;
        }
        for( int j = 0; j < headerArea.getSectionCount(); j++ ) {
            ReportContainer headerSection = headerArea.getSection( j );
            ReportElement[] allElements = headerSection.getElements();
            for( ReportElement element : allElements ) {
                if( element instanceof AbstractSection ) {
                    AbstractSection abs = (AbstractSection)element;
                    // Matches by identity, so only references to this exact source section are
                    // changed.
                    if( abs.getParentRef() == sourceSection ) {
                        abs.setParentRef( targetSection );
                    }
                }
            }
        }
    }

    /**
     * Clears the subreport list and removes all elements of element type 39.
     *
     * @param report the engine to be reset
     */
    private void stripAnchorElements( ReportEngine2 report ) {
        // the report starts with an empty subreport list
        report.subReports = new ArrayList<>();
        ChartGroup popup = null;
        ChartGroup topParent = null;
        ArrayList<ReportContainer> reportAreas = report.getReportElements();
        // After a removal, j-- keeps the index on the element that moved into the freed slot.
        // Without it, the second of two adjacent type-39 elements would be skipped.
        for( int k = 0; k < reportAreas.size(); k++ ) {
            ReportContainer currentAreaElement = reportAreas.get( k );
            for( int j = 0; j < currentAreaElement.getElementList().size(); j++ ) {
                if( currentAreaElement.getElementList().get( j ).type == 39 ) {
                    currentAreaElement.removeElement( currentAreaElement.getElementList().get( j ) );
                    j--;
                }
            }
        }
    }

    private ReportEngine2 createSubReportEngine( ReportEngine2 parentReport, ChartGroup group ) {
        // The new engine is linked in both directions: the group holds it, the parent lists it,
        // and it takes the group's id.
        ReportEngine2 subreport = parentReport.newInstance();
        group.subreport = subreport;
        if( parentReport.subReports == null ) {
            parentReport.subReports = new ArrayList<>();
        }
        subreport.id = group.subreportId;
        parentReport.subReports.add( subreport );
        return subreport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveElement( ReportElement element, ElementFactory destinationSection ) throws ReportException2 {
        // Null arguments are rejected before anything changes.
        if( element == null ) {
            throw new IllegalArgumentException( "Argument element is null." );
        }
        if( destinationSection == null ) {
            throw new IllegalArgumentException( "Argument destination section is null." );
        }

        // An element that is not in this section is ignored without an error.
        if( getElementVector().contains( element ) ) {
            // detach the element from the source section
            getElementList().removePoint( element );

            // register the element with the destination section
            if( destinationSection instanceof DefaultElementFactory ) {
                // Registration in the destination needs a DefaultElementFactory with the same
                // engine as the element's owner.
                DefaultElementFactory defDest = ( (DefaultElementFactory)destinationSection );
                if( element.owner != defDest.getReport() ) {
                    throw new IllegalArgumentException( "Engine of source and destination are different." );
                }
                defDest.registerElement( element );
                // Grows the destination section to the element's bottom edge.
                defDest.afterCreate( defDest.getContext(), element.y + element.height );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportElement paste( Object data ) throws ReportException2 {
        ReportContainer context = (ReportContainer)getContext();
        // Both counts are recorded before parsing so that the catch block can cut back to them.
        int countBeforePaste = getElementVector().size();
        int countOfSubReportBeforePaste = getReport().subReports == null ? 0 : getReport().subReports.size();
        try {
            ReportParser parser = new ReportParser();
            // data must be the byte array produced by copy. Any other type fails the cast and is
            // wrapped by the catch block.
            byte[] bytes = (byte[])data;
            parser.parseReport( context, ReportTag.Element, bytes );
            if( countBeforePaste == getElementVector().size() ) {
                throw new ReportException2( "The copy does not include an Element.", 0 );
            }
            // The parser appends the new element, so the last list entry is the pasted element.
            ReportElement result = getElementList().get( getElementList().size() - 1 );
            if( result instanceof ChartGroup ) {
                // A pasted subreport element is only valid if parsing also added a subreport
                // engine.
                if( getReport().subReports == null || countOfSubReportBeforePaste == getReport().subReports.size() ) {
                    throw new ReportException2( "The copy does not include a Subreport.", 0 );
                }
            } else if( result instanceof ChartOptions || result instanceof JFreeChartElement ) {
                // Context types 25, 26 and 34 reject charts, and below they reject crosstabs too.
                switch( context.type ) {
                    case 25:
                    case 26:
                    case 34:
                        throw ReportExceptions.create( ErrorCode.pasteChartNotAllowed );
                }
            } else if( result instanceof CrossTab ) {
                switch( context.type ) {
                    case 25:
                    case 26:
                    case 34:
                        throw ReportExceptions.create( ErrorCode.pasteCrosstabNotAllowed );
                }
            }
            result.exit();
            result.enter();
            return result;
        } catch( Throwable t ) {
            // Every failure, including the checks above, truncates the element list to its earlier
            // size and removes subreports from the end until the earlier count is reached, then
            // rethrows wrapped.
            if( countBeforePaste < getElementCount() ) {
                // remove the pasted part
                getElementList().setSize( countBeforePaste );
            }
            if( getReport().subReports != null && countOfSubReportBeforePaste < getReport().subReports.size() ) {
                // remove if an subreport was added
                while( getReport().subReports.size() > countOfSubReportBeforePaste ) {
                    getReport().subReports.remove( getReport().subReports.size() - 1 );
                }

            }
            ReportHelper.printStackTrace( t );
            throw ReportExceptions.wrap( t );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxElement addLine( int x, int y, int width, int heightTop, int heightBottom, SectionContainer parent ) {
        // heightTop becomes the element height, the right edge is x + width, and heightBottom is
        // used directly as the bottom y. This method does no bounds check and does not grow the
        // section.
        BoxElement line = new BoxElement( getReport(), (ReportContainer)getContext() );
        setBounds( line, x, y, width, heightTop );
        line.setRightX( x + width );
        line.setBottomY( heightBottom );
        line.setParentRef( (ReportContainer)parent );
        registerElement( line );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JFreeChartElement addPicture( ChartStyle image, int x, int y, int width, int height ) throws IllegalArgumentException {
        checkBounds( x, y, width, height );
        JFreeChartElement element = new JFreeChartElement( image, (ReportContainer)getContext(), getReport().getDocument() );
        setBounds( element, x, y, width, height );
        registerElement( element );
        afterCreate( getContext(), y + height );
        ReportDatabase.notifyFieldChanged( getReport(), null, 3 );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrossTab addCrosstab( int x, int y, SummaryField field ) throws IllegalArgumentException {
        // The size is checked as 0 × 0 because the crosstab sets its own height. That computed
        // height then drives the growth of the section.
        checkBounds( x, y, 0, 0 );
        CrossTab crossTab = new CrossTab( getReport(), (ReportContainer)getContext(), x, y, field );
        registerElement( crossTab );
        afterCreate( getContext(), y + crossTab.height );
        ReportDatabase.notifyFieldChanged( getReport(), null, 3 );
        return crossTab;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PdfSignatureField addGraphic( int x, int y, int width, int height ) throws IllegalArgumentException {
        checkBounds( x, y, width, height );
        PdfSignatureField element = new PdfSignatureField( getReport().getDocument(), (ReportContainer)getContext() );
        setBounds( element, x, y, width, height );
        registerElement( element );
        afterCreate( getContext(), y + height );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartGroup addSubReport( int x, int y, int width, int height ) throws IllegalArgumentException, IllegalStateException {
        checkBounds( x, y, width, height );
        ChartGroup group = createSubReport( x, y, width, height, getReport() );
        ReportEngine2 parent = getReport();
        ReportEngine2 subreport = createSubReportEngine( parent, group );
        // The new subreport's page setup is reset from the parent's.
        ReportFactory.resetPageSetup( subreport.getDocument(), parent );
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartGroup addSubReportFromFile( int x, int y, int width, int height, final String reportname ) throws ReportException2, MalformedURLException,
                                                                                                          FileNotFoundException, IllegalStateException {
        // The group is registered before the file is opened. If opening fails, the group is
        // removed again so the section does not keep an empty subreport element.
        ChartGroup group = createSubReport( x, y, width, height, getReport() );
        ReportEngine2 parentReport = getReport();
        ReportEngine2 subreport = parentReport.newInstance(); // Creating the subreport
        subreport.baseUrl = null; // Set baseURL to null
        if( parentReport.subReports == null ) {
            parentReport.subReports = new ArrayList<>();
        }
        try {
            subreport.getDocument().setReportPath( reportname ); // opening the subreport
        } catch( ReportException2 er ) {
            removeElement( group );
            throw er;
        }
        // The subreport is linked to the parent and the group only after it has opened
        // successfully.
        parentReport.subReports.add( subreport );
        group.subreport = subreport;
        subreport.id = group.subreportId;
        // Merging and stripping run on the loaded report after it has been linked.
        mergeSubReportSections( subreport );
        stripAnchorElements( subreport );
        subreport.id = group.subreportId;
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormField addShape( int x, int y, int width, int height ) {
        // No afterCreate call here, so the section height stays the same.
        checkBounds( x, y, width, height );
        FormField element = new FormField( getReport(), (ReportContainer)getContext() );
        setBounds( element, x, y, width, height );
        registerElement( element );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceElement addChart( ReportField field, int x, int y, int width, int height ) {
        // The field is attached before the bounds are set, and the section does not grow.
        checkBounds( x, y, width, height );
        ReferenceElement element = new ReferenceElement( getReport(), (ReportContainer)getContext() );
        element.setSection( field );
        setBounds( element, x, y, width, height );
        registerElement( element );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineElement addGroup( int x, int y1, int y2, SectionContainer parent ) {
        // With zero width and height, and the right x equal to x, the element spans vertically
        // from y1 to y2.
        LineElement group = new LineElement( getReport(), (ReportContainer)getContext() );
        setBounds( group, x, y1, 0, 0 );
        group.setRightX( x );
        group.setBottomY( y2 );
        group.setParentRef( (ReportContainer)parent );
        group.leftBorder = 0;
        group.topBorder = 0;
        registerElement( group );
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendSection( ElementFactory section ) {
        // first paste the elements
        ReportElement[] elements = section.getElements();
        // Each source element is copied and pasted into this context. If the context is not a
        // ReportContainer or the paste fails, the original element object is used instead.
        for( int i = 0; i < elements.length; i++ ) {
            ReportElement element = elements[i];
            try {
                if( getContext() instanceof ReportContainer ) {
                    element = ( (ReportContainer)getContext() ).paste( element.copy() );
                }
            } catch( ReportException2 e ) {
                // keep the original element
            }

            // References to the source section are redirected to this section.
            if( element instanceof AbstractSection ) {
                AbstractSection s = (AbstractSection)element;
                if( s.getParentRef() == section ) {
                    s.setParentRef( (ReportContainer)getContext() );
                }
            }
            // Elements already parented here, such as successful pastes, are not registered a
            // second time.
            if( element.getParent() != getContext() ) {
                registerElement( element );
            }
        }
        ReportElement2 rContext = getContext();
        // Section-level content is appended after the elements. A source whose context is not a
        // section throws at this point, after its elements have already been added.
        if( section instanceof DefaultElementFactory ) {
            ReportElement2 prContext = ( (DefaultElementFactory)section ).getContext();
            if( prContext instanceof ReportContainer ) {
                ( (ReportContainer)rContext ).appendElements( (ReportContainer)prContext );
            } else {
                throw new IllegalArgumentException( "only section can be used here" );
            }
        }
    }
}
