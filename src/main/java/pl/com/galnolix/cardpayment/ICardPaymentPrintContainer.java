package pl.com.galnolix.cardpayment;

import pl.com.galnolix.progress.ProgressListener;

/**
 * Zasobnik kopii pokwitowań: przyjmuje wydruki jak drukarka płatności kartą, zachowuje je
 * i drukuje później na drukarce, dla której został utworzony.
 */
public interface ICardPaymentPrintContainer extends ICardPaymentPrinter {

    /**
     * Rodzaj zapisanego pokwitowania, odpowiada metodom printRT* drukarki.
     */
    public enum RTType {rt_rtap, rt_rtas, rt_rtan, rt_rtc, rt_rtd, rt_rte};

    /**
     * Zapisane pokwitowanie wraz z jego rodzajem i znacznikiem kopii.
     */
    public interface IEFTPrintableDataEx {
        public IEFTPrintableData getPrintable();
        public RTType getType();
        public boolean isCopy();
    }

    /**
     * Drukuje wszystkie pokwitowania zebrane w zasobniku.
     * @param moveToArchive true - każde pokwitowanie trafia do archiwum zaraz po wydruku
     * @param progresslistener obiekt informowany o postępie (może być null)
     * @return liczba wydrukowanych pokwitowań
     */
    public int printAllCollectedReceipts(boolean moveToArchive, ProgressListener progresslistener)
            throws ECardPaymentPrinterException;
}
