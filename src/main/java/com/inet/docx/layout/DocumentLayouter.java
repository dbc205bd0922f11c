package com.inet.docx.layout;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.Section;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.table.CellPageBreakPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

/**
 * {@link DocumentLayouter} layout documents internally and return a list of pages.
 * In fact it parse a list of {@link DocumentElement} or {@link Section} for layout
 * and filter and navigate the layout process.
 * 
 * So you give an input-source and get the reformatted result.
 *
 */
public class DocumentLayouter {

	/**
	 * Upper bound on nested relayout calls in addToPages. Past it, the element is logged and
	 * dropped.
	 */
	public static final int HARDKILLCOUNTER = 100;

	/**
	 * Split a list of sections into pages and return it as a list of pages. 
	 * Also works with a single section.
	 * @param sections
	 * @param docProperties
	 * @return list of pages
	 */
	public static List<RenderPage> splitPages(List<Section> sections, DocumentProperties docProperties) {
		List<RenderPage> pages = new ArrayList<>();
		int displayCounter = 1;
		// displayCounter restarts at a section's page number offset, while totalCounter never
		// restarts.
		int totalCounter = 1;
		
		for (Section section: sections) { // split into pages
			PageProperties pageProp = section.getDefaultProperties();
			if (pageProp.getPageNumberOffset() != null) {
				displayCounter = pageProp.getPageNumberOffset();
			}
			DefaultRenderContext context = new DefaultRenderContext(docProperties, pageProp, 1, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);
			STSectionMark.Enum breakType = pageProp.getSectionType();
			
			// A missing section type is treated as a new page.
			if (breakType == null || breakType == STSectionMark.NEXT_PAGE) {
				pages.add(new RenderPage(context));
				displayCounter++;
				totalCounter++;
			} else if (breakType == STSectionMark.EVEN_PAGE) {
				// Adds at least one page, then continues until the last added page is even. The
				// ODD_PAGE branch below does the same for odd.
				do {
					pages.add(new RenderPage(context));
					displayCounter++;
					totalCounter++;
				} while (displayCounter % 2 != 1);
			} else if (breakType == STSectionMark.ODD_PAGE) {
				do {
					pages.add(new RenderPage(context));
					displayCounter++;
					totalCounter++;
				} while (displayCounter % 2 != 0);
			} else if (breakType == STSectionMark.NEXT_COLUMN) {
				// Column and continuous sections add no page. They continue on the last page in
				// column 1 if it is completed, otherwise in column 2. With no page yet, addToPages
				// creates the first one.
				if (pages.size() > 0) {
					RenderPage pageToShift = pages.get(pages.size() - 1);
					pageToShift.nextColumn();
					context = new DefaultRenderContext(docProperties, pageProp, pageToShift.isPageCompleted() ? 1 : 2, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);
				}
			} else {
				if (pages.size() > 0) {
					RenderPage pageToShift = pages.get(pages.size() - 1);
					pageToShift.initNewSection(pageProp);
					context = new DefaultRenderContext(docProperties, pageProp, pageToShift.isPageCompleted() ? 1 : 2, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);
				}
			}
			
			List<DocumentElement> elements = section.getElements();
			if (elements.size() > 0) {
				// Both counters advance by the number of pages this section's layout added.
				int count = pages.size();
				layoutElements(elements, null, null, context, section == sections.get(sections.size()-1), pages);
				count = pages.size() - count;
				displayCounter += count;
				totalCounter += count;
			}
		}
		
		return pages;
	}

	/**
	 * Layout a list of elements and create pages for them.
	 * @param elements
	 * @param context
	 * @return list of pages
	 */
	public static List<RenderPage> layoutElements(List<DocumentElement> elements, RenderContext context) {
		return layoutElements(elements, context, true);
	}

	/**
	 * Layout a list of elements and create pages for them.
	 * @param elements
	 * @param context
	 * @param isLastSection
	 * @return list of pages
	 */
	public static List<RenderPage> layoutElements(List<DocumentElement> elements, RenderContext context,
												  boolean isLastSection) {
		return layoutElements(elements, null, null, context,isLastSection);
	}

	/**
	 * Layout a list of elements and create pages for them. sub list of elements if start and or end position is given
	 * @param elements
	 * @param startPosition
	 * @param endPosition
	 * @param context
	 * @param isLastSection
	 * @return list of pages
	 */
	public static List<RenderPage> layoutElements(List<DocumentElement> elements, CellPageBreakPosition startPosition,
															 CellPageBreakPosition endPosition, RenderContext context,
															 boolean isLastSection) {
		return layoutElements(elements, startPosition, endPosition, context, isLastSection, new ArrayList<RenderPage>());
	}

	/**
	 * Layout a list of elements and create pages for them. sub list of elements if start and or end position is given
	 * @param elements
	 * @param startPosition
	 * @param endPosition
	 * @param context
	 * @param isLastSection
	 * @param pages - existing pages to add more pages to this list
	 * @return list of pages
	 */
	public static List<RenderPage> layoutElements(List<DocumentElement> elements, CellPageBreakPosition startPosition,
											CellPageBreakPosition endPosition, RenderContext context,
											boolean isLastSection, List<RenderPage> pages) {

		if (startPosition != null || endPosition != null) {
			int start = startPosition != null ? elements.indexOf(startPosition.getBreakElement()) : 0;
			start = Math.max(start, 0);
			// The +1 includes the end element in the sublist. An unknown start element falls back
			// to 0.
			int end = endPosition != null ? elements.indexOf(endPosition.getBreakElement()) + 1 : elements.size();
			elements = elements.subList(start, end);
		}

		if (!elements.isEmpty()) {
			layoutElements(pages, elements, elements.get(0), elements.get(elements.size() - 1), startPosition, endPosition,
					context, isLastSection);
		}
		return pages;
	}

	private static void layoutElements(List<RenderPage> pages, List<DocumentElement> elements,
									   DocumentElement firstElement, DocumentElement lastElement,
									   CellPageBreakPosition startPosition, CellPageBreakPosition endPosition,
									   RenderContext context, boolean isLastSection) {

		// Maps the first element of each keep-with-next chain to the whole chain. A chain runs
		// through any elements up to and including the first ParagraphData that does not keep with
		// next. It is not built during a keepTogetherCheck, so the trial layout below does not
		// nest.
		HashMap<DocumentElement, LinkedList<DocumentElement>> firstKeepToAllKeepElements = new HashMap<>();

		LinkedList<DocumentElement> layoutElements = new LinkedList<>(elements);

		DocumentElement firstKeepElement = null;
		if (context.getContextType() != RenderContext.CONTEXT_TYPE.keepTogetherCheck) {
			for (int i = 0; i < layoutElements.size(); i++) {
				var element = layoutElements.get(i);

				if (firstKeepElement == null) {
					if (element.isKeepParagraphTogetherWithNextParagraph()) {
						firstKeepElement = element;
						LinkedList<DocumentElement> keepElements = new LinkedList<>();
						keepElements.add(firstKeepElement);
						firstKeepToAllKeepElements.put(firstKeepElement, keepElements);
					}
				} else {
					if (element instanceof ParagraphData && !element.isKeepParagraphTogetherWithNextParagraph()) {
						firstKeepToAllKeepElements.get(firstKeepElement).add(element);
						firstKeepElement = null;
					} else {
						firstKeepToAllKeepElements.get(firstKeepElement).add(element);
					}
				}
			}
		}

		DocumentElement element;
		while ((element = layoutElements.poll()) != null) {
			boolean isFirst = element == firstElement;
			boolean isLast = element == lastElement;
			CellPageBreakPosition elementStartPosition = isFirst && startPosition != null ? startPosition : null;
			CellPageBreakPosition elementEndPosition = isLast && endPosition != null ? endPosition : null;

			var keepTogetherElements = firstKeepToAllKeepElements.get(element);
			// A chain that spans the whole element list gets no trial.
			if (keepTogetherElements != null && keepTogetherElements.size() != elements.size()) {
				// A trial layout on a cloned page layout and a copy of the last page leaves the
				// real pages untouched. More than one resulting page means the chain does not fit
				// on the rest of this page, so it starts on a new page.
				var contextCopy = new DefaultRenderContext(context.getDocumentProperties(), context.getPageLayout().clone(), context, RenderContext.CONTEXT_TYPE.keepTogetherCheck);
				List<RenderPage> pageContext = new ArrayList<>();
				if (pages.size() > 0) {
					pageContext.add(pages.get(pages.size() - 1).createCopy());
				}
				var startWithNewPages = DocumentLayouter.layoutElements(keepTogetherElements,null, null, contextCopy, true, pageContext);
				if (startWithNewPages.size() > 1) {
					pages.add(new RenderPage(context, 1));
				}
			}

			addToPages(pages, element, elementStartPosition, elementEndPosition, context, isLastSection && isLast,
					0);
		}

	}

	private static void addToPages(List<RenderPage> pages, DocumentElement element,
			CellPageBreakPosition startPosition, CellPageBreakPosition endPosition, RenderContext context,
			boolean isLastElementInLastSection, int cancelCounter) {

		if (cancelCounter > HARDKILLCOUNTER) {
			Util.LOGGER.error("An unexpected error occurred. Please send your documents to the support.");
			return;
		}

		if (pages.isEmpty()) {
			RenderPage currentPage = new RenderPage(context);
			pages.add(currentPage);
		}
		RenderPage currentPage = pages.get(pages.size()-1);
		// A page with the same layout becomes the context itself. Otherwise a new context is built
		// with all page numbers reduced by one.
		if (currentPage.getPageLayout() == context.getPageLayout()) {
			context = currentPage;
		} else {
			context = new DefaultRenderContext(context.getDocumentProperties(), context.getPageLayout(),
					context.getInSectionPageNumber()-1,
					context.getDisplayPageNumber()-1, context.getTotalPageNumber()-1, context.getContextType());
		}

		// An empty last element of the last section adds nothing when the open page already has
		// content.
		if (element.isEmpty() && isLastElementInLastSection && currentPage.getAllElements().size() > 0 && !currentPage.isPageCompleted()) {
			return;
		}
		Util.LOGGER.debug("currentPage = " + pages.size());
		Layouter<?> layouter = element.getLayouter();
		do {
			if (currentPage.isPageCompleted()) {
				currentPage = new RenderPage(context, 1);
				context = currentPage;
				pages.add(currentPage);
			}
		
			int spacing = element.getSpacing()!=null ? element.getSpacing().getBefore() : 0;
			LayoutArea availableColumnSpace = currentPage.getAvailableColumnSpace(spacing);
			boolean isFirstPageContent = currentPage.getRenderHeight() == availableColumnSpace.getHeight();
			LayouterResult<?> layouterResult = layouter.doLayouter(startPosition, endPosition,			
					availableColumnSpace, currentPage, currentPage.getAnchorManager(), isFirstPageContent);


			if (layouterResult.needPageRelayout()) { // we have to relayout
				currentPage.setRelayout(true);
				// remove all elements from page, relayout them and add this element again
				
				List<DocumentElement> relayoutElements = new ArrayList<>();  
				
				// Sources are collected before the page is cleared. Each is laid out again with a
				// raised cancelCounter, the first getting startPosition and the last endPosition,
				// and then this element follows.
				currentPage.getAllElements().forEach(e->relayoutElements.add(e.getSource()));
				if (!relayoutElements.isEmpty()) {
					currentPage.removeElements(null);
				}
				
				
				// Only paragraph-specific anchors are dropped; the others stay on the page's
				// anchor manager.
				currentPage.getAnchorManager().removeParagraphSpecificAnchorElements(); //TODO this should be linked to the rendered page element from the cancelled page to be removed from the left anchor manager
				
				for (int i=0; i<relayoutElements.size(); i++) {
					DocumentElement documentElement = relayoutElements.get(i);
					CellPageBreakPosition start = i==0?startPosition:null;
					CellPageBreakPosition end = i==relayoutElements.size()-1?endPosition:null;
					boolean endSection = i==relayoutElements.size()-1?isLastElementInLastSection:false;
					addToPages(pages, documentElement, start, end, currentPage, endSection, cancelCounter+1);
				}

				// finally add this element too
				addToPages(pages, element, startPosition, endPosition, currentPage, isLastElementInLastSection, cancelCounter +
						1);
				return;
			}

			PageElement view = layouterResult.getPageView();
			if (view != null) {
				currentPage.addElement(layouterResult.getPageView());
			}
			
			// A non-null break position is where the next pass of this loop resumes.
			startPosition = layouterResult.getBreakPosition();
			if (layouterResult.getBreakType() == Break.BreakType.page) {
				// With nothing left and more content to come, the remaining columns are filled so
				// the next element starts a new page. Otherwise a new page is added at once.
				if (startPosition == null && !isLastElementInLastSection) {
					while (!currentPage.isPageCompleted()) {
						currentPage.nextColumn();
					}
				} else {
					currentPage = new RenderPage(context, 1);
					context = currentPage;
					pages.add(currentPage);
				}
			} else {
				// Leftover content or a column break moves on to the next column.
				if (startPosition != null || layouterResult.getBreakType() == Break.BreakType.column) {
					currentPage.nextColumn();
				}
			}
			
		} while (startPosition != null);
	}



}
