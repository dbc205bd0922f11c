package com.inet.report.config.importer;

import java.util.HashMap;

/**
 * Enthält einen Scope-Eintrag in der Configuration-Auswahlbox.
 */
public class ScopeItem {

  /**
   * Name des Eintrags.
   */
  private String name;

  /**
   * Nummer des Scopes.
   */
  private int number;

  /**
   * Cache, um die Namen in den JTables genauer zu setzen
   */
  private static HashMap<Integer, String> nameByNumber = new HashMap<Integer, String>();

  /**
   * Cache, um die Items in den JTables genauer zu setzen
   */
  private static HashMap<Integer, ScopeItem> itemByNumber = new HashMap<Integer, ScopeItem>();

  /**
   * Konstruktor für ein ScopeItem.
   * 
   * @param name Name des Eintrags.
   * @param number Nummer des Scopes
   */
  public ScopeItem( String name, int number ) {
    // Each construction replaces the cached name and item for its number, so lookups return the
    // most recently created item. The maps are static and shared by every dialog and table.
    this.name = name;
    this.number = number;
    nameByNumber.put( Integer.valueOf( number ), name );
    itemByNumber.put( Integer.valueOf( number ), this );
  }

  /**
   * gibt den Scope zurück.
   * 
   * @return number - Nummer des Scopes.
   */
  public int getNumber() {
    return number;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Liefert den Namen für einen bestimmten Scope.
   * 
   * @param scope Die Scopenummer
   * @return der Name des Scope.
   */
  public static String getNameForNumber( Integer scope ) {
    return nameByNumber.get( scope );
  }

  /**
   * Liefert ein einen ScopeItem für einen bestimmten Scope.
   * 
   * @param scope Die Scopenummer
   * @return ScopeItem - das ScopeItem
   */
  public static ScopeItem getItemForNumber( Integer scope ) {
    // Returns null for a number that no ScopeItem has been created for.
    return itemByNumber.get( scope );
  }

}
