/*
 * Child side of the link: an item records its SectionContainer parents and reports a depth.
 */
package com.inet.report;

public interface SectionItem {
   void addParent(SectionContainer container);

   void removeParent(SectionContainer container);

   int getParentCount();

   SectionContainer[] getParents();

   int getDepth();
}
