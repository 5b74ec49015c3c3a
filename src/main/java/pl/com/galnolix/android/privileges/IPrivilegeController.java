package pl.com.galnolix.android.privileges;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Klasa odpowiedzialna za sprawdzanie uprawnienia operatora do wykonania ważnej akcji.
 * <p>
 * Zadaniem klasy jest wykonanie ważnej akcji na wybranym przez użytkownika obiekcie (Product, Paragon itp)
 * <p>
 * Przykład:
 * Operator na kasie fiskalnej ma możliwość modyfikacji RABATU jeśli ma na tyle uprawnień.
 * Wykonanie tej operacji jest zależne od uprawnienia bieżącego operatora. Uprawnienia są zdefiniowane w profilu operatora
 * wczytywanym z bazy danych. Wynik sprawdzenia przekazywany jest do metody "actionPerformed" słuchacza.
 */

public interface IPrivilegeController
{
    void checkPrivilege(TControlledOperation _operation, Activity _activity, IPrivilegeActionListener _actionListener);

    /**
     * Zwraca rodzaj uprawnienia aktualnie zalogowanego operatora do wykonania czynności okreslonej przez operation,
     * nie jest to operacja sprawdzająca czy operator może wykonać ta czynność wprowadzając stosowna autoryzację
     *
     * @param _operation
     *              akcja którą operator chce wykonać
     * @return
     *              rodzaj uprawnienia, UNAVAILABLE gdy nie można go ustalić
     */
    AuthorityType isPermissionFor(TControlledOperation _operation);

    void showNoPrivilegeInfo(TControlledOperation _operation, Activity _activity, String _message, DialogInterface.OnCancelListener _cancelListener);

    enum AuthorityType
    {
        //czynność dostępna dla zalogowanego operatora
        AVAILABLE,
        //czynność niedostępna dla zalogowanego operatora
        UNAVAILABLE,
        //czynność którą można wykonać po prawidłowej autoryzacji
        AUTHORIZATION;
    }
}
