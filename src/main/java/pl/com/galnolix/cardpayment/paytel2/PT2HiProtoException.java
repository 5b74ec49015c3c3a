/*
 * Exception carrying an error number returned by the terminal. No message is passed to the
 * superclass, so getMessage builds the text from errorNo on each call. Codes 0x00 to 0x0B and 0x40
 * get their own Polish text, and any other code falls to a shared text. Every code except 0x00 is
 * wrapped by composeErrorMessage, which shows the code in hex.
 */
package pl.com.galnolix.cardpayment.paytel2;

/**
 * Własny wyjątek w przypadku wystąpienia błędu protokołu wymiany informacji z
 * terminalem iPP3XX.
 *
 */
public class PT2HiProtoException extends Exception
{

    private static final long serialVersionUID = 1L;

    private final int errorNo;

    /**
     * Stores the code as given; it is neither checked nor mapped here.
     */
    public PT2HiProtoException(int errorNo)
    {
        this.errorNo = errorNo;
    }

    /**
     * Numer błędu zgłoszonego przez terminal iPP3XX. Kody nieznane kasie są
     * opisywane wspólnym komunikatem.
     *
     * @return kod błędu; 0 oznacza poprawne wykonanie operacji
     */
    public int getErrorNo()
    {
        return errorNo;
    }

    @Override
    public String getMessage()
    {

        String errMsg;

        // Code 0x00 returns its text unwrapped; every other case, default included, goes through
        // composeErrorMessage.
        switch (errorNo)
        {

        case 0x00:
            errMsg = "Operacja wykonana poprawnie";
            break;

        case 0x01:
            errMsg = composeErrorMessage(errorNo, "błąd ogólny");
            break;

        case 0x02:
            errMsg = composeErrorMessage(errorNo, "nieznany kod funkcji");
            break;

        case 0x03:
            errMsg = composeErrorMessage(errorNo, "nieprawidłowe argumenty funkcji");
            break;

        case 0x04:
            errMsg = composeErrorMessage(errorNo, "naruszenie bezpieczeństwa");
            break;

        case 0x05:
            errMsg = composeErrorMessage(errorNo, "spróbuj ponownie...");
            break;

        case 0x06:
            errMsg = composeErrorMessage(errorNo, "nieprawidłowy numer kasy");
            break;

        case 0x07:
            errMsg = composeErrorMessage(errorNo,
                    "nieprawidłowa kolejność wywołań funkcji, operacja niemożliwa w aktualnym stanie terminala");
            break;

        case 0x08:
            errMsg = composeErrorMessage(errorNo, "dane, o które prosi kasa nie są dostępne");
            break;

        case 0x09:
            errMsg = composeErrorMessage(errorNo, "brak pamięci na wykonanie tej operacji");
            break;

        case 0x0A:
            errMsg = composeErrorMessage(errorNo, "nie udał się wybór aplikacji terminala");
            break;

        case 0x0B:
            errMsg = composeErrorMessage(errorNo, "niski poziom baterii, transakcja odrzucona");
            break;

        case 0x40:
            errMsg = composeErrorMessage(errorNo, "trwa inna transakcja, nieprawidłowa kolejność zleceń do terminala");
            break;

        // Reached for any code without its own case, for example 0x0C or 0x41.
        default:
            errMsg = composeErrorMessage(errorNo,
                    "taki kod błędu nie jest jeszcze znany programowi kasowemu, musiał się pojawić niedawno");
            break;
        }
        return errMsg;
    }

    private String composeErrorMessage(int errorNo, String message)
    {

        // %02x pads to at least two lowercase hex digits but does not truncate, so 0x40 prints as
        // 40 and 0x1FF as 1ff.
        return String.format("Terminal przysłał błąd o kodzie %02x: \"%s\"", errorNo, message);
    }

}
