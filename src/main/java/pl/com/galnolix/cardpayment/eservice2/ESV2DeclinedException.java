package pl.com.galnolix.cardpayment.eservice2;

/**
 * Wyjątek zgłaszany w przypadku, gdy w ramach transakcji płatniczej
 * wykonywanej przez terminal eService doszło do nieakceptacji.
 *
 */
class ESV2DeclinedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TRespTrEnd trResp;

    /**
     * @param trResp  dane na temat nieakceptacji transakcji płatniczej; opis wyniku jest
     *                komunikatem wyjątku
     */
    ESV2DeclinedException(TRespTrEnd trResp) {

        super(trResp.transactionResult.getDescription());
        this.trResp = trResp;
    }

    /**
     * Pobiera dane nt zaistniałej sytuacji.
     *
     * @return obiekt przekazany w konstruktorze.
     */
    TRespTrEnd getRespTrEnd() {
        return trResp;
    }
}
