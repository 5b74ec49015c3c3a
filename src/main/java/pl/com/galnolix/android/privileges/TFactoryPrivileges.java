/*
 * Creates either the permissive spoof or the database-backed controller, both typed as
 * IPrivilegeController. It also lets callers set the logged-in operator without seeing the
 * package-private TPrivilegeController class.
 */
package pl.com.galnolix.android.privileges;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.barcodereader.IBarcodeReader;
import pl.com.galnolix.eventlog.IEventJournal;

public class TFactoryPrivileges
{
    public static IPrivilegeController createPrivilegeControllerSpoof()
    {
        return new TPrivilegeControllerSpoof();
    }


    public static IPrivilegeController createPrivilegeController(IEventJournal _log, IDatabase _db, IBarcodeReader _barcodeReader)
    {
        return new TPrivilegeController(_log, _db, _barcodeReader);
    }

    /**
     * Only the database-backed controller keeps an operator. For the spoof or any other
     * implementation, this call does nothing.
     */
    public static void setCurrentOperator(IPrivilegeController _privilegeController, TOperator _operator)
    {
        if(_privilegeController instanceof TPrivilegeController)
        {
            ((TPrivilegeController) _privilegeController).setCurrentOperator(_operator);
        }
    }
}
