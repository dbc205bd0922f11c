package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.pdfc.webgui.server.events.data.TextSelectionData;
import com.inet.pdfc.webgui.server.events.data.TextStyle;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * sends after a paging event the text selection to the client
 *
 */
@JsonData
public class LoadPageTextSelectionResponse {

    private ArrayList<TextSelectionData> textSelectionData = new ArrayList<>();

    private boolean firstDocument;

    private int pageIndex;

    /**
     * @return collection of text to select
     */
    public List<TextSelectionData> getTextSelectionData() {
        return textSelectionData;
    }

    private LoadPageTextSelectionResponse() {
        // for deserialization
    }

    /**
     * creates the text data response data
     *
     * @param textSelectionData text to select (converted to client side type)
     * @param pageIndex for paging purposes to check whether the page has changed while sending the data
     * @param firstDocument if this texts document is the first document
     */
    public LoadPageTextSelectionResponse( List<TextInfo> textSelectionData, int pageIndex, boolean firstDocument ) {
        // Words are merged before conversion, so the client gets one entry per merged run rather
        // than one per input TextInfo. No mapping is kept here.
        this.textSelectionData = convertTextInfoData( mergedWords( textSelectionData, null ) );
        this.pageIndex = pageIndex;
        this.firstDocument = firstDocument;
    }

    /**
     * Every element must be a TextInfoImpl, otherwise the cast throws a ClassCastException.
     */
    private static ArrayList<TextSelectionData> convertTextInfoData( List<TextInfo> textSelectionData ) {

        ArrayList<TextSelectionData> result = new ArrayList<>();
        boolean firstCharactar = true;

        LinkedList<TextStyle> styles = new LinkedList<>();

        for( TextInfo info : textSelectionData ) {

            TextInfoImpl textInfoImpl = (TextInfoImpl)info;

            double minX = textInfoImpl.getBounds().getMinX();

            double minY = textInfoImpl.getBounds().getMinY();

            double maxX = textInfoImpl.getBounds().getX() + textInfoImpl.getBounds().getWidth();

            double maxY = textInfoImpl.getBounds().getY() + textInfoImpl.getBounds().getHeight();

            Font font = textInfoImpl.getFont();

            // Uses an identity transform with antialiasing and fractional metrics, and a new
            // context is built for each element.
            FontRenderContext renderContext = new FontRenderContext( new AffineTransform(), true, true );

            // generally, textInfoImpl.getBounds() ignores descents, as VerticalShift and absolute Y-Position is used for layouting
            // so to have the complete rectangle for the whole spot we need to add descent of each text to be able to compare 'I' and 'j'
            double currentDescent = font.getLineMetrics( textInfoImpl.getText(), renderContext ).getDescent();

            // The descent widens the box both upward and downward. For example, bounds from 100 to
            // 110 with a descent of 2 become 98 to 112.
            minY -= currentDescent;
            maxY += currentDescent;

            String text = textInfoImpl.getLabel();

            // The label is HTML-encoded before it is sent to the client.
            text = StringFunctions.encodeHTML( text, false );
            TextSelectionData textSelectionData1 =
                new TextSelectionData( text, minX, minY, maxX, maxY, textInfoImpl.getCharWidth() );

            TextStyle style = new TextStyle();
            style.setBold( font.isBold() );
            style.setItalic( font.isItalic() );
            style.setFontName( font.getName() );
            style.setFontSize( textInfoImpl.getFontSize() );
            style.setForegroundColor( textInfoImpl.getColor() );

            // A style is attached only to the first entry and whenever it differs from the last
            // attached style. Entries in between carry no style.
            if( firstCharactar || !styles.peekLast().equals( style ) ) {
                textSelectionData1.setChangeFontStyle( style );
                firstCharactar = false;
                styles.add( style );
            }

            result.add( textSelectionData1 );
        }

        return result;
    }

    /**
     * If two textinfos for example "speaks: " and "'Hello World'" were added to the list, both are merged.
     * 
     * @param textSelectionDatas the text infos to merge
     * @param mappingStore If not <code>null</code> a mapping store is passed. The passed list receives a {@link MappingEntry} for
     *            each passed {@link TextInfoImpl}
     * @return the merged text infos
     */
    public static List<TextInfo> mergedWords( List<TextInfo> textSelectionDatas, List<MappingEntry> mappingStore ) {

        // Works on a copy, so the input list is left unchanged. The first element always maps to
        // index 0, and this entry is pushed even for an empty list.
        List<TextInfo> result = new ArrayList<>( textSelectionDatas );
        int idx = 0;
        push( idx, 0, mappingStore );

        // Each iteration accounts for exactly one input element, so mappingStore ends with one
        // entry per input element, in input order.
        loop: for( int i = 1; i < result.size(); i++ ) {
            TextInfoImpl info = (TextInfoImpl)result.get( i - 1 );
            TextInfoImpl newInfoTemp = (TextInfoImpl)result.get( i );

            // Rotated text is never merged and always starts a new output entry.
            if( info.getRotation() != 0 || newInfoTemp.getRotation() != 0 ) {
                idx++;
                push( idx, 0, mappingStore );
                continue;
            }

            Rectangle2D previousBounds = info.getBounds();
            Rectangle2D currentBounds = newInfoTemp.getBounds();
            if( TextModuleUtils.canJoinToOneLineForCopyText( previousBounds, currentBounds ) ) {
                // Both gap thresholds derive from the space width. For example, a width of 10
                // gives 0.5 for joining into one word and 2.5 for joining with a separator.
                double maxWordSpace = newInfoTemp.getWhiteSpaceWidth() / 20.0;
                Point2D.Double point = new Point2D.Double( previousBounds.getMaxX(), previousBounds.getY() );
                Point2D.Double point1 = new Point2D.Double( currentBounds.getMinX(), currentBounds.getY() );
                TextInfoImpl updatedInfo;
                if( TextModuleUtils.canJoinOnOneWord( maxWordSpace, point, point1 ) ) {
                    // Text that touches but has a different style starts a new entry instead of
                    // merging.
                    if( sameStyle( info, newInfoTemp ) ) {
                        updatedInfo = TextInfoFactory.mergeTextInfos( info, newInfoTemp, false );
                    } else {
                        idx++;
                        push( idx, 0, mappingStore );
                        continue;
                    }
                } else if( TextModuleUtils.canJoinOnOneWord( 5 * maxWordSpace, point, point1 ) && sameStyle( info, newInfoTemp ) ) {
                    updatedInfo = TextInfoFactory.mergeTextInfos( info, newInfoTemp, true );
                } else {
                    // If the gap is too wide but the text is on the same line, the previous entry
                    // is replaced by mergeTextInfos with a single space, and the current element
                    // starts a new entry.
                    TextInfoImpl textInfoImpl = TextInfoFactory.mergeTextInfos( info, maxWordSpace, " " );
                    result.set( i - 1, textInfoImpl );
                    idx++;
                    push( idx, 0, mappingStore );
                    continue loop;
                }

                // add new word
                int addedChars = updatedInfo.getText().length() - newInfoTemp.getText().length();
                result.set( i - 1, updatedInfo );
                result.remove( newInfoTemp );
                // Steps back so that the merged entry is compared with the next element, which has
                // moved into position i.
                i--;
                push( idx, addedChars, mappingStore );
            } else {
                // The two texts are not on one line, so a new entry starts.
                idx++;
                push( idx, 0, mappingStore );
            }
        }
        return result;
    }

    private static void push( int idx, int charOffset, List<MappingEntry> mappingStore ) {
        if( mappingStore != null ) {
            mappingStore.add( new MappingEntry( idx, charOffset ) );
        }
    }

    /**
     * Records the mapping of old and new {@link TextInfoImpl} by index
     */
    public static class MappingEntry {

        /**
         * The index is the position in the merged list, and charOffset is 0 for an element that
         * starts its own entry.
         */
        private int index;

        private int charOffset;

        /**
         * @param index the index to check in the new list
         * @param charOffset the offset of the added characters
         */
        public MappingEntry( int index, int charOffset ) {
            this.index = index;
            this.charOffset = charOffset;
        }

        /**
         * @return the index to check in the new list
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return the offset of the added characters
         */
        public int getCharOffset() {
            return charOffset;
        }
    }

    /**
     * Color, font name, bold, italic and size must all match, and any difference prevents merging.
     */
    private static boolean sameStyle( TextInfoImpl info, TextInfoImpl newInfo ) {
        boolean sameStyle = true;
        sameStyle &= info.getColor().equals( newInfo.getColor() );
        sameStyle &= info.getFontname().equals( newInfo.getFontname() );
        sameStyle &= info.getFont().isBold() == newInfo.getFont().isBold();
        sameStyle &= info.getFont().isItalic() == newInfo.getFont().isItalic();
        sameStyle &= info.getFont().getSize() == newInfo.getFont().getSize();
        return sameStyle;
    }
}
