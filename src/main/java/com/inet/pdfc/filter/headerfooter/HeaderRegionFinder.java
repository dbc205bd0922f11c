package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.ElementUtils;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Searches for regions of multiple text lines with a regular vertical spacing. 
 *
 */
public class HeaderRegionFinder {

    /**
     * Groups following text lines with a consistent vertical spacing into regions.
     * 
     * @param filteredElements The elements of the page.
     * @return List of areas. Each area contains more than four lines.
     */
    public @Nonnull List<Rectangle2D> findHeaderRegions(@Nonnull List<DrawableElement> filteredElements) {
        List<Rectangle2D> result = new ArrayList<Rectangle2D>();
        List<StructureElement> lines = new ArrayList<StructureElement>();
        groupTextLines(filteredElements, lines);
        // At least two lines are needed to form any region.
        if (lines.size() < 2) {
            return result;
        }
        // index of all lines for the area searches
        ElementSearch<StructureElement> tree = new ElementSearch<>(LocationUtils.getJoinedBounds(lines));
        // Zero tolerance keeps area queries to the exact search rectangle.
        tree.setSearchAreaTolerance(0);
        tree.addAll(lines);

        Set<DrawableElement> added = new HashSet<DrawableElement>();
        
        addUntilBreak(lines, added);
        
        DrawableElement lastLine = lines.get(lines.size() - 1);

        // the last line does not start a region
        
        for (DrawableElement line : lines) {
            if (added.contains(line) || line == lastLine) {
                continue;
            }
            Rectangle2D lineBounds = line.getBounds();
            Rectangle2D groupBounds = lineBounds;
            // The search area spans from the group's left edge to the current line's right edge.
            // It runs 4.5 line heights down from the line's top. For example, height 10 gives 45.
            double currentMinX = Math.min(line.getX(), groupBounds.getX());
            double currentMaxX = Math.min(lineBounds.getMaxX(), groupBounds.getMaxX());
            Rectangle2D searchArea = new Rectangle2D.Double(currentMinX, lineBounds.getMinY(), currentMaxX - currentMinX, lineBounds.getHeight() * 4.5);
            List<StructureElement> nextLines = tree.getElementsInAreaAsList(searchArea, true);
            double vSpace = -1;
            List<DrawableElement> lineGroup =  new ArrayList<DrawableElement>();
            lineGroup.add(line);
            while (!nextLines.isEmpty()) {
                DrawableElement nextLine = null;
                for(Iterator<StructureElement> iterator = nextLines.iterator(); iterator.hasNext();) {
                    nextLine = iterator.next();
                    if (lineGroup.contains(nextLine)) {
                        nextLine = null;
                        continue;
                    }
                    if (added.contains(nextLine)) {
                        nextLine = null;
                        continue;
                    }
                    break;
                }
                if (nextLine == null) {
                    break;
                }
                // A line starting above the search area ends the group and is excluded from later
                // groups.
                if (nextLine.getBounds().getMinY() < searchArea.getMinY()) {
                    // a line starting above the search area ends the group and is excluded
                    added.add(nextLine);
                    break;
                }
                // check if elements next to each are consistent in the vertical space between the lines
                
                double nextVSpace =  nextLine.getBounds().getMaxY() - lineBounds.getMaxY();
                if (vSpace < 0) {
                    vSpace = nextVSpace;
                } else {
                    // The allowed deviation is 20% of the next line's height. For example, height
                    // 10 allows 2, so spacing 14 accepts 15.5 and the average becomes 14.75.
                    double max = nextLine.getBounds().getHeight() * 0.2;
                    if (Math.abs(nextVSpace - vSpace) > max) {
                        break;
                    }
                    // The page's last line may only join if it also starts at the group's left
                    // edge within that deviation.
                    if (nextLine == lastLine 
                            && Math.abs(nextLine.getBounds().getMinX() - groupBounds.getMinX()) > max) {
                        break;
                    }
                    vSpace = (vSpace + nextVSpace) / 2;
                }
                lineGroup.add(nextLine);
                lineBounds = nextLine.getBounds();
                groupBounds = LocationUtils.union(groupBounds, lineBounds);
                currentMinX = Math.min(line.getX(), groupBounds.getX());
                currentMaxX = Math.min(lineBounds.getMaxX(), groupBounds.getMaxX());
                searchArea = new Rectangle2D.Double(currentMinX, lineBounds.getMinY(), currentMaxX - currentMinX, lineBounds.getHeight() * 4.5);
                nextLines = tree.getElementsInAreaAsList(searchArea, true);
            }
            if (lineGroup.size() > 4) { // more than four lines
                result.add(groupBounds);
                
                // Lines of a found region cannot start or join another region.
                added.addAll(lineGroup);
            }
        }
        
        return result;
    }

    /**
     * Searches the first line that ends below the first line. If the first two lines start at different x positions,
     * all lines before that line are added and so excluded from the region search.
     *     
     * @param lines All lines of the page.
     * @param added The elements that should not be included in regions search.
     */
    private void addUntilBreak(List<StructureElement> lines, Set<DrawableElement> added) {
        DrawableElement firstElement = lines.get(0);
        double lineHeightTol = firstElement.getBounds().getHeight() * 0.2;
        StructureElement topBreakLine = null;
        for (int i = 1; i < lines.size(); i++) {
            StructureElement element = lines.get(i);
            // Lines sorted by y then x may share the first line's row. Bottoms within 0.01 count
            // as the same row.
            if (element.getBounds().getMaxY() <= firstElement.getBounds().getMaxY() + 0.01) {
                // line may not have the same max y, depending on bigger letters.
                continue;
            }
            topBreakLine = element;
            break;
        }
        if (topBreakLine == null) {
            return;
        }
        // This compares the first two lines in list order. If their left edges differ by more than
        // 20% of the first line's height, everything before the break line is excluded.
        if (Math.abs(firstElement.getBounds().getMinX() - lines.get(1).getBounds().getMinX()) > lineHeightTol) {
            for (StructureElement currentElement : lines) {
                if (currentElement == topBreakLine) {
                    return;
                }
                added.add(currentElement);
            }
            return;
        } 
    }

    /**
     * Create lines elements and add the to the output list.
     * @param filteredElements The elements to group.
     * @param lines The list to add the lines as elements.
     */
    private void groupTextLines(@Nonnull List<DrawableElement> filteredElements,
            @Nonnull List<StructureElement> lines) {
        List<WordElement> allText = ElementUtils.getAllText(filteredElements);
        Collections.sort(allText, ElementSorter.YX_COMPARATOR);
        double yStart = -1;
        List<DrawableElement> lineAsElments = new ArrayList<DrawableElement>();
        for (WordElement currentWord : allText) {
            // A new line starts whenever the word's y differs exactly from the previous word's y.
            // There is no tolerance.
            if (currentWord.getY() != yStart
                    && lineAsElments.size() > 0) {
                lines.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(lineAsElments), lineAsElments, currentWord.getPageIndex(), lineAsElments.get(0).getElementID().getDescendant()));
                lineAsElments = new ArrayList<DrawableElement>();
            }
            yStart =  currentWord.getY(); 
            lineAsElments.add(currentWord);
        }
        if (lineAsElments.size() > 0) {
            lines.add(new StructureElement(ElementType.TextLine, LocationUtils.getJoinedBounds(lineAsElments), lineAsElments, lineAsElments.get(0).getPageIndex(), lineAsElments.get(0).getElementID().getDescendant()));
        }
    }

}
