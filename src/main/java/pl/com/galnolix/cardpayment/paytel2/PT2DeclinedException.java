package pl.com.galnolix.cardpayment.paytel2;

import pl.com.galnolix.cardpayment.eservice2.TRespTrEnd;

/**
 * Wyjątek zgłaszany w przypadku, gdy w ramach transakcji płatniczej
 * wykonywanej przez terminal iPP3XX (PayTel, eService) doszło do nieakceptacji.
 *
 */
public class PT2DeclinedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TRespTrEnd trResp;

    /**
     *
     * @param trResp  dane na temat nieakceptacji transakcji płatniczej
     * @param voided  nieakceptacja wynika z powodu unieważnienia transakcji
     */
    public PT2DeclinedException(TRespTrEnd trResp, boolean voided) {

        // The ternary reads trResp only when voided is false. With voided set, trResp may be null
        // here, but getRespTrEnd then returns null.
        super(
                voided ? "Transakcja unieważniona" : trResp.transactionResult.getDescription());
        this.trResp = trResp;
    }

    /**
     * Pobiera dane nt zaistniałej sytuacji.
     *
     * @return obiekt przekazany w konstruktorze.
     */
    public TRespTrEnd getRespTrEnd() {
        return trResp;
    }
}
