/*
 * Writes the DSC structure of a PostScript document around the page content. writeProlog emits the
 * header comments and the procedure dictionary, writePageSetup is called once per page and numbers
 * the pages, and writeTrailer reports how many pages were set up, filling in the "%%Pages:
 * (atend)" of the header. The page counter is the only state, so the trailer must come after the
 * last page setup, and one instance serves one document.
 */
package com.inet.report.postscript;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.DocumentInfo;

/**
 * Writes the document structure of a PostScript document: the header with the procedures that the page content uses,
 * the setup of each page and the trailer.
 */
class PsProlog {

    /**
     * The procedures of the page content, in a dictionary that stays open for the whole document. Units are twips with
     * the y axis down, the font size is set with F.
     */
    private static final String PROCEDURES = "/PSdict 60 dict def PSdict begin\n"
                    + "/m {moveto} bind def /l {lineto} bind def /c {curveto} bind def /h {closepath} bind def\n"
                    + "/S {stroke} bind def /f {fill} bind def /n {newpath} bind def /W {clip} bind def\n"
                    + "/w {setlinewidth} bind def /d {setdash} bind def /rg {setrgbcolor} bind def\n"
                    + "/q {gsave} bind def /Q {grestore} bind def /SP {showpage} bind def /ex {exch} bind def\n"
                    + "/++ {dup load 1 add def} bind def\n"
                    + "/ellipse {matrix currentmatrix 7 1 roll 6 -2 roll translate 4 -2 roll scale 0 0 1 5 -2 roll arc setmatrix} bind def\n"
                    + "/fnm /Helvetica def /fsz 240 def /dec 0 def /decw 0 def\n"
                    + "/FF {/fnm exch def} bind def\n"
                    + "/F {/fsz exch def fnm findfont [fsz 0 0 fsz neg 0 0] makefont setfont} bind def\n"
                    + "/ul {/dec 1 def /decw 0 def} bind def /ul3 {/decw exch def /dec 1 def} bind def\n"
                    + "/sk {/dec 2 def /decw 0 def} bind def /sk3 {/decw exch def /dec 2 def} bind def\n"
                    + "/show {dec 0 eq {systemdict /show get exec} {\n"
                    + " currentpoint 3 -1 roll dup stringwidth pop 4 1 roll systemdict /show get exec\n"
                    + " gsave newpath dec 1 eq {fsz 10 div} {fsz 3 div neg} ifelse add m 0 rlineto\n"
                    + " decw 0 gt {decw} {fsz 15 div} ifelse setlinewidth stroke grestore /dec 0 def} ifelse} bind def\n";

    private final PsDocumentWriter context;

    /**
     * Counts the pages set up so far; it numbers the %%Page comments and gives the total in the
     * trailer.
     */
    private int pageNumber;

    /**
     * @param context the writer of the document
     */
    PsProlog( PsDocumentWriter context ) {
        this.context = context;
    }

    /**
     * Writes the header and the procedures.
     *
     * @param out the buffer
     * @param info the document info, or null
     */
    void writeProlog( OutputBuffer out, DocumentInfo info ) {
        out.writeString( "%!PS-Adobe-3.0\n" );
        if( info != null && info.getTitle() != null ) {
            out.writeString( "%%Title: " + info.getTitle() + "\n" );
        }
        if( info != null && info.getAuthor() != null ) {
            out.writeString( "%%For: " + info.getAuthor() + "\n" );
        }
        out.writeString( "%%Creator: " + DocumentInfo.PRODUCT_NAME + "\n" );
        out.writeString( "%%Pages: (atend)\n%%EndComments\n%%BeginProlog\n" );
        // F scales y by a negative size so glyphs stand upright in the flipped page coordinates;
        // the default size of 240 twips is 12 points. The redefined show draws an underline (dec
        // 1) fsz/10 below the baseline or a strike line (dec 2) fsz/3 above it, with width decw or
        // else fsz/15, then resets dec so that only the next show is decorated. At 240 twips that
        // is 24 below, 80 above and a width of 16.
        out.writeString( PROCEDURES );
        out.writeString( "%%EndProlog\n" );
    }

    /**
     * Starts a page: its comment and the coordinates in twips from the top left corner. Below level 2 the writer adds
     * no prolog at the end, so the first page starts with it.
     *
     * @param info the document info, or null
     * @param out the buffer
     */
    void writePageSetup( DocumentInfo info, OutputBuffer out ) {
        pageNumber++;
        // The counter is raised first, so this check sees 1 on the first page only.
        if( pageNumber == 1 && context.getLevel() < 2 ) {
            writeProlog( out, info );
        }
        out.writeString( "%%Page: " + pageNumber + " " + pageNumber + "\n" );
        PostScriptOps.writeFlipTransform( context.getPageHeight(), out );
    }

    /**
     * Writes the trailer of the document.
     *
     * @param out the buffer
     */
    void writeTrailer( OutputBuffer out ) {
        out.writeString( "%%Trailer\n%%Pages: " + pageNumber + "\n%%EOF\n" );
    }
}
