package pl.com.galnolix.fiscalprinter;

import java.util.HashMap;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa do obsługi drukarki fiskalnej Thermal.
 */
class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter {

    /**
     * Ostatnio odczytany status drukarki
     */
    protected TStatusThermal 
            status = new TStatusThermal(); 

    /**
     * całkowita wartość paragonu
     */
    protected INumber total = TNumbersFactory.createNumber(0);
    
    /**
     * całkowita wartość rabatów udzielonych
     */
    protected INumber totalDiscount = TNumbersFactory.ZERO;

    /**
     * Dodatkowy komunikat do błędu drukarki
     */
    protected interface ISuplementaryMessage {

        /**
         * True means getMessage replaces the table text for this error number.
         */
        boolean consumed();

        String getMessage();
    }

    /**
     * Zwraca oznaczenie stawki podanej jako vatRate.
     *
     *
     * @return litera 'A', litera 'B', litera 'C'
     * @throws EFiscalPrinterException
     */
    @Override
    protected char vatLetter(IFPVatRate vatRate) throws EFiscalPrinterException {

        final char letter = vatRate.getLetter();
        // An explicit letter from A to F, or Z, is used as given without checking it against the
        // printer table.
        if ((letter >= 'A' && letter <= 'F') || letter == 'Z') {
            return letter;
        }
        // A tax-free rate always maps to 'Z', whatever its value.
        if (vatRate.isTaxFree()) {
            return 'Z';
        } else {
            // Indexes 0 to 6 of the last read PTU table map to 'A' to 'G'. A value matching index
            // 2 gives 'C'. The result depends on the status last read.
            for (char i = 0; i < 7; i++) {
                if (vatRate.getValue().compareTo(status.ptu[i]) == 0) {
                    return (char) ('A' + i);
                }
            }
        }
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Stawka_VAT_tego_towaru_nie_jest_zdefiniowana_na_drukarce."));
    }

    /**
     * konwersja napisu z UTF8 do kodowania Mazovia przekazywanego do drukarki
     *
     * @see TTools.PlCharSet
     */
    @Override
    protected String convertPl(String s) {
        return TTools.convertPl(s, TTools.PlCharSet.UTF8, TTools.PlCharSet.MAZOVIA);
    }

    @Override
    protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errorType, int errNo) {

        final String[] errorDesc = new String[]{
            /*00*/Messages.getInstance().getString("TFiscalPrinterThermal102.(brak_szczegolow)"),
            /*01*/Messages.getInstance().getString("TFiscalPrinterThermal102.Nie_zainicjowany_zegar_RTC"),
            /*02*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_CRC"),
            /*03*/Messages.getInstance().getString("TFiscalPrinterThermal102.Zla_ilosc_parametrow"),
            /*04*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_danych"),
            /*05*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_zegara_RTC_(nie_mozna_po_raporcie_dobowym_zmienic_czasu_wiecej,_niz_raz)"),
            /*06*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odczytu_totalizerow"),
            /*07*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_FSK_(nie_mozna_zmienic_czasu_na_wczesniejszy_niz_ostatni_raport_fiskalny)"),
            /*08*/Messages.getInstance().getString("TFiscalPrinterThermal102.Niezerowe_totalizery"),
            /*09*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_operacji_I/O"),
            /*10*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_zmiany_czasu"),
            /*11*/Messages.getInstance().getString("TFiscalPrinterThermal102.Niepoprawna_wartosc_podatku"),
            /*12*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_naglowka_I_"),
            /*13*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_fiskalizacji"),
            /*14*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_naglowka_II"),
            /*15*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_linii_naglowka"),
            /*16*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_nazwa"),
            /*17*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_ilosc"),
            /*18*/Messages.getInstance().getString("TFiscalPrinterThermal102.Ten_towar_nie_moze_byc_sprzedany_w_tej_stawce_VAT._Zmien_nazwe,_stawke_VAT,_lub_usun_towar_z_paragonu"),
            /*19*/Messages.getInstance().getString("TFiscalPrinterThermal102.Bledna_cena"),
            /*20*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wartosci_brutto"),
            /*21*/Messages.getInstance().getString("TFiscalPrinterThermal102.Wylaczony_tryb_transakcji"),
            /*22*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_storno"),
            /*23*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_ilosci_linii"),
            /*24*/Messages.getInstance().getString("TFiscalPrinterThermal102.Pelny_bufor"),
            /*25*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_terminala/kasjera"),
            /*26*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wplaty"),
            /*27*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_total"),
            /*28*/Messages.getInstance().getString("TFiscalPrinterThermal102.Przepelnienie_total"),
            /*29*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_transakcji"),
            /*30*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wplaty"),
            /*31*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_gotowki"),
            /*32*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_odejmowania"),
            /*33*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_napisu_zmiana"),
            /*34*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_kwoty_i_napisu"),
            /*35*/Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_stan_totalizerow"),
            /*36*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_daty_zapisu_(istnieje_juz_raport_fiskalny_w_tym_dniu,_a_totalizery_sa_zerowe)"),
            /*37*/Messages.getInstance().getString("TFiscalPrinterThermal102.Przerwana_operacja"),
            /*38*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_nazwy"),
            /*39*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_oznaczenia_PTU"),
            /*40*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pamieci_RAM"),
            /*41*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_kasy"),
            /*42*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_kasjera"),
            /*43*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nr_paragonu"),
            /*44*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kontrahent"),
            /*45*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_terminal"),
            /*46*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_nazwa_karty"),
            /*47*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_numer_karty"),
            /*48*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_miesiac"),
            /*49*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_rok"),
            /*50*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kod_autoryz"),
            /*51*/Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_pola_kwota"),};
 
        String plainMessage = Messages.getInstance().getString("TFiscalPrinterThermal102.nieznany_blad_przeslany_przez_drukarke");
        // A consumed supplementary message takes precedence over the table. Subclasses must give
        // the same answer on both calls for one number.
        if (getSuplementaryMessage(errNo).consumed()) {
            plainMessage = getSuplementaryMessage(errNo).getMessage();
        } else if (errNo < errorDesc.length) {
            plainMessage =  errorDesc[errNo];
        }
        // The number is logged zero-padded to three digits, so 7 appears as "007 ".
        debugIt("DF:", "### errno: "+ String.format("%03d ",errNo) +"(" + plainMessage + ")", 0);
        return new TFPErrorDescription(errorType, errNo, plainMessage);
    }
    
    /**
     * <p>Zwraca dodatkowy komunikat do błędu, oparty na jego numerze.
     * Domyślnie brak dodatkowego komunikatu.</p>
     * 
     * @param number numer błedu
     * @return obiekt
     */
    protected ISuplementaryMessage getSuplementaryMessage(final int number) {

        // By default nothing is consumed, so the error table text is used. Subclasses override
        // this to supply their own texts.
        return new ISuplementaryMessage() {
            @Override
            public boolean consumed() {
                return false;
            }

            @Override
            public String getMessage() {
                return "";
            }
        };

    }

    @Override
    protected void debugIt(String prefix, String msg, int id) {
        final String m = new String(msg);
        // ESC and CR are shown as markers so that protocol frames stay readable on one log line.
        super.debugIt(prefix, m.replaceAll("\u001b", "<ESC>").replaceAll("\r", "<CR>"), id);
    }

    @Override
    protected void finalize() {
        // The printer connection is closed when the object is finalized.
        closeConnection();
    }

    /**
     * Wystawia jeden lub kilka rabatów.
     *
     * @param item nie używane
     * @param addAsLastItem nie używane
     * @param printDiscountLabel nie używane
     * @param discounts poszczególne rabaty a w zasadzie zniżki albo podwyżki bo
     * sam rozpoznaje ujemne jako podwyżki
     * @throws EFiscalPrinterException
     */
    @Override
    public void printAddItemDiscount(IFPTransactionId item, IFPItemDiscount[] discounts, boolean addAsLastItem, boolean printDiscountLabel) throws EFiscalPrinterException {

        // The totalizers are read once, and this local copy is lowered after each accepted
        // discount, so later discounts in the same rate are checked against the reduced value.
        final TStatusThermal statusThermal = readStatusReceiptTotalizers();
        final HashMap<Integer, TFPItemDiscount> discountsSet = new HashMap<>();

        for (IFPItemDiscount discount : discounts) {
            
            // Zero discounts are skipped entirely: nothing is sent and no total changes.
            if (discount.getValue().isZero()) {
                continue;
            }
            final int letter = statusThermal.getVatIndex(discount.getVatRate());
            
            // SEPARATE sends one frame per discount. Any other mode groups the discounts by VAT
            // index and sends them after the loop.
            if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
                final INumber itemValueAndDiscount = statusThermal.getTotalizer(discount.getVatRate());

                // The totalizer must stay above zero after the discount, so a result of exactly
                // zero is also rejected. For example, a totalizer of 10.00 with a 10.00 discount
                // throws, while a negative discount (a surcharge) raises the totalizer.
                if (itemValueAndDiscount.subtract(discount.getValue()).isPositive() == false) {
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
                }
                statusThermal.setTotalizer(discount.getVatRate(), itemValueAndDiscount.subtract(discount.getValue()));
                // Mode 3 is a discount and mode 4 a surcharge. Only the absolute value is sent, so
                // -2.00 goes out as mode 4 with "2.00".
                final int rabatObnizka = (discount.getValue().isNegative() ? 4 : 3);
                // The frame sends the rate index, mode, the totalizer value before this discount,
                // the absolute discount and a description of at most 20 characters in Mazovia,
                // ended by CR and wrapped with a checksum.
                sendAndCheckWithoutSleep(calculateChecksum(String.format("\u001BP%d;%d;16$L%s/%s/%s\r",
                        letter,
                        rabatObnizka,
                        itemValueAndDiscount.toStringFormatted("0.00"),
                        discount.getValue().abs().toStringFormatted("0.00"),
                        convertPl(TTools.strMax(TTools.strJoinWords(discount.getDescription(), discount.getName()), 20)
                ))));

            } else { // rabaty zgrupowane wg stawki VAT

                // gromadzi sumę rabatów wg stawki
                if (discountsSet.get(letter) != null) {
                    // Discounts with the same rate index are summed into one entry. The entry has
                    // empty names and carries the VAT rate of the last discount added.
                    final INumber discountsValue = discountsSet.get(letter).getValue().add(discount.getValue());
                    discountsSet.put(letter,
                            new TFPItemDiscount("", "", discountsValue, discount.getVatRate()));
                } else {
                    discountsSet.put(letter,
                            new TFPItemDiscount("", "", discount.getValue(), discount.getVatRate()));
                }

            }

            // Totals change for every non-zero discount before any grouped frame is sent, so an
            // exception in the grouped loop leaves them already updated.
            this.total = this.total.subtract(discount.getValue()); // uwzględnia rabaty
            this.totalDiscount = this.totalDiscount.add(discount.getValue()); // suma rabatów udzielonych
        }

        if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {

            // HashMap order is unspecified, so the grouped frames may reach the printer in any
            // rate order.
            for (Integer letter : discountsSet.keySet()) {
                final INumber itemValueAndDiscount = statusThermal.getTotalizer(discountsSet.get(letter).getVatRate());

                if (itemValueAndDiscount.subtract(discountsSet.get(letter).getValue()).isPositive() == false) {
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
                }
                statusThermal.setTotalizer(discountsSet.get(letter).getVatRate(), itemValueAndDiscount.subtract(discountsSet.get(letter).getValue()));
                // A group whose sum is zero, such as +5.00 and -5.00, is not negative, so it is
                // still sent as mode 3 with 0.00.
                final int rabatObnizka = (discountsSet.get(letter).getValue().isNegative() ? 4 : 3);
                String addComment = " ";
                // The rate label, for example "w stawce 23%", is added only when discounts span
                // more than one rate. Otherwise a single space is sent as the description.
                if (discountsSet.size() > 1) {
                    addComment = "w stawce " + discountsSet.get(letter).getVatRate().getValue().toStringFormatted("0") + "%";
                }
                sendAndCheckWithoutSleep(calculateChecksum(String.format("\u001BP%d;%d;16$L%s/%s/%s\r",
                        letter,
                        rabatObnizka,
                        itemValueAndDiscount.toStringFormatted("0.00"),
                        discountsSet.get(letter).getValue().abs().toStringFormatted("0.00"),
                        convertPl(addComment)
                )));
            }
        }
    }

    /**
     * Only the first leg, and the second one if present, are checked. Any further legs are not
     * validated.
     */
    protected void checkAirTicketInfo(IFPAirlineTicketInfo airlineTicketInfo) throws EFiscalPrinterException {

        if (airlineTicketInfo.getFlightLegs() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_listy_elementow_podrozy_(getFlightLegs)."));
        }
        if (airlineTicketInfo.getDestinationAirportCode() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nazwa_portu_docelowego"));
        }
        // pierwszy lot
        if (airlineTicketInfo.getFlightLegs()[0].getBoardingPassNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_karty_pokladowej"));
        }
        if (airlineTicketInfo.getFlightLegs()[0].getFlightNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_lotu"));
        }
        if (airlineTicketInfo.getFlightLegs()[0].getTicketNo() == null) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_biletu"));
        }
        // drugi (jeżeli istnieje) lot
        if (airlineTicketInfo.getFlightLegs().length > 1) {
            // The second leg must have a starting airport, which is the transit port.
            if (airlineTicketInfo.getFlightLegs()[1].getStartingAirportCode() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nazwa_portu_tranzytowego"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getBoardingPassNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_karty_pokladowej_(lot_z_przesiadka)"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getFlightNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_lotu_(lot_z_przesiadka)"));
            }
            if (airlineTicketInfo.getFlightLegs()[1].getTicketNo() == null) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Zerowy_obiekt_nr_biletu_(lot_z_przesiadka)"));
            }
        }

    }

    /**
     * Drukarka nie pozwala na wydruk ujemnych wartości. Wartość ujemna jest
     * zgłaszana użytkownikowi i zastępowana zerem.
     *
     * @param value do sprawdzenia
     * @param itemName do komunikatu
     */
    private INumber checkValue(INumber value, String itemName) {

        // Zero and positive values pass unchanged. A value of -1.50 is reported to the user, and 0
        // is returned in its place.
        if (value.isPositive() == false && value.isZero() == false) {
            errorMessageListener.showErrorMessage("Wartość \"" + itemName + "\" jest ujemna (" + value.toStringFormatted("0.00") + "). Drukarka nie pozwala na wydruk ujemnych wartości. Wartość zostanie wyzerowana na wydruku.");
            return TNumbersFactory.ZERO;
        } else {
            return value;
        }
    }

    @Override
    public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData drd, ICardPaymentPrinter.REPORT_MODE gmep) throws ECardPaymentPrinterException {
       
        try {
            // The same pMode and vMode are passed to the start call, every line and the stop call.
            final int pMode = 3;
            final int vMode = 0;
            printExStart(pMode, vMode);
      

            printExLine(pMode, vMode, new String[]{"",convertPl("     ZAMKNIĘCIE DNIA      ")});
            printExLine(pMode, vMode, new String[]{"","    "+drd.getDate().toStringFormatted("dd.MM.yyyy HH:mm")});
            printExLine(pMode, vMode, new String[]{"",""});
            printExLine(pMode, vMode, new String[]{"","od rach.: "+drd.getReceiptBegin()});
            printExLine(pMode, vMode, new String[]{"","do rach.: "+drd.getReceiptEnd()});
            printExLine(pMode, vMode, new String[]{"","TID: "+drd.getTID()});
            printExLine(pMode, vMode, new String[]{"","MID: "+drd.getMID()});
            printExLine(pMode, vMode, new String[]{"",""});
            // 26 znaków w wierszu
            printExLine(pMode, vMode, new String[]{"",convertPl("            ilość   kwota")});
            
            // A 13-character label, a 3-wide count, a space and an 8-wide amount keep the row
            // within the 26-character line.
            printExLine(pMode, vMode, new String[]{"",convertPl("Sprzedaż     ")
                    +TTools.strPadRight(Integer.toString(drd.getSaleNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getSaleAmount().toStringFormatted("0.00"), 8,' ')});                
            
            printExLine(pMode, vMode, new String[]{"",convertPl("Sprzedaż anul")
                    +TTools.strPadRight(Integer.toString(drd.getSaleCancelNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getSaleCancelAmount().toStringFormatted("0.00"), 8,' ')});                
            
            printExLine(pMode, vMode, new String[]{"","Zwrot        "                                            
                    +TTools.strPadRight(Integer.toString(drd.getRefundNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getRefundAmount().toStringFormatted("0.00"), 8,' ')});     
            
            printExLine(pMode, vMode, new String[]{"","Zwrot anul.  "                                            
                    +TTools.strPadRight(Integer.toString(drd.getRefundCancelNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getRefundCancelAmount().toStringFormatted("0.00"), 8,' ')});   
            

            printExLine(pMode, vMode, new String[]{"","--------------------------"});
            
            
            printExLine(pMode, vMode, new String[]{"","Razem        "                                            
                    +TTools.strPadRight(Integer.toString(drd.getTotalNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getTotalAmount().toStringFormatted("0.00"), 8,' ')});   

            printExLine(pMode, vMode, new String[]{"",""});            

            printExLine(pMode, vMode, new String[]{"",convertPl("Wypłata got. ")                                            
                    +TTools.strPadRight(Integer.toString(drd.getCashBackNumber()),3,' ')
                    +" "
                    +TTools.strPadRight(drd.getCashBackAmount().toStringFormatted("0.00"), 8,' ')});                
            printExLine(pMode, vMode, new String[]{"",""});
            // Wydruk transakcji tylko jeżeli wymagają tego opcje lub 
            // rodzaj wydruku inny niż "uproszczony"
            if(cfgPrintTransactionsOnSPReport || gmep != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED){
                

                printExLine(pMode, vMode, new String[]{"","--------TRANSAKCJE--------"});

                for(TCardPaymentDailyReportData.TDailyReportTransaction tdrt: drd.getTransactions()){

                    // Transaction types not listed below are printed as "UN".
                    String tMode = "UN";
                    switch(tdrt.getType()){
                        case SALE:
                            tMode = "S";
                            break;
                        case SALE_CANCEL:
                            tMode = "SC";
                            break;
                        case REFUND:
                            tMode = "R";
                            break;
                        case REFUND_CANCEL:
                            tMode = "RC";
                            break;
                    }
                    
                    if(gmep == ICardPaymentPrinter.REPORT_MODE.EXTENDED || (gmep == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport)){
                        // typ, numer transakcji, godzina i data
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-2s %7s  %14s"
                                , tMode
                                , tdrt.getTransactionNumber()
                                , tdrt.getDate().toStringFormatted("HH:mm dd.MM.yy"))
                                ,26)});
                        // numer karty, kwota
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%16s %9s"
                                ,TTools.strMax(tdrt.getCardNumber(),16)
                                ,tdrt.getAmount().toStringFormatted("0.00"))
                                ,26)});
                        // nazwa karty, cashback
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-15s  %9s"
                                ,tdrt.getCardName()
                                ,tdrt.getCashback().toStringFormatted("0.00"))
                                ,26)});
                        // This line is printed only when any of the three fields is non-empty.
                        // length() requires all three to be non-null.
                        if(tdrt.getAuthorizationCode().length()>0||tdrt.getAuthorizationMethod().length()>0||tdrt.getCardReadMethod().length()>0){
                            // kod autoryzacji, metoda autoryzacji, metoda odczytu karty
                            printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-16s %-4s %4s"
                                    ,TTools.strMax(tdrt.getAuthorizationCode(),16)
                                    ,TTools.strMax(tdrt.getAuthorizationMethod(),4)
                                    ,TTools.strMax(tdrt.getCardReadMethod(),4))
                                    ,26)});
                        }
                        printExLine(pMode, vMode, new String[]{"",""});
                    } else if(gmep == ICardPaymentPrinter.REPORT_MODE.NORMAL){
                        // A 2-character type plus three 8-wide columns fill the 26-character line.
                        printExLine(pMode, vMode, new String[]{"",TTools.strMax(String.format("%-2s%8s%8s%8s", tMode, tdrt.getTransactionNumber(), tdrt.getCashback().toStringFormatted("0.00"), tdrt.getAmount().toStringFormatted("0.00")),26)});
                    }
                    
                }
                printExLine(pMode, vMode, new String[]{"","--------------------------"});
            }
            printExStop(pMode);
        } catch (EFiscalPrinterException ex) {
            // A printer failure is rethrown as a card-payment exception with the original cause
            // attached. printExStop is reached only when every line printed.
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"),ex);
        }
    }

}
