package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TreeKeyListener extends KeyAdapter {

  final GroupTreePanel owner;
  
  TreeKeyListener(GroupTreePanel o  ) {
    owner = o;
  }

  // selects the remembered row of the tree, or the first row if there is none
  @Override
  public void keyPressed(KeyEvent e) {
    // A negative row means nothing is remembered, so any key press selects row 0.
    if ( owner.selectedRow < 0 ) {
      owner.tree.setSelectionRow( 0 );
    } else {
      owner.tree.setSelectionRow( owner.selectedRow );
    }
  }

  
}
