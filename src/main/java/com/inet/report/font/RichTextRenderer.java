/*
 * Renders a tagged markup string into a LineBreaker. writeText loads the string and the base
 * style. Each writeElement call then pulls text runs and tags from a TagParser until the element
 * is full or the input ends. nextTag consumes tags, stacks or restores FontStyle layers, and
 * updates the alignment and the two list stacks. It returns a small code that writeElement turns
 * into line ends, list marks, list numbers or images. The held break, held text, start flags and
 * parser position live in fields, so the next call resumes where the last one stopped.
 */
package com.inet.report.font;

import com.inet.lib.collections.IntStack;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Keeps parse and layout state across calls, so one instance walks one string at a time. writeText
 * must run first, because writeElement and isFinished dereference parser, which stays null until
 * then.
 */
public final class RichTextRenderer extends ElementRenderer {
   static final short TAG_CODE_01 = 1;
   static final short TAG_CODE_02 = 2;
   static final short TAG_CODE_03 = 3;
   static final short TAG_CODE_04 = 4;
   static final short TAG_CODE_05 = 5;
   static final short TAG_CODE_06 = 6;
   static final short TAG_CODE_07 = 7;
   static final short TAG_CODE_08 = 8;
   static final short TAG_CODE_09 = 9;
   static final short TAG_CODE_10 = 10;
   static final short TAG_CODE_11 = 11;
   static final short TAG_CODE_12 = 12;
   static final short TAG_CODE_13 = 13;
   static final short TAG_CODE_14 = 14;
   static final short TAG_CODE_15 = 15;
   static final short TAG_CODE_16 = 16;
   static final short TAG_CODE_17 = 17;
   static final short TAG_CODE_18 = 18;
   static final short TAG_CODE_19 = 19;
   static final short TAG_CODE_20 = 20;
   static final short TAG_CODE_21 = 21;
   static final short TAG_CODE_22 = 22;
   static final short TAG_CODE_26 = 26;
   static final short TAG_CODE_27 = 27;
   static final short TAG_CODE_28 = 28;
   static final short TAG_CODE_29 = 29;
   static final short TAG_CODE_30 = 30;
   static final short TAG_CODE_31 = 31;
   static final short TAG_CODE_32 = 32;
   static final short TAG_CODE_33 = 33;
   static final short TAG_CODE_34 = 34;
   static final short TAG_CODE_35 = 35;
   static final short TAG_CODE_36 = 36;
   static final short TAG_CODE_40 = 40;
   static final short TAG_CODE_60 = 60;
   static final short TAG_CODE_61 = 61;
   static final short TAG_CODE_62 = 62;
   static final short TAG_CODE_63 = 63;
   static final short TAG_CODE_101 = 101;
   static final short TAG_CODE_102 = 102;
   static final short TAG_CODE_103 = 103;
   static final short TAG_CODE_104 = 104;
   static final short TAG_CODE_105 = 105;
   static final short TAG_CODE_106 = 106;
   static final short TAG_CODE_100 = 100;
   /**
    * These attribute codes share values with tag codes 101 to 106. nextTag compares the tag
    * against tc and the attribute against tcx, so the same number means different things depending
    * on which it is compared with.
    */
   static final short TAG_CODE_101_ALT = 101;
   static final short TAG_CODE_102_ALT = 102;
   static final short TAG_CODE_103_ALT = 103;
   static final short TAG_CODE_104_ALT = 104;
   static final short TAG_CODE_105_ALT = 105;
   static final short TAG_CODE_106_ALT = 106;
   static final short TAG_CODE_107 = 107;
   static final short TAG_CODE_108 = 108;
   static final short TAG_CODE_109 = 109;
   static final short TAG_CODE_110 = 110;
    private TagParser parser;
    /**
     * The current style layer. Opening tags wrap it in a new FontStyle with the old one as parent,
     * and closing tags replace it through withoutKey with the closing tag's code.
     */
    private FontStyle fontState = new FontStyle(null, (short)-1);
   private int alignment;
   /**
    * Despite its name, it holds one value per open list: a bullet or numbering type set from
    * attributes or from depthIndex. It is peeked when list marks are written.
    */
   private IntStack alignStack;
   /**
    * Holds the next item number for each open list. Its size is the list depth passed to the
    * LineBreaker.
    */
   private IntStack listStack;
    private int width;
    private int height;
    private String imageUrl;
    private int imageAlignment;
   /**
    * A break code (29 or 26) waiting to be applied before the next text or break. Zero means none.
    */
   private int pendingBreak;
   private boolean atLineStart;
   private boolean atWordStart;
   private boolean endsWithSpace;
    /**
     * The text run read last. It stays set after a call returns, so an overflow before writing it
     * can be resumed.
     */
    private String pendingText;
    /**
     * Start index of the last tag read. nextTag overwrites the value set in writeElement, so a
     * rewind goes back to the last tag nextTag read, not to the first one.
     */
    private int tokenStart;
   private static BufferedImage notFoundImageBuffer;
   private static Image placeholderImage;

    public RichTextRenderer() {
      // Default alignment until writeText supplies the real one.
      this.alignment = 1;
      this.alignStack = new IntStack();
      this.listStack = new IntStack();
   }

   @Override
   public void writeText(String text, String font, int size, int style, int color, int alignment) {
      this.parser = new TagParser(text);
      this.fontState = new FontStyle(null, (short)-1);
      this.fontState.setFontName(font);
      this.fontState.setFontSize(size <= 0 ? 1 : size);
      this.fontState.setBold((style & 1) > 0);
      this.fontState.setItalic((style & 2) > 0);
      this.fontState.setUnderline((style & 4) > 0);
      this.fontState.setStrikethrough((style & 8) > 0);
      this.fontState.setColor(color < 0 ? 0 : color);
      this.fontState.setLineSpacing(alignment);
      this.alignment = alignment;
      this.alignStack.clear();
      this.listStack.clear();
      this.pendingBreak = 0;
      this.atLineStart = true;
      this.atWordStart = true;
      this.endsWithSpace = false;
      this.pendingText = null;
      this.width = -1;
      this.height = -1;
      this.imageUrl = null;
      this.imageAlignment = 0;
   }

   @Override
   public final void writeElementTitled(LineBreaker elem, ReportEngine2 engine, String title) throws LayoutOverflowException, ReportException2 {
      elem.setStyle(this.makeSpan(engine, title));
      elem.setAlignment(this.alignment);
      elem.setListDepth(this.listStack.size());
      int len = 0;

      // Counts leading spaces: "  Title" gives len 2. Those spaces are recorded in leadingSpaces
      // and "Title" is written without them.
      for(int length = title.length(); len < length && title.charAt(len) == ' '; ++len) {
      }

      title = title.substring(len);
      elem.leadingSpaces = len;
      elem.write(title);
   }

   @Override
   public final void writeElement(LineBreaker elem, ReportEngine2 engine) throws LayoutOverflowException, ReportException2 {
      elem.setAlignment(this.alignment);
      elem.setListDepth(this.listStack.size());
      // If a previous call failed in endLine before writing, pendingBreak and pendingText are
      // still set. This re-issues the break, writes the held text, and stops if the element
      // filled.
      if (this.pendingBreak > 0 && this.pendingText != null) {
         elem.endLine(this.pendingBreak != 29);
         this.pendingBreak = 0;
         elem.setStyle(this.makeSpan(engine, this.pendingText));
         elem.write(this.pendingText);
         if (elem.isFull()) {
            return;
         }
      }

      // Reads a text run first. Only when none is available are tags consumed until text appears
      // or the input ends.
      while(!this.parser.eof()) {
         this.pendingText = this.parser.readText(this.fontState.isPre(), this.atWordStart, this.endsWithSpace);

         while(this.pendingText == null && !this.parser.eof()) {
            boolean rewindOnError = true;
            this.tokenStart = this.parser.idx;
            // Returns 0 at end of input or for a tag that could not be read. That falls to the
            // default case, which just tries to read text again.
            int tag = this.nextTag();

            try {
               switch(tag) {
               case 26:
                  break;
               // An earlier pending break is applied before the new one is recorded. Two 29 codes
               // in a row therefore call endLine(false) once and leave pendingBreak at 29. endLine
               // gets true only for break codes other than 29.
               case 29:
                  if (this.pendingBreak > 0) {
                     if (this.fontState.isPre() && this.atLineStart) {
                        this.pendingBreak = tag;
                     }

                     elem.setAlignment(this.alignment);
                     elem.endLine(this.pendingBreak != 29);
                  }

                  this.pendingBreak = tag;
                  if (!this.fontState.isPre()) {
                     this.atWordStart = true;
                  }
                  continue;
               case 30:
                  try {
                     // On overflow, the entries nextTag pushed for this list are popped. The
                     // rewound tag will push them again when it is reparsed, so without the pops
                     // the depth would grow by one each retry.
                     elem.markList(this.alignStack.peek(), this.listStack.size(), true);
                     continue;
                  } catch (LayoutOverflowException ex) {
                     if (this.alignStack.size() > 0) {
                        this.alignStack.pop();
                     }

                     if (this.listStack.size() > 0) {
                        this.listStack.pop();
                     }
                     throw ex;
                  }
               case 35: {
                  this.pendingBreak = 0;
                  atWordStart = true;
                  atLineStart = true;
                  // Falls back to 1 when no list is open: peek on an empty stack fails and the
                  // failure is ignored. After the number is written, the top is advanced, so item
                  // 3 makes the next item 4.
                  int itemNumber = 1;

                  try {
                     itemNumber = this.listStack.peek();
                  } catch (Throwable ignore) {
                  }

                  elem.setAlignment(this.alignment);
                  elem.setStyle(this.makeSpan(engine, " "));
                  elem.addListNumber(itemNumber, this.alignStack.size() == 0 ? 0 : this.alignStack.peek(), this.listStack.size());

                  try {
                     this.listStack.setTop(itemNumber + 1);
                  } catch (Throwable ignore) {
                  }
                  continue;
               }
               case 36:
                  if (this.listStack.size() > 0) {
                     // Marks the list end at the depth it returns to, then drops that list's
                     // number and type entries.
                     elem.markList(this.alignStack.peek(), this.listStack.size() - 1, false);
                     this.listStack.pop();
                     this.alignStack.pop();
                     this.atWordStart = true;
                     continue;
                  }
                  // no open list: handle it like the end of a paragraph
                  tag = 26;
                  break;
               case 40:
                  this.atWordStart = true;

                  try {
                     Image img;

                     try {
                        // MediaTracker blocks until the image has loaded or failed, so the size
                        // and pixels are ready before the image is added.
                        URL url = new URL(this.imageUrl);
                        MediaTracker t = new MediaTracker(ImageUtils.trackerHost);
                        img = Toolkit.getDefaultToolkit().createImage(url);
                        t.addImage(img, 0);
                        t.waitForAll();
                        if (t.isErrorAny()) {
                           img = null;
                           if (ReportHelper.isWarning()) {
                              ReportHelper.warn("Image can't load from URL '" + this.imageUrl);
                           }

                           // In debug mode the stream is opened, so a failure there reaches the
                           // generic catch below and is logged with its cause.
                           if (ReportHelper.isDebug()) {
                              url.openStream().close();
                           }
                        }
                     } catch (MalformedURLException ex) {
                        if (ReportHelper.isWarning()) {
                           ReportHelper.warn("Image can't load from URL '" + this.imageUrl + "' :" + ex.getMessage());
                        }
                        img = null;
                     } catch (Exception ex) {
                        if (ReportHelper.isWarning()) {
                           ReportHelper.warn(ex);
                        }
                        img = null;
                     }

                     if (img == null) {
                        // A missing image falls back to the shared placeholder. Any size not given
                        // in attributes defaults to 24 by 24.
                        if (this.width <= 0) {
                           this.width = 24;
                        }

                        if (this.height <= 0) {
                           this.height = 24;
                        }

                        img = getPlaceholderImage();
                     }

                     // An image with no alignment attribute takes the current text alignment.
                     if (this.imageAlignment == 0) {
                        this.imageAlignment = this.alignment;
                     }

                     elem.addImage(img, this.width, this.height, this.imageAlignment);
                  } catch (LayoutOverflowException ex) {
                     ArrayList chunks = ex.getPendingLine().getChunks();
                     rewindOnError = true;

                     // the image was already placed in the row, so the tag must not be read again
                     for(int i = chunks.size() - 1; i >= 0; --i) {
                        if (chunks.get(i) instanceof ImageChunk) {
                           rewindOnError = false;
                           break;
                        }
                     }

                     throw ex;
                  } catch (Exception ex) {
                     ReportHelper.printStackTrace(ex);
                  }
                  continue;
               default:
                  this.pendingText = this.parser.readText(this.fontState.isPre(), this.atWordStart, this.endsWithSpace);
                  continue;
               }

               // Codes 26 and an unmatched 36 arrive here. They become a pending break unless
               // nothing has been written on the line yet, so repeated block tags do not stack
               // empty lines.
               if (!this.atLineStart) {
                  this.pendingBreak = tag;
                  this.atWordStart = true;
               }

               if (this.fontState.isPre()) {
                  this.atWordStart = false;
                  this.atLineStart = true;
               }
            } catch (LayoutOverflowException ex) {
               // Rewinding lets the next writeElement call reparse the tag that caused the
               // overflow. For images it is skipped when the image already sits in the pending
               // line.
               if (rewindOnError) {
                  this.parser.idx = this.tokenStart;
               }
               throw ex;
            }
         }

         if (this.pendingText != null) {
            this.atLineStart = false;
            // Records whether the run ends in a space. The parser uses this to decide about
            // whitespace at the start of the next run.
            this.endsWithSpace = this.pendingText.charAt(this.pendingText.length() - 1) == ' ';
            this.atWordStart = false;
            elem.setAlignment(this.alignment);
            // The held break is applied only now, just before real text, and is cleared first, so
            // a later overflow in write does not repeat it.
            if (this.pendingBreak > 0) {
               elem.endLine(this.pendingBreak != 29);
               this.pendingBreak = 0;
            }

            elem.setStyle(this.makeSpan(engine, this.pendingText));
            elem.write(this.pendingText);
            // A full element ends this call. The remaining input waits in the parser for the next
            // call.
            if (elem.isFull()) {
               return;
            }
         }
      }

   }

   /**
    * Built once and shared by all instances: 120 by 120, white, with the not-found picture drawn
    * at 4,4 and a gray sunken border.
    */
   private Image getPlaceholderImage() throws IOException {
      if (placeholderImage == null) {
         placeholderImage = ImageUtils.createTransparentImage(120, 120);
         BufferedImage imageNotFound = this.loadNotFoundImage();
         Graphics g = placeholderImage.getGraphics();
         g.setColor(Color.white);
         g.fillRect(0, 0, 120, 120);
         g.drawImage(imageNotFound, 4, 4, ImageUtils.trackerHost);
         g.setColor(Color.gray);
         g.draw3DRect(0, 0, 119, 119, false);
         g.dispose();
      }

      return placeholderImage;
   }

   private BufferedImage loadNotFoundImage() throws IOException {
      // Loaded lazily from a resource next to this class and cached statically. An IOException
      // propagates to the image handler in writeElement.
      if (notFoundImageBuffer == null) {
         notFoundImageBuffer = ImageIO.read(this.getClass().getResource("ImageNotFound.gif"));
      }

      return notFoundImageBuffer;
   }

   /**
    * Measures the text with the current font name, style flags and size through the engine. It
    * pairs the result with the layer's color and the same flags.
    */
   private final FontKey makeSpan(ReportEngine2 engine, String text) throws ReportException2 {
      int style = this.fontState.getStyleFlags();
      BaseFont2 spanText = engine.createField(this.fontState.getFontName(), style, this.fontState.getFontSize(), text);
      return new FontKey(spanText, this.fontState.getColor(), style);
   }

   /**
    * Levels below 1 clamp to 1 and levels above 6 give 720. For example, level 0 gives 160 and
    * level 9 gives 720.
    */
   private static final int sizeForLevel(int level) {
      if (level < 1) {
         level = 1;
      }

      switch(level) {
      case 1:
         return 160;
      case 2:
         return 200;
      case 3:
         return 240;
      case 4:
         return 280;
      case 5:
         return 360;
      case 6:
         return 480;
      default:
         return 720;
      }
   }

   /**
    * Inverse of sizeForLevel, using bands between neighbouring sizes. 240 maps to 3 and 300 maps
    * to 4, so levelForSize(sizeForLevel(n)) returns n for 1 through 7.
    */
   private static final int levelForSize(int size) {
      if (size <= 180) {
         return 1;
      } else if (size <= 220) {
         return 2;
      } else if (size <= 260) {
         return 3;
      } else if (size <= 330) {
         return 4;
      } else if (size <= 420) {
         return 5;
      } else {
         return size <= 600 ? 6 : 7;
      }
   }

   /**
    * Reads tags until one needs work in writeElement and returns its code: 26, 29, 30, 35, 36 or
    * 40. Every other tag only changes style or list state, and the loop goes on. It returns 0 at
    * end of input.
    */
   private final int nextTag() {
     boolean[] closing = new boolean[1];

     while(!this.parser.eof()) {
       this.tokenStart = this.parser.idx;
       // readTag fills closing[0] and returns 0 for a tag to ignore or -1 when no tag could be
       // read.
       short tc = this.parser.readTag(closing, this.fontState.isPre());
       if (tc == 0) {
         this.parser.skipTagEnd();
       } else if (tc == -1) {
         return 0;
       } else if (closing[0]) {
         this.parser.skipTagEnd();

         switch(tc) {
         case 19:
         case 26:
         case 28:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
           // Drops the layer opened by this tag code and takes the alignment saved in the restored
           // layer. The tag is then reported as break code 26.
           this.fontState = this.fontState.withoutKey(tc);
           this.alignment = this.fontState.getLineSpacing();
           return 26;
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
           return 36;
         case 35:
           this.atWordStart = true;
           break;
         default:
           this.fontState = this.fontState.withoutKey(tc);
         }
       } else {
         switch(tc) {
         case 1:
           this.fontState = new FontStyle(this.fontState, tc);
           break;
         case 2:
         case 3:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setBold(true);
           break;
         case 4:
         case 9:
         case 18:
         case 20:
         case 21:
         case 22:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setItalic(true);
           break;
         case 5:
         case 12:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setUnderline(true);
           break;
         case 6:
         case 7:
         case 13:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setStrikethrough(true);
           break;
         case 8:
           this.fontState = new FontStyle(this.fontState, tc);
           break;
         case 10:
           // Moves one size level up from the current size: 240 is level 3, so the new size is
           // sizeForLevel(4), which is 280. Code 11 moves one level down instead.
           int levelH = levelForSize(this.fontState.getFontSize());
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setFontSize(sizeForLevel(levelH + 1));
           break;
         case 11:
           levelH = levelForSize(this.fontState.getFontSize());
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setFontSize(sizeForLevel(levelH - 1));
           break;
         case 14:
         case 15:
         case 16:
         case 17:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setFontName("Monospaced");
           break;
         case 19:
           this.fontState = new FontStyle(this.fontState, tc);
           this.fontState.setPre(true);
           this.fontState.setFontName("Monospaced");
           break;
         case 26:
           this.alignment = this.fontState.getLineSpacing();
           break;
         case 28:
           this.fontState = new FontStyle(this.fontState, tc);
           break;
         case 29:
           this.parser.skipTagEnd();
           return 29;
         case 30:
           // Each new list starts numbering at 1. Code 30 uses type 5 and codes 31 to 34 use a
           // type chosen by depthIndex, and attributes may override either.
           this.listStack.push(1);
           this.alignStack.push(5);
           break;
         case 31:
         case 32:
         case 33:
         case 34:
           this.listStack.push(1);
           this.alignStack.push(this.depthIndex(this.listStack.size()));
           break;
         case 40:
           this.width = -1;
           this.height = -1;
           this.imageUrl = null;
           this.imageAlignment = 0;
           break;
         case 60:
           // skip everything up to the matching closing tag
           short te;
           // Discards input until the first closing tag with the same code, or until end of input.
           // Nested tags of the same code are not counted.
           do {
             this.parser.skipToNextTag();
             te = this.parser.readTag(closing, this.fontState.isPre());
             this.parser.skipTagEnd();
           } while ((tc != te || !closing[0]) && !this.parser.eof());
           continue;
         case 61:
             this.parser.skipScript();
           continue;
         case 62:
           this.parser.skipComment();
           continue;
         case 63:
           this.parser.skipDeclaration();
           continue;
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
           this.fontState = new FontStyle(this.fontState, tc);
           // Maps 101 to 106 onto levels 6 down to 1: 101 gives sizeForLevel(6), which is 480, and
           // 106 gives 160.
           this.fontState.setFontSize(sizeForLevel(107 - tc));
           this.fontState.setBold(true);
           this.alignment = this.fontState.getLineSpacing();
           break;
         default:
           break;
         }

         short tcx = this.parser.nextAttribute();

         // nextAttribute returns 100 when the tag has no more attributes. Each attribute is either
         // read for this tag or skipped, so the parser always moves past its value.
         while (tcx != 100) {
            try {
               switch(tcx) {
               case 101:
                  switch(tc) {
                  case 8:
                     this.fontState.setFontName(this.parser.readStringValue(true));
                     break;
                  default:
                     this.parser.skipAttributeValue();
                  }
                  break;
               case 102:
                  switch(tc) {
                  case 8:
                     this.fontState.setColor(this.parser.readColorValue());
                     break;
                  default:
                     this.parser.skipAttributeValue();
                  }
                  break;
               case 103:
                  switch(tc) {
                  case 8:
                     String sizeS = this.parser.readStringValue(true);
                     int level;
                     // A leading '+' is cut and falls through to the relative case. Size 200 with
                     // "+2" gives level 2 plus 2, which is 280. "-1" parses as -1, so level 1
                     // gives 160. A plain "3" sets level 3, which is 240.
                     switch(sizeS.charAt(0)) {
                     case '+':
                        sizeS = sizeS.substring(1);
                     case '-':
                        level = levelForSize(this.fontState.getFontSize());
                        level += Integer.parseInt(sizeS);
                        break;
                     default:
                        level = Integer.parseInt(sizeS);
                     }

                     this.fontState.setFontSize(sizeForLevel(level));
                     break;
                  default:
                     this.parser.skipAttributeValue();
                  }
                  break;
               case 104:
                  switch(tc) {
                  case 26:
                  case 101:
                  case 102:
                  case 103:
                  case 104:
                  case 105:
                  case 106:
                     this.alignment = this.parser.readAlignmentValue();
                     break;
                  case 28:
                     this.alignment = this.parser.readAlignmentValue();
                     // For tag 28, the alignment is also stored in the new layer, so closing that
                     // tag restores the alignment that was in effect before it.
                     this.fontState.setLineSpacing(this.alignment);
                     break;
                  case 40:
                     this.imageAlignment = this.parser.readAlignmentValue();
                  default:
                     this.parser.skipAttributeValue();
                  }
                  break;
               case 105:
                  switch(tc) {
                  case 30:
                     this.alignStack.setTop(this.parser.readBulletType());
                     break;
                  case 31:
                  case 32:
                  case 33:
                  case 34:
                     this.alignStack.setTop(this.parser.readNumberingType());
                     break;
                  default:
                     this.parser.skipAttributeValue();
                  }
                  break;
               case 106:
                  if (tc >= 30 && tc <= 34) {
                     try {
                        this.listStack.setTop(this.parser.readIntValue());
                     } catch (Exception ex) {
                     }
                     break;
                  }
                  // other tags continue like the next attribute
               case 107:
                  // For tag 35, both attributes 106 and 107 reach this point and set the current
                  // item number.
                  if (tc == 35) {
                     try {
                        this.listStack.setTop(this.parser.readIntValue());
                     } catch (Throwable t) {
                     }
                     break;
                  }
                  // other tags read the value as the width
               case 109:
                  try {
                     this.width = this.parser.readIntValue();
                  } catch (Throwable ex) {
                  }
                  break;
               case 108:
                  this.imageUrl = this.parser.readStringValue(true);
                  break;
               case 110:
                  try {
                     this.height = this.parser.readIntValue();
                  } catch (Throwable ex) {
                  }
                  break;
               default:
                  this.parser.skipAttributeValue();
               }
            } catch (Exception ex) {
            }

            tcx = this.parser.nextAttribute();
         }

         // Opening tags with layout effects are reported after their attributes are applied. All
         // others fall back into the loop.
         switch(tc) {
         case 19:
         case 26:
         case 28:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
            return 26;
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
            return 30;
         case 35:
            return 35;
         case 40:
            return 40;
         }
       }
     }

     return 0;
   }

   @Override
   public boolean isFinished() {
      // Reports completion only from the parser position. It does not consider pendingText or
      // pendingBreak.
      return this.parser.eof();
   }

   @Override
   public IntStack getHeaderInfo() {
      // Returns a snapshot of the list type stack and empties the live one. addBookmark can
      // install such a stack back.
      return this.copyAndClear(this.alignStack);
   }

   @Override
   public IntStack getFooterInfo() {
      return this.copyAndClear(this.listStack);
   }

   @Override
   public void addBookmark(IntStack heap) {
      // Keeps the given stack object itself, so later pushes and pops by this renderer change the
      // caller's stack.
      this.alignStack = heap;
   }

   @Override
   public void removeBookmark(IntStack heap) {
      // Replaces the item number stack with the given object. It pairs with getFooterInfo, which
      // hands out a copy and empties the live stack.
      this.listStack = heap;
   }

   @Override
   public void flush() {
      this.alignStack.clear();
   }

   @Override
   public void close2() {
      this.listStack.clear();
   }

    /**
     * Chooses the numbering type for a new list from its depth after the push. Depth 1 gives 0,
     * depth 2 gives 2, and depth 3 or more gives 1.
     */
    private int depthIndex(int depth) {
      switch(depth) {
      case 0:
      case 1:
         return 0;
      case 2:
         return 2;
      default:
         return 1;
      }
   }

   private IntStack copyAndClear(IntStack stack) {
      // The copy is taken before the clear, so the caller gets the contents and this renderer
      // continues with an empty stack.
      IntStack s = stack.copy();
      stack.clear();
      return s;
   }
}
