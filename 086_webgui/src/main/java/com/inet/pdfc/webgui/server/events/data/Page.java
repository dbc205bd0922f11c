/*
 * Describes one page of either compared document for the client: its side, index, size, absolute
 * offset, and its text runs converted into TextSelectionData. The full constructor converts at
 * once through convertTextInfoData, which turns each TextInfo's bounds into integer corners and
 * copies its label, page index, font and color.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

@JsonData
public class Page {

  private boolean first;

  private int index;

  private int width;

  private int height;

  private int absoluteOffset;

  private ArrayList<TextSelectionData> textSelectionData = new ArrayList<>();

  private Page()
  {
    // constructor for JSON deserialization
  }

  public Page( boolean first, int index, int width, int height, int absoluteOffset )
  {
    // Delegates with an empty list, so the page ends up with an empty text list rather than null.
    this( first, index, width, height, absoluteOffset, new ArrayList<>() );
  }

  public Page( boolean first, int index, int width, int height, int absoluteOffset, List<TextInfo> textSelectionData)
  {
    this.first = first;
    this.index = index;
    this.width = width;
    this.height = height;
    this.absoluteOffset = absoluteOffset;

    this.textSelectionData = convertTextInfoData(textSelectionData);
  }

  /**
   * @return the first
   */
  public boolean isFirst()
  {
    return first;
  }

  private static ArrayList<TextSelectionData> convertTextInfoData(List<TextInfo> textSelectionData) {

    ArrayList<TextSelectionData> textInfoDataList = new ArrayList<>();

    for (TextInfo data: textSelectionData) {

      // The cast truncates toward zero: bounds with x 10.7 and width 5.6 give startX 10 and endX
      // (int)16.3 = 16.
      int startX = (int) data.getBounds().getMinX();
      int startY = (int) data.getBounds().getMinY();

      int endX = (int) (data.getBounds().getX() + data.getBounds().getWidth());
      int endY = (int) (data.getBounds().getY() + data.getBounds().getHeight());

      TextSelectionData convertedData = new TextSelectionData(data.getLabel(), data.getPageIndex(), startX, startY, endX, endY);

      // Every element must be a TextInfoImpl; any other TextInfo implementation makes this cast
      // throw ClassCastException.
      Font font = ((TextInfoImpl) data).getFont();

      // Without a font, Arial at size 12 is used, and bold and italic keep their false defaults.
      if(font == null) {
        convertedData.setFontName("Arial");
        convertedData.setFontSize(12);
      }
      else {
        convertedData.setBold(font.isBold());
        convertedData.setItalic(font.isItalic());
        convertedData.setFontName(font.getFontName());
        convertedData.setFontSize(font.getSize());
      }

      convertedData.setForegroundColor(((TextInfoImpl) data).getColor());

      textInfoDataList.add(convertedData);
    }

    return textInfoDataList;
  }

}
