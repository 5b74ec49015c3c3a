package pl.com.galnolix.retail.pos;

/**
 * Stanowisko w sieci sklepu.
 */
public interface IPos {

    /**
     * Rodzaj stanowiska, w kolejności kodów TDbConstants.PosType (Printer = 0 ... AndroBiller = 5).
     */
    public enum PosType {
        Printer,
        SupervisorBackOffice,
        MinimarketBackOffice,
        LabelScale,
        PriceChecker,
        AndroBiller
    }
}
