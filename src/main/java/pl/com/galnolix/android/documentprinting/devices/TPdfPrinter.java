/*
 * Renders a document format and its data as a multi-page PDF file in the app's private files
 * directory, under a "pdf" folder. printDocument first checks the API level and builds a
 * TDocumentPrinterBook with a fixed page size. It then draws each book page onto its own
 * PdfDocument page through drawPagetoPdf. Finally it names the file after the sanitised document
 * number, or the report name, and writes the whole document out in one pass.
 */
package pl.com.galnolix.android.documentprinting.devices;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.utilitiesandroid.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class TPdfPrinter implements IDocumentPrinter {

    /**
     * Computed once, when the class is initialised, so TApp must already hold a context at that
     * moment; getFilePath returns this same folder.
     */
    private static String filePath = TApp.getContext().getFilesDir().toString() + "/pdf";
    /**
     * Serves as the minimum API level for printDocument and is also appended to the error message
     * when the check fails.
     */
    private static int targerVer = Build.VERSION_CODES.KITKAT;

    public TPdfPrinter()
            throws EDocumentPrintingException {
        super();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void printDocument(
            final IDocumentFormat documentFormat,                                           		//definicja formatu dokumentu
            final IDocumentPrintData dataSource,                                                    //dane do wydruku
            final int numberOfCopies,														//liczba kopii do wydruku
            final boolean asTemplate,                                                                       //jak szablon dokumentu (bez danych)
            final boolean printForReceptionOffice                                                   //przeznaczony dla biura obsługi klienta
    )
            throws EDocumentPrintingException {
        //sprawdź wersję systemu
        if (!TApp.getInstance().checkApiVersion(targerVer))
            throw new EDocumentPrintingException( TApp.getContext().getString(R.string.tpdfprinter_apiverwarning_msg) +" "+targerVer);
        //rozmiar papieru A4 (595x842 punkty)
        TDimension pagePP_A4;
        // Width is capped at 550 points and height is always 842. A 600-wide format gets 550x842
        // and a 400-wide one gets 400x842; this same size is used for the book pages and for each
        // PDF page.
        if (documentFormat.getWidth() > 550) pagePP_A4 = new TDimension(550, 842);
        else pagePP_A4 = new TDimension(documentFormat.getWidth(), 842);
        //zapisz do pliku
        OutputStream nameFile = null;
        //wygeneruj stronę dokumentu w formie tabeli z komórkami
        TDocumentPrinterBook book = null;
        // Any exception raised while laying out the book is logged as a warning, then rethrown
        // wrapped, with the original exception as its cause.
        try{
            book = new TDocumentPrinterBook(
                    documentFormat,
                    dataSource,
                    pagePP_A4,
                    numberOfCopies,
                    asTemplate,
                    printForReceptionOffice
            );
        }catch (Exception ex){
            //zarejestruj zdarzenie
            TApp.getEventJournal().logEvent(Level.WARNING, TApp.getInstance().getString(R.string.tpdfprinter_generation_error));
            throw new EDocumentPrintingException(TApp.getInstance().getString(R.string.tpdfprinter_generation_error), ex);
        }
        //create a new document
        PdfDocument document = new PdfDocument();
        //wyprowadź kolejne strony dokumentu
        try {
        // Each book page, across all copies, becomes one PDF page; pageNo counts from zero and is
        // also passed to the PageInfo builder.
        final int pagesCount = book.getPagesCount();
        for(int pageNo=0;pageNo<pagesCount;pageNo++){
            //pobierz stronę
            TDocumentPrinterBookPage page;
            try {
                page = book.getPage(pageNo);
            } catch (NoSuchFieldException e) {
                throw new EDocumentPrintingException(e.getMessage(),e);
            }
            //wydrukuj stronę
            final Paint p = new android.graphics.Paint();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pagePP_A4.getWidth(), pagePP_A4.getHeight(), pageNo).create();
            PdfDocument.Page pdfPage = document.startPage(pageInfo);
            // Each page is started, drawn and finished before the next one begins, because a
            // PdfDocument has only one page open at a time.
            page.drawPagetoPdf(pdfPage.getCanvas(), p);
            document.finishPage(pdfPage);
        }
        } catch (Throwable e) {
            document.close();
            throw e;
        }
        //wyprowadź nazwę dokumentu
        String name;
        //pobierz numerm dokumentu (moze zawierac niedozwolone znaki)
        String docNumber=getDocName(dataSource.getField("ds_General","uf_DocNumber"));
        // A document number starting with "%" selects the report name as the file name instead.
        if (docNumber.startsWith("%"))
        {
            //oznacz nazwe raportu
            name=getDocName(dataSource.getField("ds_General", "uf_ReportName"));
        }else
            //oznacz nazwe dokumentu
            name=docNumber;

        File folder = new File(filePath);
        // The result of mkdirs is ignored; it returns false when the folder already exists, and
        // that case is expected.
        folder.mkdirs();
        //otwórz plik
        File plik = new File(folder, name + ".pdf");
        // FileOutputStream truncates any existing file with the same name, so reprinting the same
        // number replaces the earlier PDF.
        try {
            nameFile = new BufferedOutputStream(new FileOutputStream(plik));
            // write the document content
            document.writeTo(nameFile);
        } catch (IOException e) {
            throw new EDocumentPrintingException(e.getMessage(),e);
        } finally {
            if (nameFile != null) {
                try {
                    nameFile.close();
                } catch (IOException e) {
                    //zarejestruj wyjątek
                    TApp.getEventJournal().logEvent(Level.WARNING, e.getMessage());
                }
            }
            document.close();
        }

    }

    public static String getFilePath() {
        return filePath;
    }

    /**
     * The result is the input with each "/" and each space turned into "_", so "FV 1/7" becomes
     * "FV_1_7". Both resource-name comparisons return that same string.
     */
    public static String getDocName(String docNumber) {
        String returnValue = docNumber.replaceAll("/", "_");
        returnValue = returnValue.replace(" ", "_");
        if (returnValue.equals(TApp.getInstance().getString(R.string.receiptReportDocName)))
            return returnValue;
        else
        if (returnValue.equals(TApp.getInstance().getString(R.string.invoiceReportDocName)))
            return returnValue;

        return returnValue;
    }

}
