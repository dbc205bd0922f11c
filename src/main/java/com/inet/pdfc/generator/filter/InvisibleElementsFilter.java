package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PDFShape;
import inet.elements.PDFText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters invisible elements, an element is invisible if it does not change the page layout.
 */
public class InvisibleElementsFilter extends AbstractPageFilter {

    private InvisibleElementsHighlights highlights = new InvisibleElementsHighlights();

    /**
     * Inactive by default. While inactive, filter removes no elements.
     */
    private boolean active = false;
    private boolean hideRotated;

    private Pair<Rectangle> clipArea = new Pair<>();
    /**
     * Holds one page rectangle per page index and side. All access locks on the map itself.
     */
    private Map<Integer, Pair<Rectangle>> pageRectangles = new HashMap<>();

    /**
     * Create a new instance. Load configuration relevant properties.
     *
     * @param configuration the configuration to load the properties from
     */
    public InvisibleElementsFilter(IConfiguration configuration) {
        hideRotated = configuration.getBool(PDFCProperty.INVISIBLEELEMENTS_HIDE_ROTATION);
    }

    /**
     * Set the filter active or deactivate. Only active filter remove invisible elements from pages.
     *
     * @param active true if the filter shall be active, false otherwise.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public List<DrawableElement> filter(int pageIndex, List<DrawableElement> elements, boolean odd, List<DiffGroupImpl> ignoredDiffs) {
        if (active) {
            Rectangle pageRectangle;
            synchronized (pageRectangles) {
                // addPageElements must have run for this page index first, or get returns null.
                pageRectangle = pageRectangles.get(pageIndex).get(odd);
            }
            clipArea.set(odd, null);
            List<DrawableElement> resultList = new ArrayList<>(elements.size());
            for (DrawableElement element : elements) {
                if (shouldHide(element, pageRectangle, odd)) {
                    highlights.addHighlight(element, pageIndex, odd);
                } else {
                    resultList.add(element);
                }
            }
            return resultList;
        } else {
            // While inactive, every element is kept, but the clip of each text element is cleared
            // in place.
            for (DrawableElement element : elements) {
                if (element.getType() == ElementType.Text) {
                    ((PDFText)element).setClip(null);
                }
            }
            return elements;
        }
    }

    @Override
    public void addPageElements(int pageIndex, Dimension pageSize, List<DrawableElement> elements2, boolean odd) {
        Pair<Rectangle> rectanglePair;
        synchronized (pageRectangles) {
            rectanglePair = pageRectangles.get(pageIndex);
            if (rectanglePair == null) {
                rectanglePair = new Pair<>();
                pageRectangles.put(pageIndex, rectanglePair);
            }
        }
        rectanglePair.set(odd, new Rectangle(pageSize));
    }

    private boolean shouldHide(DrawableElement element, Rectangle pageRectangle, boolean odd) {
        Rectangle bounds = RectangleUtils.getElementBounds(element);
        // clipArea holds the bounds of the last clip shape seen on this page and side, and it
        // carries over to the later elements of the page. Elements outside it are hidden, except
        // for clip shapes themselves.
        Rectangle clip = clipArea.get(odd);
        if (clip != null && !bounds.intersects(clip) &&
                !(element.getType() == ElementType.Shape && ((PDFShape)element).getIsClip())) {
            return true;
        }
        if (!RectangleUtils.isDisjoint(pageRectangle, bounds)) {
            return true;
        }
        switch (element.getType()) {
            case Text:
            case Annotation:
            case TextWord:
                // Rotated text is hidden only when the rotation option is configured.
                if (hideRotated) {
                    if ((element instanceof PDFText) && ((PDFText)element).getRotation() != 0) {
                        return true;
                    }
                    if ((element instanceof PdfWord) && ((PdfWord)element).getRotation() != 0) {
                        return true;
                    }
                }
                return false;
            case Image:
                if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
                    return true;
                }
                return false; // we cannot detect invisible images, except size is 0
            case ControlCheckBox:
            case ControlText:
            case ControlSignature:
                return false; // form controls are always kept
            case Shape:
                // A clip shape is always kept, and it becomes the clip area for the elements
                // checked after it.
                if (((PDFShape)element).getIsClip()) {
                    clipArea.set(odd, bounds);
                    return false;
                }
                break;
            default:
                break;
        }
        // Shapes and unlisted types are hidden when neither their fill nor their stroke would draw
        // anything.
        Paint fillPaint = element.getFillPaint();
        Paint strokePaint = element.getStrokePaint();
        if (!isOpaquePaint(fillPaint) && !isOpaquePaint(strokePaint)) {
            return true; // if we cannot draw it, it is invisible
        }
        return false;
    }

    private boolean isOpaquePaint(Paint paint) {
        if (paint instanceof Color) {
            Color color = (Color)paint;
            // An alpha below 5 of 255 counts as not drawn, and so does pure white. Paints that are
            // not a Color count as opaque.
            if (color.getAlpha() < 5) {
                return false;
            }
            if (Color.WHITE.equals(color)) {
                return false;
            }
        }
        if (paint == null) {
            return false;
        }
        return true;
    }

    /**
     * @return An instance to visualize the found invisible elements.
     */
    public InvisibleElementsHighlights getHighlights() {
        return highlights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightData() {
        return getHighlights();
    }

    private static class InvisibleElementsHighlights implements HighlightData {

        private Map<Integer, List<Highlight>> oddHighlights = new HashMap<>();
        private Map<Integer, List<Highlight>> evenHighlights= new HashMap<>();

        private final static Color HIGHLIGHT_COLOR = new Color(0, 0, 192, 128);

        /**
         * Add a new highlight for the current element.
         *
         * @param element the element to create the highlight for.
         *
         * @param pageIndex the index of the page to handle
         *
         * @param oddPage true if the page is an odd page
         */
        public void addHighlight(DrawableElement element, int pageIndex, boolean oddPage) {
            Rectangle bounds = RectangleUtils.getDrawBounds(element);
            // The highlight is one unit larger on every side. For example, bounds (10, 20, 30x5)
            // give (9, 19, 32x7).
            Highlight highlight = new Highlight(bounds.x-1, bounds.y-1, bounds.width+2, bounds.height+2, element.getType().name(), Highlight.Appearance.FILLED_RECTANGLE, HIGHLIGHT_COLOR);
            Map<Integer, List<Highlight>> map = oddPage ? oddHighlights : evenHighlights;
            List<Highlight> pageHighlights = map.get(pageIndex);
            if (pageHighlights == null) {
                pageHighlights = new ArrayList<>();
                map.put(pageIndex, pageHighlights);
            }
            pageHighlights.add(highlight);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<Highlight> getPageHighlights(int pageIndex, boolean oddPage) {
            // Returns null for pages without hidden elements.
            return (oddPage ? oddHighlights : evenHighlights).get(pageIndex);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FilterType getTypeKey() {
            return FilterType.INVISIBLEELEMENTS;
        }

    }

}
