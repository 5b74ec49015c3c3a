package pl.com.galnolix.retail.loyalty;

/**
 * Interfejs komunikacji z użytkownikiem
 *
 */
public interface ILoyaltyUserInterface {

    /**
     * Typy odpowiedzi
     */
    public static enum AnswerType {
        /**
         * Nie
         */
        NO,
        /**
         * Tak
         */
        YES,
        /**
         * Opcja 1
         */
        OPTION1
    }

    /**
     * Komunikat informacyjny
     *
     * @param title tytuł komunikatu
     * @param msg treść
     */
    public void showInfoMessage(String title, String msg);

    /**
     * Błąd
     *
     * @param title tytuł komunikatu
     * @param msg treść komunikatu
     */
    public void showErrorMessage(String title, String msg);

    /**
     * Can return NO, YES or OPTION1. Code that treats everything except YES as a refusal also
     * refuses on OPTION1.
     */
    public AnswerType showQuestion(String title, String msg);
}
