/*
 * Builds the page comparer for continuous comparison and defines when two drawable elements count
 * as the same element. createComparer wraps the configuration once in a DelegatingConfiguration,
 * so the PostComparator, the ToleranceElementComparator and the ContinuousComparer all read the
 * same overridden values. ToleranceElementComparator filters cheaply first, by compare hash and by
 * element type. It then decides by exact text for text elements and by a cached image comparison
 * for images. Every other type must share its concrete class and have a width and height within
 * the line-size tolerance.
 */
package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.ContinuousComparer;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.ProgressTracker;
import com.inet.pdfc.generator.model.forms.ImageElement;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.postcompare.ImageElementComparator;
import com.inet.pdfc.generator.postcompare.PostComparator;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PDFText;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ContinuousPdfComparator extends PdfComparator
{

    public ContinuousPdfComparator( IConfiguration configuration )
    {
        super( configuration );
    }

    @Override
    protected PageComparer<PDFPage> createComparer( DataGeneratorListener listener, ProgressTracker progressTracker,
                                                    RenderCache rendercache )
    {
        // Every component built below gets this wrapper rather than the raw configuration, so all
        // of them see the fixed image-distance value from getInt.
        DelegatingConfiguration config = new DelegatingConfiguration( getConfig() );
        PostComparator postComparator =
                new PostComparator( config );
        // The tolerance comparator and the post comparator share the wrapped configuration;
        // CONTINUOUS_DETECT_PAGES is read as an int and passed on unchanged.
        ContinuousDiffGenerator2<PDFPage> diffGenerator =
                new ContinuousDiffGenerator2<PDFPage>( new ToleranceElementComparator( config ), postComparator,
                                                       config.getInt( PDFCProperty.CONTINUOUS_DETECT_PAGES ),
                                                       progressTracker );
        return new ContinuousComparer( config, diffGenerator, listener, rendercache );
    }

    /**
     * A specific comparator defining equality with tolerances.
     */
    public static class ToleranceElementComparator implements ElementEquivalence
    {

        /**
         * Floor for the size tolerance, so a configured zero or negative value still gives a
         * positive tolerance.
         */
        private final static double MIN_TOLERANCE = 0.0000001;

        private ImageElementComparator imageComparator;
        private double tolerance;
        /**
         * Caches image results in two levels, keyed first by the left image and then by the right
         * one. Both levels are WeakHashMaps, so entries can disappear once their image keys are no
         * longer strongly referenced elsewhere.
         */
        private Map<ImageElement, Map<ImageElement, Boolean>> imageCache =
                new WeakHashMap<ImageElement, Map<ImageElement, Boolean>>();

        /**
         * Create a comparator checking for equality of elements using a tolerance.
         * 
         * @param config
         */
        public ToleranceElementComparator( IConfiguration config )
        {
            imageComparator = new ImageElementComparator( config );
            tolerance = 3.f;
            // Takes the configured line-size tolerance but never less than MIN_TOLERANCE. For
            // example, a configured 0 becomes 0.0000001, while 2.5 stays 2.5.
            tolerance = Math.max( MIN_TOLERANCE, config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEqual( DrawableElement o1, DrawableElement o2 )
        {

            // Match via hash first
            if( o1.getCompareHash() != o2.getCompareHash() )
            {
                // Differing compare hashes reject the pair before any type, text, image or bounds
                // work is done.
                return false;
            }

            // Match via type
            final ElementType type1 = o1.getType();
            // Elements of different types are never equal. type1 drives the switch below.
            if( o1.getType() != o2.getType() )
            {
                return false;
            }

            // For text it is simple
            switch( type1 )
            {
                // Text and word elements are decided by exact string equality alone; their bounds
                // are never checked.
                case Text:
                    return ( ( PDFText )o1 ).getText().equals( ( ( PDFText )o2 ).getText() );
                case TextWord:
                    return ( ( PdfWord )o1 ).getText().equals( ( ( PdfWord )o2 ).getText() );
                case Image:
                    // The cache lookup depends on argument order: the pair (a, b) and the pair (b,
                    // a) are stored as separate entries.
                    Map<ImageElement, Boolean> map = imageCache.get( o1 );
                    if( map != null )
                    {
                        Boolean b = map.get( o2 );
                        if( b != null )
                        {
                            return b.booleanValue();
                        }
                    }
                    // Images count as equal when findDifference reports no difference, that is,
                    // when it returns null. The result is then stored in the cache for later calls
                    // with the same pair.
                    boolean b =
                            imageComparator
                                    .findDifference( ( ImageElement )o1, ( ImageElement )o2, true ) == null;
                    if( map == null )
                    {
                        map = new WeakHashMap<ImageElement, Boolean>();
                        imageCache.put( ( ImageElement )o1, map );
                    }
                    map.put( ( ImageElement )o2, b );
                    return b;
                // Form controls fall through to the bounds check, but only after their concrete
                // classes match. Types not listed in the switch skip it entirely.
                case ControlCheckBox:
                case ControlSignature:
                case ControlText:
                    if( o1.getClass() != o2.getClass() )
                    {
                        return false;
                    }
                    break;
            }

            // Match via class and size
            final Rectangle2D bounds1 = o1.getBounds();
            final Rectangle2D bounds2 = o2.getBounds();
            // All remaining types must share the same concrete class before their sizes are
            // compared.
            if( o1.getClass() != o2.getClass() )
            {
                return false;
            }

            // Match size
            if( Math.abs( bounds1.getWidth() - bounds2.getWidth() ) > tolerance )
            {
                // Reached when the widths differ by more than the tolerance. With a tolerance of
                // 3, widths 10 and 12.5 pass (a difference of 2.5), while widths 10 and 14 fail (a
                // difference of 4).
                return false;
            }
            if( Math.abs( bounds1.getHeight() - bounds2.getHeight() ) > tolerance )
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Forwards each configuration call to the wrapped instance, with one exception: the int lookup
     * of TOLERANCE_IMAGE_DISTANCE by its enum key.
     */
    private static class DelegatingConfiguration implements IConfiguration
    {

        private IConfiguration delegate;

        public DelegatingConfiguration( IConfiguration delegate )
        {
            this.delegate = delegate;
        }

        @Override
        public List<ModuleType> getModuleTypes()
        {
            return delegate.getModuleTypes();
        }

        @Override
        public List<NormalizerType> getNormalizerTypes()
        {
            return delegate.getNormalizerTypes();
        }

        @Override
        public Object getObject( PDFCProperty key )
        {
            return delegate.getObject( key );
        }

        @Override
        public String getString( PDFCProperty key )
        {
            return delegate.getString( key );
        }

        @Override
        public int getInt( PDFCProperty key )
        {
            // fixed large tolerance for the image distance
            if( key == PDFCProperty.TOLERANCE_IMAGE_DISTANCE )
            {
                // Components reading this key through the enum always get 1_000_000, whatever the
                // wrapped configuration holds. A lookup by string key goes through getInt(String)
                // and still reaches the delegate.
                return 1_000_000;
            }
            return delegate.getInt( key );
        }

        @Override
        public double getDouble( PDFCProperty key )
        {
            return delegate.getDouble( key );
        }

        @Override
        public boolean getBool( PDFCProperty key )
        {
            return delegate.getBool( key );
        }

        @Override
        public void putObject( PDFCProperty key, Object object )
        {
            delegate.putObject( key, object );
        }

        @Override
        public Object getObject( String key )
        {
            return delegate.getObject( key );
        }

        @Override
        public String getString( String key )
        {
            return delegate.getString( key );
        }

        @Override
        public int getInt( String key )
        {
            return delegate.getInt( key );
        }

        @Override
        public double getDouble( String key )
        {
            return delegate.getDouble( key );
        }

        @Override
        public boolean getBool( String key )
        {
            return delegate.getBool( key );
        }

        @Override
        public void putObject( String key, Object object )
        {
            delegate.putObject( key, object );
        }
    }
}
