/*
 * Holds decoded render info: a title, a file name, text lines and nine flags.
 */
package com.inet.viewer;

import java.util.ArrayList;

/**
 * Holds server side info for a render task
 *
 */
public class ExportInfo {
  public String title;
  public String fileName;

  /**
   * Each flagN field is bit 0xN of the received mask, e.g. flag20 is bit 0x20.
   */
  public boolean flag1;
  public boolean flag2;
  public boolean flag4;
  public boolean flag8;
  public boolean flag10;
  public boolean flag20;
  public boolean flag40;
  public boolean flag80;

  public boolean flag100;
  public ArrayList<String> lines;
}
