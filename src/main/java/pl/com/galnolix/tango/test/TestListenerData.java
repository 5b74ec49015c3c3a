/*
 * Supplies canned report data for a test listener. setData stores the request type and the
 * Start..End range and resets the copy counter. One of the prepareData methods then fills
 * listRecord with report records and creates a fresh iterator over it, and getNextRecord hands the
 * records out one by one until it returns null. getECopyPacket runs a separate counter that yields
 * copy packets in cycles of ten.
 */
package pl.com.galnolix.tango.test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.TPTypeECopyPacket;
import pl.com.galnolix.tango.packets.reports.TDType_k_ReceiptReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx00;

public class TestListenerData {
    String End;                                        // Zakres danych: Start..End
    String Start;
    TTangoPacket.TRANSMISSION_TYPE type;   // Typ poprzedniego żądania
    /**
     * Number of getECopyPacket calls in the current cycle; reset to 0 by setData and again after
     * the tenth packet.
     */
    int counter = 0 ;
              TestListenerData(){

              }
                            public void setData(TTangoPacket.TRANSMISSION_TYPE type, String Start, String End) throws ETangoDataProcessException {
                             counter = 0;
                this.type = type;
                this.Start = Start;
                this.End = End;
            }
         /**
          * Both stay null until a prepareData method runs, so getNextRecord must only be called
          * after one of them.
          */
         List<Object> listRecord = null;
         Iterator<Object> listIterator = null;
            /**
             * Returns null once the iterator is exhausted; calling a prepareData method again
             * starts over with a new list and iterator.
             */
            public Object getNextRecord() {
            if(listIterator.hasNext() == false) return null;
                return listIterator.next();
            }
         public void deleteLastRecord(){
                if(type == TTangoPacket.TRANSMISSION_TYPE.TRANSIMSION_GET_AND_RESET){
                }}

        public void prepareDataReceiptEx00() throws ETangoDataProcessException {
                    // Replaces any earlier list, so records from a previous prepare call are
                    // dropped.
                    listRecord = new ArrayList();

                    // Records built with the short constructor pass 1 as first argument and those
                    // built with the long constructor pass 2, so the list ends up in the order 1,
                    // 1, 2, 1, 1, 2.
                    TDType_k_ReceiptReportEx00 co = new TDType_k_ReceiptReportEx00(
                                1, "", "",
                                1, 1.0, 150.0, 150.0);
            listRecord.add(co);
            TDType_k_ReceiptReportEx00 co2 = new TDType_k_ReceiptReportEx00(
                                1, "", "",
                                1, 1.0, 150.0, 150.0);
                         listRecord.add(co2);

                            TDType_k_ReceiptReportEx00 c;


                        c = new TDType_k_ReceiptReportEx00(
                                2,          // rekord typu k
                                1.0,        // liczba pozycji dokumentu
                                1.0,        // ilosc pozycji
                                "",         // Kod towaru (indeks)
                                "",         // kod kreskowy
                                "",         // kod klawisza
                                "",         // nazwa towaru
                                "",         // Miara/waga
                                300.0,      // Wartosc netto
                                300.0,      // Wartosc brutto
                                0.0,        // VAT
                                0.0,        // Narzut
                                0.0,        // Upust
                                0.0,        // Kaucja/zwrot kaucji
                                0.0,        // Rabat koncowy
                                0.0,        // Dodatek koncowy
                                0.0,        // Cena bazowa
                                0.0,        // Cena po zniżce/dodatku
                                false
                        );        listRecord.add(c);


                        c = new TDType_k_ReceiptReportEx00(
                                1, "", "",
                                1, 1.0, 150.0, 150.0);
                        listRecord.add(c);

                        // The arguments 2.0, 100.0 and 200.0 keep the last value equal to the
                        // product of the two before it, as 1.0 and 150.0 give 150.0 in the other
                        // short records.
                        c = new TDType_k_ReceiptReportEx00(
                                1, "", "",
                                1, 2.0, 100.0, 200.0);
                        listRecord.add(c);
                        // This long-constructor record passes true as its final argument, while
                        // the earlier long-constructor record passes false.
                        c = new TDType_k_ReceiptReportEx00(
                                2,
                                2.0,        // liczba pozycji dokumentu
                                2.0,        // ilosc pozycji
                                "",
                                "",
                                "",
                                "",
                                "",
                                450.0,
                                300.0,
                                0.0,
                                150.0,
                                0.0,
                                0.0,
                                0.0,
                                0.0,
                                0.0,
                                0.0,
                                true);        listRecord.add(c);
             // The iterator is created after all adds; changing listRecord afterwards would make
             // the ArrayList iterator throw ConcurrentModificationException on the next read.
             listIterator = listRecord.iterator();
            }


  public void prepareDataCashierReportEx00() throws ETangoDataProcessException{
        listRecord = new ArrayList();

        TDType_n_CashierReportEx00 c, c2 ;

                 c = new TDType_n_CashierReportEx00(     1,           // Kasjer
                "", // nazwa kasjera
                300.0,//                    Gotówka
                0.0, //                     Czeki
                0.0, //                     Rabaty/Upusty
                0.0, //                     Dolary
                0.0, //                     Karty Typ1
                0.0, //                     Karty Typ2
                1000.0, //                  Karty Typ3
                0.0, //                     Wydano
                0.0, //                     Kredyty
                0.0,  //                   Towary bezgotowkowe
                0.0, //                     Inna Gotowka 1
                0.0, // Inna Gotowka 2..
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0, //bon
                2.0, // ilos zal
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false);
         // Cashier 2's record passes true as its final argument, cashier 1's record passes false.
         c2 = new TDType_n_CashierReportEx00( 2,    // Kasjer
                "", // nazwa kasjera
                300.0,//                    Gotówka
                0.0, //                     Czeki
                150.0, //                     Rabaty/Upusty
                0.0, //                     Dolary
                0.0, //                     Karty Typ1
                0.0, //                     Karty Typ2
                0.0, //                  Karty Typ3
                500.0, //                     Wydano
                0.0, //                     Kredyty
                0.0,  //                   Towary bezgotowkowe
                0.0, //                     Inna Gotowka 1
                0.0, // Inna Gotowka 2..
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0, //bon
                2.0, // ilos zal
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                true);
         listRecord.add(c2);
        listIterator = listRecord.iterator();
  }

    /**
     * Returns a packet built with false on calls 1 to 9 of a cycle and one built with true on call
     * 10, which also resets the counter; so after setData ten calls give nine false packets and
     * then a true one, and call 11 starts a new cycle with false.
     */
    public TPTypeECopyPacket getECopyPacket() throws ETangoDataProcessException {
        counter++;
        if(counter < 10)
            return new TPTypeECopyPacket("", false);
        else if(counter == 10){
            counter = 0;
            return new TPTypeECopyPacket("", true);
        } else {
           return null;
        }
    }
}
