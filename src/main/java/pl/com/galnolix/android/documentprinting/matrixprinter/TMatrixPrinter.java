package pl.com.galnolix.android.documentprinting.matrixprinter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.documentprinting.textprinter.TTextPrinterParams;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormatSection;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * <p/>
 * Obsługa drukarki igłowej.
 * <p/>
 * TMatrixPrinter przyjmuje komendy drukowania w postaci sekcji formatu wydruku.
 */
public class TMatrixPrinter implements IMatrixPrinter {

    /** Tryb pracy drukarki */
    enum PRINTER_MODE {prn_os, prn_sp};


    // Parametry drukarki
    // ======================================================

    /** Nazwa portu komunikacyjnego */
    private String cfgPort;

    /** Nazwa portu używana przy otwieraniu połączenia */
    private final String cfgPortName;

    /** Ilość linii na stronie wydruku */
    private int cfgLinesPerPage;

    // Sekwencje sterujące

    /** Sekwencja inicjująca drukarkę */
    private byte[] seqInitPrinter;

    /** Normalna wielkość czcionki */
    private byte[] seqNormal;

    /** Wydruk drobnym pismem */
    private byte[] seqCondensed;

    /** Wydruk w podwójnej szerokości */
    private byte[] seqDoubleWidth;

    /** Wydruk wytłuszczony */
    private byte[] seqBold;

    /** Powrót karetki bez przesunięcia do następnej linii */
    private byte[] seqCarriageReturn;

    /** Przesunięcie karetki do następnej linii */
    private byte[] seqNextLine;

    /** Przesunięcie karetki do następnej strony */
    private byte[] seqNextPage;

    /** Sekwencja otwarcia szuflady */
    private byte[] seqOpenDrawer;

    /** Wysłanie sygnału dźwiekowego */
    private byte[] seqMakeSound;


    /** Strona kodowa używana przez drukarkę */
    private TTools.PlCharSet cfgCharSet;


    /** Sposób komunikacji z drukarką */
    private PRINTER_MODE mode;


        // Strumienie zwiazane z drukarką
    // ======================================================

    /** Strumień wyjściowy do drukarki */
    private OutputStream prnOS = null;

    /** Port szeregowy obsługujący drukarkę */
    private ISerialPort prnSP = null;


        // Dane do drukowania analizowane przez obiekt drukarki
    // ======================================================

    /** Sekcja nagłówka wydruku na 2 i kolejnych stronach */
    private IMatrixFormatSection    secNotFirstPageHeader =  null;

    /** Sekcja stopki strony */
    private IMatrixFormatSection    secPageFooter = null;

    /** Sekcja nagłówka tabeli */
    private IMatrixFormatSection    secTableHeader = null;


    // Dla aktywnego wydruku
    // ======================================================

    /** Numer wydrukowanej strony */
    private int                     currentPageNo = 1;

    /** Nazwa wydrukowanej kopii wydruku */
    private String                  currentCopyName = "";



    // Pozostałe pola prywatne obiektu
    // ======================================================

    /** Dziennik zdarzeń */
    private final IEventJournal log;




    // konstruktor/destruktor
    // ==========================================================================

    /**
     * Konstruktor drukarki z parametrami z pliku parametrów aplikacji.
     *
     * @param params parametry aplikacji
     */
    public TMatrixPrinter(final TTextPrinterParams params,
                          final IEventJournal journal,
                          final ISerialPort prnSP){

        // Dziennik zdarzeń
        this.log = EventJournalFactory.createTypeDependentEventJournal("", journal);

        // Wczytanie konfiguracji
        cfgPort =  params.prPort;

        // Analiza nazwy portu wejściowego
        if ((cfgPort.contains("") && cfgPort.contains("Port:")) ||
            cfgPort.contains("UNIX") || cfgPort.contains("ttys") || cfgPort.startsWith("") ||
            cfgPort.startsWith("FTDIAccessory") || cfgPort.startsWith("Bluetooth") ||
            cfgPort.startsWith("")){
            mode = PRINTER_MODE.prn_sp;
        }else{
            mode = PRINTER_MODE.prn_os;
        }

        // nazwa portu
        cfgPortName =  cfgPort;


        // Port szeregowy
        this.prnSP = prnSP;

        // Ilość linii na stronie
        cfgLinesPerPage = TTools.parseInt(params.prLinesPerPage, 59);

        // Sekwencja ustawiająca normalną wielkość czcionki
        seqNormal = TTools.hexString2Bytes(params.prSeqNormal, new byte[0]);

        // Sekwencja ustawiająca wydruk skondensowany
        seqCondensed   = TTools.hexString2Bytes(params.prSeqCondensed, new byte[0]);

        // Sekwencja ustawiająca wydruk w dwukrotnej szerokości
        seqDoubleWidth = TTools.hexString2Bytes(params.prSeqDoubleWidth, new byte[0]);

        // Sekwencja ustawiająca wydruk wytłuszczony
        seqBold        = TTools.hexString2Bytes(params.prSeqBold, new byte[0]);

        // Sekwencja powrotu karetki
        seqCarriageReturn = TTools.hexString2Bytes(params.prSeqCarriageReturn, new byte[0]);

        // Sekwencja przejścia do nowej linii
        seqNextLine = TTools.hexString2Bytes(params.prSeqNextLine, new byte[0]);

        // Sekwencja nowej strony
        seqNextPage = TTools.hexString2Bytes(params.prSeqNextPage, new byte[0]);

        // Sekwencja inicjująca drukarkę
        seqInitPrinter = TTools.hexString2Bytes(params.prSeqInitPrinter, new byte[0]);

        // Sekwencja otwarcia szuflady
        seqOpenDrawer = TTools.hexString2Bytes(params.prSeqOpenDrawer, new byte[0]);

        // Sekwencja dźwiękowego alertu
        seqMakeSound = new byte[0];

        // Strona kodowa
        String prCharset = params.prCharset;
        TTools.PlCharSet charset = TTools.PlCharSet.ASCII;
        try{
            charset = TTools.PlCharSet.valueOf(prCharset);
        }catch (IllegalArgumentException e) {
            log.logEvent(Level.SEVERE, "Nieprawid\u0142owa strona kodowa: " + prCharset);
        }
        cfgCharSet = charset;


    }


    /**
     * Konstruktor drukarki ze wskazaniem sekcji z parametrami.
     *
     * @param params parametry z pliku konfiguracyjnego
     */
    public TMatrixPrinter(final ISIngleSectionConfigParams params,
                          final IEventJournal journal,
                          final ISerialPort prnSP){
        // Dziennik zdarzeń
        this.log = EventJournalFactory.createTypeDependentEventJournal("", journal);

        // Wczytanie konfiguracji
        cfgPort =  params.readParamAsStringWithDefault("Port", "");

        // Analiza nazwy portu wejściowego
        if ((cfgPort.contains("") && cfgPort.contains("Port:")) ||
            cfgPort.contains("UNIX") || cfgPort.contains("ttys") || cfgPort.startsWith("") ||
            cfgPort.startsWith("FTDIAccessory") || cfgPort.startsWith("Bluetooth") ||
            cfgPort.startsWith("")){
            mode = PRINTER_MODE.prn_sp;
        }else{
            mode = PRINTER_MODE.prn_os;
        }

        // nazwa portu
        cfgPortName =  cfgPort;


        // Port szeregowy
        this.prnSP = prnSP;

        // Sekwencje sterujące
        try {
            // Ilość linii na stronie
            cfgLinesPerPage = params.readParamAsIntWithDefault("LinesPerPage", 59);

            // Sekwencja ustawiająca normalną wielkość czcionki
            seqNormal = params.readParamAsByteTabWithDefault("SeqNormal", new byte[] {});

            // Sekwencja ustawiająca wydruk skondensowany
            seqCondensed = params.readParamAsByteTabWithDefault("SeqCondensed", new byte[0]);

            // Sekwencja ustawiająca wydruk w dwukrotnej szerokości
            seqDoubleWidth = params.readParamAsByteTabWithDefault("SeqDoubleWidth", new byte[0]);

            // Sekwencja ustawiająca wydruk wytłuszczony
            seqBold        = params.readParamAsByteTabWithDefault("SeqBold", new byte[] {});

            // Sekwencja powrotu karetki
            seqCarriageReturn = params.readParamAsByteTabWithDefault("SeqCarriageReturn", new byte[0]);

            // Sekwencja przejścia do nowej linii
            seqNextLine = params.readParamAsByteTabWithDefault("SeqNextLine", new byte[] {});

            // Sekwencja nowej strony
            seqNextPage = params.readParamAsByteTabWithDefault("SeqNextPage", new byte[] {});

            // Sekwencja inicjująca drukarkę
            seqInitPrinter = params.readParamAsByteTabWithDefault("SeqInitPrinter", new byte[0]);

            // Sekwencja otwarcia szuflady
            seqOpenDrawer = params.readParamAsByteTabWithDefault("SeqOpenDrawer", new byte[] {});

            // Sekwencja dźwiękowego alertu
            seqMakeSound = params.readParamAsByteTabWithDefault("SeqMakeSound", new byte[0]);
        }catch (Exception e) {
            // Nieprawidłowa sekwencja sterująca
            log.logEvent(Level.SEVERE, "B\u0142\u0105d w parameterach steruj\u0105cych: " + e.getMessage());

            // ... ustalono wartości domyślne
            cfgLinesPerPage = 59;
            seqNormal = new byte[0];
            seqCondensed   = new byte[0];
            seqDoubleWidth = new byte[0];
            seqBold        = new byte[0];
            seqCarriageReturn = new byte[0];
            seqNextLine = new byte[0];
            seqNextPage = new byte[0];
            seqInitPrinter = new byte[0];
            seqOpenDrawer = new byte[0];
            seqMakeSound = new byte[0];
        }

        // Strona kodowa
        String charsetStr = params.readParamAsStringWithDefault("Charset", TTools.PlCharSet.ASCII.toString());
        TTools.PlCharSet charset = TTools.PlCharSet.ASCII;
        try{
            charset = TTools.PlCharSet.valueOf(charsetStr);
        }catch (IllegalArgumentException e) {
            log.logEvent(Level.SEVERE, "Nieprawid\u0142owa strona kodowa: " + charsetStr);
        }
        cfgCharSet = charset;
    }






    // Implementacja interfejsu IMatrixPrinter
    // ======================================================

    /**
     * Procedura wydruku dokumentu.
     * @param format format
     * @param data dane do wydruku w formacie
     * @throws pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException jeśli zajdzie błąd podczas wykonywania wydruku
     */
    @Override
    public void printDocument(final IMatrixFormat format,
                              final IDocumentPrintData data)
            throws EDocumentPrintingException {

        try {
            try {

                // Stopka i nagłówki stron pochodzą tylko z formatu bieżącego dokumentu
                secNotFirstPageHeader = null;
                secPageFooter = null;
                secTableHeader = null;

                // Dla wszystkich kopii
                for( int copyNo = 0; copyNo < format.getCopies().length; copyNo++ ){

                    // Początkowa strona
                    currentPageNo = 1;

                    // Nazwa kopii
                    currentCopyName = format.getCopies()[copyNo];

                    // Iteracja przez sekcje
                    int sectionY = 0;
                    for (IMatrixFormatSection section : format.getSections()){

                        switch (section.getSectionType()) {

                            case Basic:
                                // Sekcja wydruku podstawowego

                                // Czy sekcja jest niepusta?
                                if( data.getSectionRepetitionY(section.getSectionName()) != 0 ){
                                    // Wystarczająca ilość miejsca na stronie
                                    sectionY = checkForFreePlace(sectionY, section.getLines().length, data);

                                    // Wydruk sekcji
                                    printSection(section, -1, data);

                                    // Informacja o zajęciu miejsca w sekcji
                                    sectionY += section.getLines().length;
                                }
                                break;

                            case TableHeader:
                                // Sekcja nagłówka tabeli

                                // Czy sekcja jest niepusta?
                                if( data.getSectionRepetitionY(section.getSectionName()) != 0 ){
                                    // Wystarczająca ilość miejsca na stronie
                                    sectionY = checkForFreePlace(sectionY, section.getLines().length, data);

                                    // Wydruk nagłówka
                                    printSection(section, -1, data);

                                    // Informacja o zajęciu miejsca w sekcji
                                    sectionY += section.getLines().length;
                                }

                                // Nagłówek będzie używany w przypadku potrzeby kontynuacji wydruku tabeli
                                secTableHeader = section;
                                break;

                            case TableLine:
                                // Sekcja wierszy tabeli

                                // Dla wszystkich elementów tabeli
                                for( int lineY = 0; lineY < data.getSectionRepetitionY(section.getSectionName()); lineY++ ){
                                    // Wystarczająca ilość miejsca na stronie
                                    sectionY = checkForFreePlace(sectionY, section.getLines().length, data);

                                    // Wydruk sekcji
                                    printSection(section, lineY, data);

                                    // Informacja o zajęciu miejsca w sekcji
                                    sectionY += section.getLines().length;
                                }
                                break;

                            case TableFooter:
                                // Sekcja stopki tabeli

                                // Nagłówek tabeli nie będzie używany w przypadku potrzeby kontynuacji wydruku tabeli
                                secTableHeader = null;

                                // Czy sekcja jest niepusta?
                                if( data.getSectionRepetitionY(section.getSectionName()) != 0 ){
                                    // Wystarczająca ilość miejsca na stronie
                                    sectionY = checkForFreePlace(sectionY, section.getLines().length, data);

                                    // Wydruk sekcji
                                    printSection(section, 0, data);

                                    // Informacja o zajęciu miejsca w sekcji
                                    sectionY += section.getLines().length;
                                }
                                break;

                            case PageFooter:
                                // Sekcja stopki strony

                                // Sekcja będzie używana przy przejściu do kolejnej strony
                                secPageFooter = section;
                                break;

                            case NotFirstPageHeader:
                                // Sekcja nagłówka na 2 i kolejnych stronach

                                // Sekcja będzie używana przy przejściu do kolejnej strony
                                secNotFirstPageHeader = section;
                                break;
                        }
                    }

                    printLineFormatted("");

                    // Pauza między kolejnymi kopiami
                    TTools.sleep(500);
                }

            } finally {
                // Zwolnienie zasobów drukarki
                closePrinter();
            }
        } catch(Throwable e) {
            // Komunikat błędu
            throw new EDocumentPrintingException(TApp.getContext().getString(R.string.tmtrxprn_printing_error));
        }
    }


    /**
     * Otwarcie szuflady na pieniądze podłączonej do drukarki.
     */
    @Override
    public void openDrawer() {

        try {

            printLineFormatted("");

        } catch(EDocumentPrintingException e) {
            // Komunikat błędu
            log.logEvent(Level.SEVERE, "B\u0142\u0105d przy pr\u00f3bie otwarcia szuflady na drukarce ig\u0142owej", e);
        } finally {
            // Zwolnienie zasobów drukarki
            closePrinter();
        }
    }


    /**
     * Zwolnienie zasobów drukarki.
     */
    @Override
    public void dispose(){
        // Likwidacja połączenia drukowania
        closePrinter();
    }






    // Metody prywatne
    // ======================================================

    /**
     * Inicjacja drukarki.
     */
    private void initPrinter()
            throws EDocumentPrintingException {

        try {

            // Otwarcie połączenia z wybraną drukarką
            if (mode == PRINTER_MODE.prn_os) {
                prnOS = new FileOutputStream(cfgPortName);
            } else {
                if( !prnSP.isActive() ){
                    prnSP.open(cfgPortName);
                    // Czas bezczynności
                    prnSP.setTimeout(500);
                }
            }

            // Inicjacja drukarki
            sendLine(TTools.strLSBBytes(seqInitPrinter));

            // Normalna postać czcionki
            sendLine(TTools.strLSBBytes(seqNormal));

        }catch(Exception e) {
            throw new EDocumentPrintingException(
                    "B\u0142\u0105d otwarcia portu drukarki: " + cfgPortName, e);
        }
    }


    /**
     * Zwolnienie połączenia z drukarką.
     */
    private void closePrinter() {

        if (prnOS != null) {
            try {
                prnOS.close();
                prnOS = null;
            } catch (IOException e) {
                log.logEvent(Level.WARNING,"B\u0142\u0105d podczas zamykania portu drukarki", e);
            }
        }
        if( prnSP.isActive() ){
            prnSP.close();
        }
    }


    /**
     * Wysłanie linii na drukarkę.
     * @param line linia wysyłana na drukarkę
     * @throws EDocumentPrintingException jeśli wystąpi błąd wysyłania linii na drukarkę
     */
    private void sendLine(String line)
            throws EDocumentPrintingException {

        if (prnOS == null && mode == PRINTER_MODE.prn_os) {
            initPrinter();
        }
        if (!prnSP.isActive() && mode == PRINTER_MODE.prn_sp) {
            initPrinter();
        }

        try {

            // Wysłanie linii
            if (mode == PRINTER_MODE.prn_os) {
                prnOS.write(TTools.strLSBBytes(line));
                prnOS.flush();
            } else {
                // Puste linie nie są wysyłane na port szeregowy
                if (line.length() > 0) {
                    prnSP.write(TTools.strLSBBytes(line), true);
                }
            }

        } catch (IOException e) {
            throw new EDocumentPrintingException(e.getMessage(), e);
        }catch (ESerialPortException e){
            throw new EDocumentPrintingException(e.getMessage(), e);
        }
    }


    /**
     * Wysłanie linii tekstowej na drukarkę.
     * @param line linia tekstowa
     * @throws EDocumentPrintingException jeśli wystąpi błąd wysyłania linii na drukarkę
     */
    private void printLineFormatted(final String line)
            throws EDocumentPrintingException {

        sendLine( replaceSeqences(line) );
    }


    /**
     * Wysłanie linii tekstowej na drukarkę.
     * @param line linia tekstowa
     * @param sectionName nazwa sekcji
     * @param lineNo numer wiersza tabeli (-1 dla sekcji nienależących do tabeli)
     * @throws EDocumentPrintingException jeśli wystąpi błąd wysyłania linii na drukarkę
     */
    private void printLineFormatted(final String line,
                                    final String sectionName,
                                    final int lineNo,
                                    final IDocumentPrintData data)
            throws EDocumentPrintingException {

        sendLine( replaceSeqences( replaceDynamicFields(line, sectionName, lineNo, data) ) );
    }


    /**
     * Sprawdzenie dostępnego miejsca na aktualnej stronie.
     *
     * @param sectionY aktualna pozycja Y na stronie
     * @param sectionHeight wysokość drukowanej sekcji
     * @return aktualna pozycja Y na stronie (może się zmienić po zmianie strony)
     * @throws EDocumentPrintingException jeśli wystąpi błąd podczas przejścia do nowej strony
     */
    private int checkForFreePlace(int sectionY,
                                  int sectionHeight,
                                  final IDocumentPrintData data)
            throws EDocumentPrintingException {

        // Kiedy należy przejść do nowej strony?
        int newPageY = cfgLinesPerPage - (secPageFooter == null ? 0 : secPageFooter.getLines().length);

        // Sprawdzenie dostępnego miejsca na aktualnej stronie
        if (sectionY + sectionHeight > newPageY) {
            // Przejście do nowej strony
            sectionY = nextPage(sectionY, data);
        }

        return sectionY;
    }


    /**
     * Wydruk sekcji.
     * @param section wskazanie sekcji
     * @param lineY numer linii tabeli (-1 dla sekcji nienależących do tabeli)
     * @throws EDocumentPrintingException jeśli wystąpi błąd podczas wydruku sekcji
     */
    private void printSection(final IMatrixFormatSection section,
                              final int lineY,
                              final IDocumentPrintData data)
            throws EDocumentPrintingException {

        // Wydruk sekcji
        for (String line : section.getLines()) {
            printLineFormatted(line, section.getSectionName(), lineY, data);
        }
    }


    /**
     * Przejście do nowej strony.
     * @param sectionY bieżąca pozycja Y
     * @return bieżąca pozycja Y
     */
    private int nextPage(int sectionY, final IDocumentPrintData data)
            throws EDocumentPrintingException {

        // Dopełnienie strony stopką
        if (secPageFooter != null) {

            // Dopełnienie strony do miejsca stopki
            while (sectionY + secPageFooter.getLines().length <  cfgLinesPerPage) {
                printLineFormatted("");
                sectionY++;
            }

            // Wydruk stopki na bieżącej stronie
            printSection(secPageFooter, -1, data);
        }

        printLineFormatted("");

        // Zwiększenie numeru strony
        currentPageNo++;
        sectionY = 0;

        // Wydruk nagłówka strony na 2 i kolejnych stronach
        if (secNotFirstPageHeader != null) {
            sectionY += secNotFirstPageHeader.getLines().length;
            printSection(secNotFirstPageHeader, -1, data);
        }

        // Wydruk nagłówka tabeli na nowej stronie
        if (secTableHeader != null) {
            sectionY += secTableHeader.getLines().length;
            printSection(secTableHeader, -1, data);
        }

        return sectionY;
    }


    /**
     * Procedura zastąpienia dynamicznych elementów formatu odpowiednimi elementami
     * wiersza danych.
     * @param line linia formatowaneg dokumentu
     * @param sectionName nazwa sekcji
     * @param lineNo numer wiersza tabeli (-1 dla sekcji nienależących do tabeli)
     */
    private String replaceDynamicFields(final String line,
                                        final String sectionName,
                                        final int lineNo,
                                        final IDocumentPrintData data){

        // Linia do przekonwertowania
        final StringBuilder lineConverted = new StringBuilder(line);

        // Dynamiczne podstawienie znaków do formatu szablonu dokumentu
        replaceDynamicField(lineConverted, "", sectionName, lineNo, data);
        replaceDynamicField(lineConverted, "", sectionName, lineNo, data);
        replaceDynamicField(lineConverted, "", sectionName, lineNo, data);

        return lineConverted.toString();
    }


    /**
     * Podmiana struktur dynamicznych danego rodzaju.
     * @param lineConverted linia przekształcana (struktury są zastępowane przetworzonymi wartościami)
     * @param variableValue wartość wskazująca na strukturę dynamiczną
     * @param sectionName nazwa sekcji
     * @param lineNo numer wiersza tabeli (-1 dla sekcji nienależących do tabeli)
     */
    private void replaceDynamicField(final StringBuilder lineConverted,
                                     final String variableValue,
                                     final String sectionName,
                                     final int lineNo,
                                     final IDocumentPrintData data){

        while (lineConverted.toString().contains(variableValue)) {
            final int lineStart = lineConverted.indexOf(variableValue);
            String txtField = "";
            for (int i = lineStart+1; i < lineConverted.length(); i++) {
                if(lineConverted.charAt(i) == '@') {
                    txtField = lineConverted.substring(lineStart, i+1);
                    break;
                }
            }
            txtField = txtField.length() == 0 ? variableValue : txtField;

            // Procedura tworząca string pola formularza danych
            String fieldValue = createTxtField(txtField, sectionName, lineNo, data);

            // Podstawienia ustalonej wartości do wydruku
            lineConverted.delete(lineStart, lineStart + txtField.length());
            lineConverted.insert(lineStart, fieldValue);
        }
    }


    /**
     * Procedura tworząca string z pola formularza danych (o strukturze txtfield).
     * @param txtField struktura pola
     * @param sectionName nazwa sekcji
     * @param lineNo numer wiersza tabeli (-1 dla sekcji nienależących do tabeli)
     * @return stringa utworzona ze struktury pola
     */
    private String createTxtField(final String txtField,
                                  final String sectionName,
                                  final int lineNo,
                                  final IDocumentPrintData data){

        String strValue = ""; // ...text pola

        try {

            if (txtField.startsWith("@") && txtField.endsWith("@")){

                // Wydzielenie nazwy pola, z zabezpieczeniem separatorów w cudzysłowach
                final String txtFld = txtField.substring(1, txtField.length()-1);
                final String minuteStuczka = "@separator@";
                final String tFld = txtFld.replace("','", minuteStuczka);
                String[] parts = TTools.strSplit( tFld, "," );

                // = 3 bo podział = Format + Długość + Nazwa
                if(parts.length == 3){

                    // Sformatowane pole
                    String value = "";
                    int size = Integer.valueOf(parts[1].trim());
                    String txt = parts[2].trim().replace(minuteStuczka, "','");

                    // Dzielenie nazw pól gdy jest więcej niż jedno pole, po 'plus'
                    // ... czyli złożenie w jedną wartość
                    String[] prts = TTools.strSplit(txt, "[+]");
                    if(prts.length == 1){

                        // Nazwa pola występuje jako pojedyncza wartość
                        txt = prts[0].trim();

                        if(txt.startsWith("'") && txt.endsWith("'")){
                            // Tekst wartości domyślnej
                            value = txt.substring(1, txt.length() - 1);
                        } else {
                            // Odczytanie wartości z nazwy pola
                            value = getField(data, sectionName, txt, lineNo);
                        }
                    } else {
                        // Zbudowanie wartości pola jako złożenie wartości pojedynczych pól
                        StringBuilder sb = new StringBuilder();
                        for(String val : prts){
                            txt = val.trim();

                            if(txt.startsWith("'") && txt.endsWith("'")){
                                // Tekst wartości domyślnej
                                sb.append(txt.substring(1, txt.length() - 1));
                            } else {
                                // Odczytanie wartości z nazwy pola
                                sb.append(getField(data, sectionName, txt, lineNo));
                            }
                        }
                        value = sb.toString();
                    }

                    // Ograniczenie maksymalnyej wielkości stringu
                    value = TTools.strMax(value, size);

                    // Edycja formatująca pola
                    if( txtField.startsWith("") ) {
                        // Uzupełnienie lewostronne do pełnej szerości
                        value = TTools.strMinMax(value, size, size, ' ');

                    } else if( txtField.startsWith("") )  {
                        // Ustawienie prawostronne
                        while(value.length() < size){
                            value = " " + value;
                        }

                    } else if( txtField.startsWith("") )  {
                        // Wyrównanie do środka
                        final int diff = size - value.length();
                        if(diff > 0){
                            int lf = diff/2;
                            // Brakujące znaczniki wypełniamy spacjami
                            for(int i = 0; i < lf; i++){
                                value = value + " ";
                            }
                            while(value.length() < size){
                                value = " " + value;
                            }
                        }
                    }

                    // Zwrócenie wartości
                    strValue = value;
                } else {
                    throw new Exception();
                }
            } else {
                throw new Exception();
            }

        }catch(Throwable t) {
            // Komunikat błędu
            String message = String.format("B\u0142\u0105d podstawienia zmiennej na wydruku.\nField: %s, Section: %s, LineNo: %d\n%s", txtField, sectionName, lineNo,  t.getMessage());
            log.logEvent(Level.SEVERE, message, t);
        }

        return strValue;
    }


    /**
     * Odczyt wartości pola
     *
     * @param data dane do wydruku
     * @param sectionName nazwa sekcji
     * @param fieldName nazwa pola
     * @param lineNo numer wiersza tabeli (-1 dla sekcji nienależących do tabeli)
     * @return wartość pola
     */
    private String getField(IDocumentPrintData data, final String sectionName, final String fieldName, int lineNo){

        if(fieldName.equals("PageNo")){
            return String.valueOf(currentPageNo);

        }else if(fieldName.equals("CopyName")){
            return currentCopyName;

        }else{
            if(lineNo < 0){
                // Wartość z sekcji nienależącej do tabeli
                return data.getField(sectionName, fieldName);

            }else{
                // Wartość z sekcji należącej do tabeli
                return data.getFieldRepeatable(sectionName, lineNo, 0, fieldName);
            }
        }
    }


    /**
     * Procedura zastąpiąca sekwencje sterująjąca w linii do wydruku.
     * @param line linia do wydruku do sprawdzenia
     */
    private String replaceSeqences(String line){

        String txt = convertPl(line);

        // Ustawienie normalnej wielkości czcionki
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqNormal));
        }

        // Ustawienie wydruku skondensowanego
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqCondensed));
        }

        // Ustawienie podwójnej szerokości
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqDoubleWidth));
        }

        // Ustawienie wydruku wytłuszczonego
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqBold));
        }

        // Powrót karetki bez przesunięcia do następnej linii
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqCarriageReturn));
        }

        // Przesunięcie karetki do następnej linii
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqNextLine));
        }

        // Przesunięcie karetki do następnej strony
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqNextPage));
        }

        // Otwarcie szuflady
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqOpenDrawer));
        }

        // Sekwencja dźwiękowego alertu
        if (txt.contains("")) {
            txt = txt.replace("", TTools.strLSBBytes(seqMakeSound));
        }

        // Podstawienie znaku o kodzie podanym szesnastkowo
        while (txt.contains("")) {
            final StringBuilder newTxt = new StringBuilder(txt);
            final int lineStart = txt.indexOf("");
            final String hexStr = txt.substring(lineStart + 2, lineStart + 4);
            final char chr = (char)Integer.valueOf(hexStr, 16).intValue();
            newTxt.delete(lineStart, lineStart + 5);
            newTxt.insert(lineStart, chr);
            txt = newTxt.toString();
        }

        return txt;
    }


    /**
     * Procedura konwersji polskich znaków z obsługą zmiany strony kodowej z UTF8 do strony
     * używanej przez drukarkę.
     * @param line linia przeznaczona do wydruku
     * @return tekst po przekształceniach wyświetlenia polskich znaków
     */
    private String convertPl(final String line) {
        return TTools.convertPl(line, TTools.PlCharSet.UTF8, cfgCharSet);
    }



}
