package pl.com.galnolix.android.privileges;

public interface IPrivilegeActionListener
{
    /**
     * Wykonuje ważną akcję na wybranym obiekcie
     *
     * @param _result
     *              wynk akcji, true in case of successful operation, false in other case
     */
    void actionPerformed(boolean _result);
}
