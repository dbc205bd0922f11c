/*
 * Parent side of a container–item link: holds SectionItem children and reports a level.
 */
package com.inet.report;

public interface SectionContainer {
   void addChild(SectionItem item);

   void removeChild(SectionItem item);

   int getChildCount();

   SectionItem[] getChildren();

   void enter();

   void exit();

   int getLevel();
}
