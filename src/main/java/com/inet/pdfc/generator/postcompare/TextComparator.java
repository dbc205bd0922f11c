/*
 * Checks two already matched words for differences in position, font family, style, size, the
 * consumed flag and color, and returns them with a group type, or null when nothing differs.
 * PostComparator passes the first-document word first and abort false, so every difference is
 * gathered. Location is compared only when continuous compare is off and the location tolerance is
 * not negative. The font checks run only when text style comparison is enabled.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.FontColorDiff;
import com.inet.pdfc.generator.model.diff.FontFamilyDiff;
import com.inet.pdfc.generator.model.diff.FontSizeDiff;
import com.inet.pdfc.generator.model.diff.FontStyleDiff;
import com.inet.pdfc.generator.model.diff.TextLocationDiff;
import com.inet.pdfc.generator.model.diff.UnderlineDiff;
import com.inet.pdfc.generator.model.text.PdfWord;

import inet.FontInfoCache;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Compare text element used as a sanity check after two bodies of text have been matched together
 */
public class TextComparator implements ElementComparator<PdfWord> {
    private static final double MIN_TOLERANCE = 0.000005; // smallest location tolerance used when the configured one is 0

    private double sizeTolerance = 0.05;
    /**
     * Stays -1 under continuous compare; any negative value skips the location check in compare.
     */
    private double locationTolerance = -1;
    private boolean compareStyles;
    private PaintComparator colorComparator;

    public TextComparator(IConfiguration configuration) {
        sizeTolerance = configuration.getDouble(PDFCProperty.TOLERANCE_TEXT_SIZE);
        compareStyles = configuration.getBool(PDFCProperty.COMPARE_TEXT_STYLES);
        colorComparator = new PaintComparator(configuration);

        if (!configuration.getBool(PDFCProperty.CONTINUOUS_COMPARE)) {
            locationTolerance = configuration.getDouble(PDFCProperty.TOLERANCE_TEXT_LOCATION);
            // isSameLocation treats a difference equal to the tolerance as a mismatch, so a
            // tolerance of 0 would flag even identical rectangles (0 >= 0).
            if (locationTolerance >= 0 && locationTolerance < MIN_TOLERANCE) {
                locationTolerance = MIN_TOLERANCE;
            }
        }
    }

    @Override
    public ComparisonResult compare(PdfWord zNew, PdfWord zOld, boolean abort) {
        FontInfoCache.FontInfo fontNew = zNew.getStyle().getFontInfo();
        FontInfoCache.FontInfo fontOld = zOld.getStyle().getFontInfo();

        List<AttributeDifference<?>> differences = null;
        // A location change makes the result Replaced, while all other differences leave it
        // Modified. With abort true the method returns as soon as it finds the first difference.
        DiffGroup.GroupType groupType = DiffGroup.GroupType.Modified;
        if (locationTolerance >= 0 && !isSameLocation(zNew.getRectangle(), zOld.getRectangle())) {
            differences = new ArrayList<>();
            groupType = DiffGroup.GroupType.Replaced;
            differences.add(new TextLocationDiff(zNew.getRectangle(), zOld.getRectangle()));
            if (abort) {
                return new ComparisonResult(differences, groupType);
            }
        }

        if (!compareStyles) {
            return differences != null ? new ComparisonResult(differences, groupType) : null;
        }

        // Reported only when both the family name and the font name differ, so two fonts of one
        // family with different font names count as equal.
        if (!fontNew.getFamilyName().equals(fontOld.getFamilyName()) && !fontNew.getFontName().equals(fontOld.getFontName())) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new FontFamilyDiff(fontNew.getFamilyName(), fontOld.getFamilyName()));
            if (abort) {
                return new ComparisonResult(differences, groupType);
            }
        }

        // The font's style bits are combined with the word's style override, so a style added by
        // override counts like one built into the font.
        int styleNew = fontNew.getStyle() | zNew.getStyle().getStyleOverride();
        int styleOld = fontOld.getStyle() | zOld.getStyle().getStyleOverride();
        if (styleNew != styleOld) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new FontStyleDiff(styleNew, styleOld));
            if (abort) {
                return new ComparisonResult(differences, groupType);
            }
        }

        // The size difference is relative: 10 against 11 gives 1/11 ≈ 0.091, which exceeds a
        // tolerance of 0.05. If both sizes are 0 the result is NaN, which is never greater than
        // the tolerance, so no size difference is reported.
        double size = Math.abs(zNew.getStyle().getFontSize() - zOld.getStyle().getFontSize()) / Math.max(zNew.getStyle().getFontSize(), zOld.getStyle().getFontSize());
        if (size > sizeTolerance) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new FontSizeDiff(zNew.getStyle().getFontSize(), zOld.getStyle().getFontSize()));
            if (abort) {
                return new ComparisonResult(differences, groupType);
            }
        }

        if (zNew.isConsumed() != zOld.isConsumed()) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new UnderlineDiff(zNew.isConsumed(), zOld.isConsumed()));
            if (abort) {
                return new ComparisonResult(differences, groupType);
            }
        }

        // The fill paint is compared only when the stroke paints are equal, so at most one color
        // difference is recorded.
        if (!colorComparator.equalPaints(zNew.getStrokePaint(), zOld.getStrokePaint())) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new FontColorDiff(zNew.getStrokePaint(), zOld.getStrokePaint()));
        } else if (!colorComparator.equalPaints(zNew.getFillPaint(), zOld.getFillPaint())) {
            if (differences == null) {
                differences = new ArrayList<>();
            }
            differences.add(new FontColorDiff(zNew.getFillPaint(), zOld.getFillPaint()));
        }

        return differences != null ? new ComparisonResult(differences, groupType) : null;
    }

    private boolean isSameLocation(Rectangle2D a, Rectangle2D b) {
        // Each of the four edges must move by less than the tolerance: with tolerance 0.5, a minX
        // of 10.0 against 10.5 already counts as a different location.
        if (Math.abs(a.getMinX() - b.getMinX()) >= locationTolerance) {
            return false;
        }
        if (Math.abs(a.getMaxX() - b.getMaxX()) >= locationTolerance) {
            return false;
        }
        if (Math.abs(a.getMinY() - b.getMinY()) >= locationTolerance) {
            return false;
        }
        if (Math.abs(a.getMaxY() - b.getMaxY()) >= locationTolerance) {
            return false;
        }
        return true;
    }

}
