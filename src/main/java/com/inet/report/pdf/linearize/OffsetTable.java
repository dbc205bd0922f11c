package com.inet.report.pdf.linearize;

import com.inet.lib.collections.IntKeyMap;
import com.inet.report.pdf.objects.PdfObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A table of object sizes and offsets
 *
 */
public class OffsetTable {
  /**
   * One entry per object number. objectNumber and lengthOffset are stored values passed back on
   * notification, not the object's own number.
   */
  private static class Slot {
    PdfObject object;
    private int offset;
    private int length;
    private int objectNumber;
    private int lengthOffset;

    private Slot( PdfObject object, int offset, int length, int objectNumber, int lengthOffset ) {
      this.object = object;
      this.offset = offset;
      this.length = length;
      this.objectNumber = objectNumber;
      this.lengthOffset = lengthOffset;
    }
  }

  private IntKeyMap<Slot> table;
  private Collection<XrefTable> streamPositions;

  /**
   * Initialize empty.
   */
  public OffsetTable() {
    table = new IntKeyMap<>();
    streamPositions = new LinkedList<>();
  }

  /**
   * Register an object in the table.
   *
   * @param object the object
   * @param offset the offset of the object in bytes
   * @param length the length of the object in bytes
   * @param objectNumber the number stored with the entry; entries with a higher number are notified when an entry is resized
   * @param lengthOffset the value passed to the object, shifted by the length change, when it is notified
   */
  public void register( PdfObject object, int offset, int length, int objectNumber, int lengthOffset ) {
    int objectNr = object.getObjectNumber();
    // Registering the same object number again replaces the earlier slot.
    table.put( objectNr, new Slot( object, offset, length, objectNumber, lengthOffset ) );
  }

  /**
   * Track the position of a position-dependant xref table.
   *
   * @param xref the xref table
   */
  public void trackPosition( XrefTable xref ) {
    streamPositions.add( xref );
  }

  /**
   * Update the length (and offsets of all objects and tracked xref tables) for a changed object:
   *
   * @param object the object
   * @param newLength the new length of the object
   */
  public void resizeObject( final PdfObject object, final int newLength ) {
    // Removing the slot first keeps the resized object out of the loop below, so its own offset is
    // not shifted. It is registered again at the end with its old offset. Unregistered objects are
    // rejected.
    Slot slot = table.remove( object.getObjectNumber() );
    if( slot == null ) {
      throw new IllegalArgumentException();
    }

    // Example: a length of 100 changed to 120 gives +20, so every slot at or after the old offset
    // moves 20 bytes later.
    final int offsetDelta = newLength - slot.length;

    for( final int id : table.getKeys() ) {
      Slot slotInLoop = table.get( id );
      if( slotInLoop != null ) {

        // Uses >=, so another slot starting at the same offset is shifted too.
        if( slotInLoop.offset >= slot.offset ) {
          slotInLoop.offset = slotInLoop.offset + offsetDelta;
        }

        // Only the passed value is shifted; the stored lengthOffset keeps its registered value.
        if( slotInLoop.objectNumber > slot.objectNumber ) {
          slotInLoop.object.onPageSizeChanged( slotInLoop.objectNumber, slotInLoop.lengthOffset + offsetDelta );
        }
      }
    }

    streamPositions.forEach( e -> {
      // Tracked xref tables follow the same rule as the objects.
      if( e.getPosition() >= slot.offset ) {
        e.setPosition( e.getPosition() + offsetDelta );
      }
    } );

    register( object, slot.offset, newLength, slot.objectNumber, slot.lengthOffset );
  }

  /**
   * Get the byte offset in the file for an object from this table.
   *
   * @param objectNumber the object number of the object
   * @return the offset in the file, in bytes
   */
  public int getOffset( int objectNumber ) {
    if( !table.containsKey( objectNumber ) ) {
      throw new IllegalArgumentException( "Not in offset table: ID=" + objectNumber );
    }
    return table.get( objectNumber ).offset;
  }

  /**
   * Get the byte offset in the file for an object from this table.
   *
   * @param object the object
   * @return the offset in the file, in bytes
   */
  public int getObjectOffset( PdfObject object ) {
    return getOffset( object.getObjectNumber() );
  }

  /**
   * Get the byte length of an object in the file, according to this table.
   *
   * @param object the object
   * @return the length in the file, in bytes
   */
  public int getObjectLength( PdfObject object ) {
    if( !table.containsKey( object.getObjectNumber() ) ) {
      throw new IllegalArgumentException( "Not in offset table: [" + object.getObjectNumber() + "] " + object );
    }
    return table.get( object.getObjectNumber() ).length;
  }
}
