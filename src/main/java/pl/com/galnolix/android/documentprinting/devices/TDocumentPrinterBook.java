/*
 * Lays out a document format onto device pages kept in one flat list. The constructor first works
 * out a format-to-device scale factor and the number of side-by-side subpages needed for the
 * widest section. Then, for each copy and each copy name, it walks the sections in order and
 * repeats table lines as many times as the data asks. When a section plus the page footer no
 * longer fits, it closes the page with the footer and starts a new one. The new page carries the
 * later-page header and the current table header. Printing code then reads pages by index through
 * getPage.
 */
package pl.com.galnolix.android.documentprinting.devices;

import android.graphics.Point;

import java.util.LinkedList;

import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection.ESectionType;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

final public class TDocumentPrinterBook {

	/**
	 * Each logical page adds its leader and then pagesCountX-1 subpages in a row, across all
	 * copies in creation order; with 2 logical pages and pagesCountX 3, indexes 0-2 are page 1 and
	 * 3-5 are page 2.
	 */
	private final LinkedList<TDocumentPrinterBookPage>  pages = new LinkedList<TDocumentPrinterBookPage>();
	
	/**
	 * Set to the page number of the last page of the copy name laid out most recently, so it
	 * counts logical pages, not subpages.
	 */
	private int                                         onePrintPagesCount = 0;

    private IDocumentFormatSection                      page_hdr = null;
    
    private IDocumentFormatSection                      page_ftr = null;
    
    /**
     * The last TableHeader seen, cleared at a TableFooter; while it is set, every new page starts
     * with it again.
     */
    private IDocumentFormatSection                      currTableHeader = null;
    
    private final INumber                               ppFactor;
    
    private final boolean                               asTemplate;
    
    private final int                                   pagesCountX;
	
	public TDocumentPrinterBook(IDocumentFormat format,
			                    IDocumentPrintData printData,
			                    TDimension deviceDimensionPP,	
			                    int aPrintCopiesCount,
			                    boolean aAsTemplate,
			                    boolean allwaysScaleTo1to1) {
		
		super();
		final INumber deviceW_pp = TNumbersFactory.createNumber(deviceDimensionPP.getWidth());
		final INumber formatW_fp = TNumbersFactory.createNumber(format.getWidth()    );
		// When scaling is requested, the factor is device width divided by format width; for
		// example 2000 / 800 gives 2.5, so a section 100 high takes 250 device units. Otherwise
		// the factor is ONE and sizes are used as they are.
		this.ppFactor = allwaysScaleTo1to1 ? deviceW_pp.divideStd(formatW_fp,4) : TNumbersFactory.ONE;
		
		asTemplate=aAsTemplate;
		
		pagesCountX=calculateSubpages(format, printData, deviceDimensionPP);		
				
		// If the format has several header or footer sections, the last one of each type is kept.
		for (IDocumentFormatSection lSection: format.getSections()) {
			if (lSection.getSectionType() == ESectionType.NotFirstPageHeader) {
        		page_hdr = lSection;
        	} else if (lSection.getSectionType() == ESectionType.PageFooter) {
        		page_ftr = lSection;
        	}
        } 

		TDocumentPrinterBookPage currPage=null;
		
		// Every copy-name pass starts again at page 1, with its own pages and subpages.
		for (int copy = 0; copy < aPrintCopiesCount; copy++) {
			for (int currCopyName = 0; currCopyName < format.getCopiesNames().length; currCopyName++) {
		
				currPage=createPageAndSubpages(deviceDimensionPP, 
                                               printData,
                                               1,                      // pageNo
                                               format.getCopiesNames()[currCopyName],  
                                               asTemplate, 
                                               pagesCountX);
 
				for (IDocumentFormatSection lSection: format.getSections()) {
					
					// Headers and footers are skipped here because the onPut methods place them
					// when a page is closed or opened.
					if ((lSection.getSectionType() == ESectionType.NotFirstPageHeader)||
						 (lSection.getSectionType() == ESectionType.PageFooter))
						 continue;
						 
					if(lSection.getSectionType() == ESectionType.TableHeader)
						currTableHeader = lSection;
                    
                    if(lSection.getSectionType() == ESectionType.TableFooter)
                        currTableHeader=null;
						 
            		int   section_repeat;
					// A TableLine repeats once per data row, so a count of 5 gives 5 rows; any
					// other section appears once, or not at all when its count is 0.
					if( lSection.getSectionType() == ESectionType.TableLine){
						section_repeat = printData.getSectionRepetitionY(lSection.getName());
			        }else{
			        	section_repeat = (printData.getSectionRepetitionY(lSection.getName())==0)? 0:1;
			        }
			         
			        for(int repeatCount = 0; repeatCount < section_repeat; repeatCount++ ) 

                        currPage=addSectionToThisOrNextPage(currPage, lSection, repeatCount, printData);
							
		        }   // FOR SECTIONS
						
				// Closes the last page of this copy name; its space was held back by the footer
				// reserve in addSectionToThisOrNextPage.
				onPutPageFooter(currPage, printData);
				onePrintPagesCount=currPage.pageNo;
			}
		}		
	}
	
	/**
	 * All pages created here share pageNo; the leader has subpage index 0 and its subpages are
	 * numbered 1 to pagesXCount-1. Only the leader is returned, and layout goes on through it.
	 */
	private TDocumentPrinterBookPage createPageAndSubpages(TDimension pageSz_device, 
			                                               IDocumentPrintData printData,
			                                               int    pageNo, 
			                                               String copyName,
			                                               boolean asTemplate,
			                                               int pagesXCount) {
		TDocumentPrinterBookPage subPageLeader=null;
		subPageLeader = new TDocumentPrinterBookPage(pageSz_device, this, printData, pageNo, 0, copyName, asTemplate);
        pages.add(subPageLeader);	                                    
		for(int idx=0; idx<pagesXCount-1; idx++){
            TDocumentPrinterBookPage newPage = new TDocumentPrinterBookPage(pageSz_device, this, printData, pageNo, (idx+1), copyName, asTemplate);
            subPageLeader.addSubpage(newPage);
            pages.add(newPage);
		}		            
        return subPageLeader;         
	}
	
	private TDocumentPrinterBookPage addSectionToThisOrNextPage(TDocumentPrinterBookPage currPage, IDocumentFormatSection aSection, int aRepeatNum, IDocumentPrintData aPrnData){
		
		int section_height_pp = fp_pp(aSection.getHeight());
		
        int footer_height_pp  = (page_ftr==null) ? 0 : fp_pp(page_ftr.getHeight());
        
        // Footer height is reserved on every check so the footer always fits when the page is
        // closed; a 40-high section with a 20-high footer needs 60 free units.
        if(currPage.isPlaceForNextSection(section_height_pp + footer_height_pp)){
        	currPage.addSection(aSection, aRepeatNum, aPrnData);
        }else{
        	onPutPageFooter(currPage, aPrnData);
        	
        	currPage = createPageAndSubpages(currPage.pageSizePP, aPrnData, currPage.pageNo+1, currPage.copyName, asTemplate, pagesCountX);
        	onPutPageHeader(currPage, aPrnData);
        	onPutTableHeader(currPage, aPrnData);

            // On a fresh page the section is checked without the footer reserve. A section still
            // too tall for the space left after the headers is not added anywhere.
            if(currPage.isPlaceForNextSection(section_height_pp)){
        	   currPage.addSection(aSection, aRepeatNum, aPrnData);
            }
        }                          
		return currPage;
	}

	private void onPutPageHeader(TDocumentPrinterBookPage currPage, IDocumentPrintData aPrnData){
		if(page_hdr != null)
			currPage.addSection(page_hdr, 0, aPrnData);
	}

	private void onPutTableHeader(TDocumentPrinterBookPage currPage, IDocumentPrintData aPrnData){
		if(currTableHeader != null)
			currPage.addSection(currTableHeader, 0, aPrnData);
	}

	private void onPutPageFooter(TDocumentPrinterBookPage currPage, IDocumentPrintData aPrnData){
		if(page_ftr != null)
			currPage.addSection(page_ftr, 0, aPrnData);
	}
	
	/**
	 * Simulates laying visible subsections left to right, for each X repetition of the section.
	 * When the next one does not fit, it counts a new subpage whose width starts with the
	 * page-lead section's width. The result is the largest count over all sections, and sections
	 * without subsections count 1.
	 */
	private int calculateSubpages(IDocumentFormat format, 
                                  IDocumentPrintData printData,
			                      TDimension   pageSz_device){
		int subCount=1;
        final IDocumentFormatSection[] sections = format.getSections();                        
        for (IDocumentFormatSection section : sections) {
            
        	// A negative section width means the full device width. For example, with page 1000,
        	// section 200 and three subsections of 300: 500 and 800 fit, but 1100 does not, so
        	// width restarts at lead + 300 and xCount becomes 2.
        	int fullWidth = fp_pp(section.getWidth())<0 ? pageSz_device.getWidth() : fp_pp(section.getWidth());
            
            int xCount=1;
            
            if((section.getSubsections().length>0)){
                int sectionXCount = printData.getSectionRepetitionX(section.getName());
                
                IDocumentFormatSection iFixedSection = null;
                
                for(int i=0; i<sectionXCount; i++){
                    for(IDocumentFormatSection sub: section.getSubsections()){
                        
                        // The lead section is remembered rather than counted here; it only adds
                        // width when a new subpage starts, and only once it has already been seen
                        // in this loop.
                        if(sub.isPageLeadSection()){
                            iFixedSection=sub;
                            continue;
                        }
                        
                        if(!printData.isSubsectionVisible(sub.getName())) continue;
                        
                        // The test is strict, so a subsection that would exactly fill the page
                        // width already starts a new subpage.
                        if(fp_pp(sub.getWidth()) + fullWidth < pageSz_device.getWidth()){
                            fullWidth+=fp_pp(sub.getWidth());
                        }else{
                            fullWidth=(iFixedSection != null ? fp_pp(iFixedSection.getWidth()) : 0 ) + fp_pp(sub.getWidth()); 
                            xCount++;
                        }
                    }
                }
            }
            
            if(xCount>subCount) subCount=xCount;
        }
        return subCount;
	}
    
	int fp_pp(int dimension_fp){
		return TNumbersFactory.createNumber(dimension_fp).multiply(ppFactor).asInt();
	}
	Point fp_pp(Point dimension_fp){
		return new Point(fp_pp(dimension_fp.x), fp_pp(dimension_fp.y));
	}
	TDimension fp_ppD(Point dimension_fp){
		return new TDimension(fp_pp(dimension_fp.x), fp_pp(dimension_fp.y));
	}
	TDimension fp_pp(TDimension dimension_fp){
		return new TDimension(fp_pp(dimension_fp.getWidth()), fp_pp(dimension_fp.getHeight()));
	}
	int getPagesCount(){
		return pages.size();
	}
	
	int getPagesCountOfOneCopy(){
		return onePrintPagesCount;
	}
	
	/**
	 * Index is zero-based over all pages and subpages of every copy; an index at or past the end
	 * throws NoSuchFieldException.
	 */
	TDocumentPrinterBookPage getPage(int index) throws NoSuchFieldException{
		if(getPagesCount() <= index)
			throw new NoSuchFieldException("Brak strony o podanym numerze");
		return pages.get(index);
	}

}
