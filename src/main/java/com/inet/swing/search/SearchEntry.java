/*
 * A search hit that ties a display name and a component to a score and a chain of activation
 * steps. The constructor splits the name into tokens. isResultOf scores search terms against those
 * tokens and the path names and stores the score for getPrio. show replays the steps, and toString
 * renders the name with its path as HTML.
 */
package com.inet.swing.search;

import com.inet.lib.search.Activatable;
import com.inet.lib.search.SearchResult;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class SearchEntry implements SearchResult {

  private final String displayName;

  private final JComponent component;

  /**
   * Tokens from splitting on whitespace, followed by tokens from splitting at word boundaries, so
   * a word can appear twice. The array stays null when the name is null.
   */
  private String[] entryStrings;

  private ArrayList<String> pathNames = new ArrayList<String>();

  private int prio = 0;

  private List<Activatable> stepList = new ArrayList<Activatable>();

  public SearchEntry( String displayName, JComponent component ) {
    this.displayName = displayName;
    this.component = component;

    if( displayName != null ) {
      String[] space = displayName.split( "\\s+" );
      String[] noAlphNum = displayName.split( "(?!^)\\b" );

      entryStrings = new String[space.length + noAlphNum.length];
      System.arraycopy( space, 0, entryStrings, 0, space.length );
      System.arraycopy( noAlphNum, 0, entryStrings, space.length, noAlphNum.length );
    }
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public void show() {
    // Runs the steps newest first. Outer containers add their steps after the inner ones, so for
    // example a tab is selected before the component inside it is highlighted and focused.
    for( int i = getStepList().size() - 1; i >= 0; i-- )
      getStepList().get( i ).activate();
  }

  public int isResultOf( String[] searchStrings ) {
    int prio = 0;
    // This check also protects entryStrings, which is null when the name is null.
    if( displayName == null || "".equals( displayName ) ) {
      return 0;
    }

    // Every term must hit at least one token or path name, or the whole result is 0. A token hit
    // adds 2 and a path hit adds 1, so a term that hits two tokens and one path adds 5.
    for( int i = 0; i < searchStrings.length; i++ ) {
      int qPrio = 0;
      for( int j = 0; j < entryStrings.length; j++ ) {
        if( StringFunctions.likeCaseSensitive( entryStrings[j].toLowerCase(), searchStrings[i].toLowerCase() + "*" ) )
          qPrio += 2;
      }
      for( int j = 0; j < pathNames.size(); j++ ) {
        if( pathNames.get( j ) != null
            && StringFunctions.likeCaseSensitive( pathNames.get( j ).toLowerCase(), searchStrings[i].toLowerCase() + "*" ) )
          qPrio++;
      }

      if( qPrio == 0 ) {
        return 0;
      } else {
        prio += qPrio;
      }
    }

    this.prio = prio;
    return prio;
  }

  public void addShowStep( Activatable step ) {
    getStepList().add( step );
  }

  public void addPathName( String path ) {
    pathNames.add( path );
  }

  @Override
  public String toString() {
    String name = new String( "<html><b>" + displayName + "</b>" );
    // Paths print in reverse order of insertion: added as "Inner" then "Outer", they render as
    // "&lt; Outer - Inner &gt;".
    for( int i = pathNames.size() - 1; i >= 0; i-- ) {
      if( i == pathNames.size() - 1 ) {
        name = name + " &lt; " + pathNames.get( i );
      } else {
        name = name + " - " + pathNames.get( i );
      }
      if( i == 0 ) {
        name = name + " &gt;";
      }
    }
    return name + "</html>";
  }

  public int getPrio() {
    return prio;
  }

  public JComponent getComponent() {
    return component;
  }

  public List<Activatable> getStepList() {
    return stepList;
  }

}
