/*
 * Grants everything without consulting any operator or database. checkPrivilege reports success at
 * once and isPermissionFor answers AVAILABLE. showNoPrivilegeInfo shows nothing and never invokes
 * its cancel listener.
 */
package pl.com.galnolix.android.privileges;

import android.app.Activity;
import android.content.DialogInterface;

class TPrivilegeControllerSpoof implements IPrivilegeController
{
    @Override
    public void checkPrivilege(TControlledOperation _operation, Activity _activity, IPrivilegeActionListener _actionListener)
    {
        _actionListener.actionPerformed(true);
    }

    @Override
    public AuthorityType isPermissionFor(TControlledOperation _operation)
    {
        return AuthorityType.AVAILABLE;
    }

    @Override
    public void showNoPrivilegeInfo(TControlledOperation _operation, Activity _activity, String _message, DialogInterface.OnCancelListener _cancelListener)
    {
        //brak
    }
}
