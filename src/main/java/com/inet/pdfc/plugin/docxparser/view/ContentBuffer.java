/*
 * Collects the drawings passed to it through the ElementVisitor callback, skipping nulls, and
 * returns the internal list itself rather than a copy. The text and table lists are only created
 * here and counted in toString.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.view.paragraph.RowTextPiece;
import com.inet.pdfc.plugin.docxparser.view.table.TableLayout;

import java.util.ArrayList;

public class ContentBuffer implements ElementVisitor {

    private ArrayList<RowTextPiece> texts;

    private ArrayList<Drawing> drawings;

    private ArrayList<TableLayout> tables;

    public ContentBuffer() {
        texts = new ArrayList<RowTextPiece>();
        drawings = new ArrayList<Drawing>();
        tables = new ArrayList<TableLayout>();
    }

    @Override
    public void visit( Drawing drawing ) {
        // A null drawing is dropped, so getDrawings never holds null entries from this path.
        if( drawing != null ) {
            drawings.add( drawing );
        }
    }

    public ArrayList<Drawing> getDrawings() {
        return drawings;
    }

    @Override
    public String toString() {
        return "Text " + texts.size() + " Drawings " + drawings.size() + " Tables " + tables.size();
    }

}
