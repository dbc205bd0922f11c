/*
 * Finds text differences between two PDF pages by matching their words in reading order. Each
 * page's visible word elements are gathered and fed, before page first, into a continuous diff
 * generator that pairs words whose text is equal. When text-style comparison is configured, a post
 * comparator restricted to text also inspects the matched words. The resulting groups are then
 * merged where adjacent, using the configured tolerances.
 */
package com.inet.pdfc.generator.strict.compare.text;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.continuous.ContinuousDiffGenerator;
import com.inet.pdfc.generator.continuous.ElementComparators.ToleranceElementComparator;
import com.inet.pdfc.generator.continuous.ElementEquivalence;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.postcompare.DiffGroupMerger;
import com.inet.pdfc.generator.postcompare.PostComparator;
import com.inet.pdfc.generator.strict.compare.ModuleComparator;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects differences in the text of the two compared PDF pages and produces diffs as {@link DiffGroupImpl DiffGroups}.
 *
 */
public class TextComparator implements ModuleComparator
{
    /**
     * Compares only the text strings, so position and font do not affect matching; the casts hold
     * because collectWords supplies only PdfWord instances.
     */
    private static final ElementEquivalence wordEquality = new ElementEquivalence()
    {
        @Override
        public boolean isEqual( DrawableElement before, DrawableElement after )
        {
            return ( (PdfWord)before ).getText().equals( ( (PdfWord)after ).getText() );
        }
    };

    private IConfiguration configuration;

    /**
     * Creates a new text comparator.
     * 
     * @param configuration to configure font comparison
     */
    public TextComparator( IConfiguration configuration )
    {
        this.configuration = configuration;
    }

    /** {@inheritDoc} */
    @Override
    public List<DiffGroupImpl> compare( PDFPage before, PDFPage after, int indexOfFirstWord, int indexOfSecondWord )
    {
        PostComparator postComparator = null;
        // When the style setting is off, a null post comparator is passed.
        if( configuration.getBool( PDFCProperty.COMPARE_TEXT_STYLES ) )
        {
            postComparator = new PostComparator( configuration, Arrays.asList( CompareType.TEXT ) );
        }
        // Perform continuous matching:
        PageComparer comparer = new ContinuousDiffGenerator<PdfWord>( wordEquality, postComparator );
        // The boolean marks which side the words belong to: true for the before page, false for
        // the after page.
        comparer.addPage( collectWords( before ), true );
        comparer.addPage( collectWords( after ), false );
        List<DiffGroupImpl> groups = comparer.collectResults( true );
        // The generator may return null, so merging runs only on a real list, which it changes in
        // place.
        if( groups != null )
        {
            new DiffGroupMerger( new ToleranceElementComparator( configuration ) ).mergeAdjacentGroups( groups );
        }
        return groups;
    }

    private List<PdfWord> collectWords( PDFPage page )
    {
        List<PdfWord> words = new ArrayList<PdfWord>();
        for( DrawableElement el : page.getAttachedList().getListOfVisibleElements() )
        {
            // Skipping every non-word element keeps the PdfWord casts below and in wordEquality
            // valid.
            if( el.getType() != ElementType.TextWord )
            {
                continue;
            }
            words.add( (PdfWord)el );
        }
        return words;
    }
}
