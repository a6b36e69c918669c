/*
 * Stores a receipt layout of thirteen ints in a Bundle shared with a ReportDetail. The constructor
 * writes every value once, and each getter reads its key back from the Bundle on every call rather
 * than from a field. Because the Bundle is the only storage, any object holding the same Bundle
 * sees the same values, and a later write to one of these keys changes what the getters return.
 */
package co.dorvalin.cmsmobile.zebra;

import android.os.Bundle;

/**
 * Layout of a CPCL receipt: line width in characters and dots, the left/right margin, and five
 * (font, size) pairs. The values live in the Bundle given, which the ReportDetail shares.
 * Callers pass the printer model setting "model,a,b" as (a, model, b): the model value is the
 * print width in dots (e.g. 384 for a 2-inch, 576 for a 3-inch printer), a the characters per
 * line and b the margin in dots.
 */
public class ReportConfiguration {

    /**
     * The "ReportConfiguration." prefix keeps these keys apart from the "ReportDetail." keys in
     * the same Bundle.
     */
    private static final String MAX_CHARACTERS_PER_LINE = "ReportConfiguration.MaxCharactersPerLine";
    private static final String DOTS_PER_LINE = "ReportConfiguration.DotsPerLine";
    private static final String DEFAULT_MARGIN = "ReportConfiguration.DefaultMargin";
    private static final String HEADER_FONT = "ReportConfiguration.HeaderFont";
    private static final String HEADER_FONT_SIZE = "ReportConfiguration.HeaderFontSize";
    private static final String SPECIAL_FONT = "ReportConfiguration.SpecialFont";
    private static final String SPECIAL_FONT_SIZE = "ReportConfiguration.SpecialFontSize";
    private static final String DETAIL_FONT_SMALL = "ReportConfiguration.DetailFontSmall";
    private static final String DETAIL_FONT_SMALL_SIZE = "ReportConfiguration.DetailFontSmallSize";
    private static final String DETAIL_FONT_MEDIUM = "ReportConfiguration.DetailFontMedium";
    private static final String DETAIL_FONT_MEDIUM_SIZE = "ReportConfiguration.DetailFontMediumSize";
    private static final String DETAIL_FONT_LARGE = "ReportConfiguration.DetailFontLarge";
    private static final String DETAIL_FONT_LARGE_SIZE = "ReportConfiguration.DetailFontLargeSize";

    /**
     * This is the sole storage; the class keeps no copies of the values.
     */
    private final Bundle bundle;

    /**
     * The order is width in characters, then dots, then margin: a model setting "576,48,10"
     * arrives as maxCharactersPerLine 48, dotsPerLine 576, defaultMargin 10.
     */
    public ReportConfiguration(Bundle bundle, int maxCharactersPerLine, int dotsPerLine, int defaultMargin,
                               int headerFont, int headerFontSize, int specialFont, int specialFontSize,
                               int detailFontSmall, int detailFontSmallSize, int detailFontMedium, int detailFontMediumSize,
                               int detailFontLarge, int detailFontLargeSize) {
        // Later puts replace earlier ones, so building a second configuration on the same Bundle
        // overwrites these values, and the first object then reads the second's.
        this.bundle = bundle;
        bundle.putInt(MAX_CHARACTERS_PER_LINE, maxCharactersPerLine);
        bundle.putInt(DOTS_PER_LINE, dotsPerLine);
        bundle.putInt(DEFAULT_MARGIN, defaultMargin);
        bundle.putInt(HEADER_FONT, headerFont);
        bundle.putInt(HEADER_FONT_SIZE, headerFontSize);
        bundle.putInt(SPECIAL_FONT, specialFont);
        bundle.putInt(SPECIAL_FONT_SIZE, specialFontSize);
        bundle.putInt(DETAIL_FONT_SMALL, detailFontSmall);
        bundle.putInt(DETAIL_FONT_SMALL_SIZE, detailFontSmallSize);
        bundle.putInt(DETAIL_FONT_MEDIUM, detailFontMedium);
        bundle.putInt(DETAIL_FONT_MEDIUM_SIZE, detailFontMediumSize);
        bundle.putInt(DETAIL_FONT_LARGE, detailFontLarge);
        bundle.putInt(DETAIL_FONT_LARGE_SIZE, detailFontLargeSize);
    }

    public int getMaxCharactersPerLine() {
        // getInt gives 0 for a missing key; since the constructor writes all keys, 0 means 0 was
        // passed or the key was removed.
        return bundle.getInt(MAX_CHARACTERS_PER_LINE);
    }

    public int getDotsPerLine() {
        return bundle.getInt(DOTS_PER_LINE);
    }

    public int getDefaultMargin() {
        return bundle.getInt(DEFAULT_MARGIN);
    }

    public int getHeaderFont() {
        // A font and its size are separate keys, kept in step only because the constructor writes
        // both together.
        return bundle.getInt(HEADER_FONT);
    }

    public int getHeaderFontSize() {
        return bundle.getInt(HEADER_FONT_SIZE);
    }

    public int getSpecialFont() {
        return bundle.getInt(SPECIAL_FONT);
    }

    public int getSpecialFontSize() {
        return bundle.getInt(SPECIAL_FONT_SIZE);
    }

    public int getDetailFontSmall() {
        return bundle.getInt(DETAIL_FONT_SMALL);
    }

    public int getDetailFontSmallSize() {
        return bundle.getInt(DETAIL_FONT_SMALL_SIZE);
    }

    public int getDetailFontMedium() {
        return bundle.getInt(DETAIL_FONT_MEDIUM);
    }

    public int getDetailFontMediumSize() {
        return bundle.getInt(DETAIL_FONT_MEDIUM_SIZE);
    }

    public int getDetailFontLarge() {
        return bundle.getInt(DETAIL_FONT_LARGE);
    }

    public int getDetailFontLargeSize() {
        return bundle.getInt(DETAIL_FONT_LARGE_SIZE);
    }
}
