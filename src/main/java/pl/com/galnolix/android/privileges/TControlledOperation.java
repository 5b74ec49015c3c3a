/*
 * Lists the operations whose execution depends on operator privileges. Each constant holds a
 * display name and an array of authority options. TPrivilegeController passes a constant to the
 * operator profile to get its AuthorityType, and shows getName() in the authorization prompt and
 * in the no-privilege message. The names are read from string resources once, while the enum class
 * is being initialised, so they reflect the resources and locale in effect at that moment.
 */
package pl.com.galnolix.android.privileges;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.utilitiesandroid.R;

public enum TControlledOperation
{
    /**
     * Every constant passes AuthorityType.values(), which returns a new array on each call, so
     * each constant owns a separate array holding AVAILABLE, UNAVAILABLE and AUTHORIZATION in
     * declaration order.
     */
    EditWeightcodeFormats(R.string.privileges_editWeighcodeFormats, IPrivilegeController.AuthorityType.values()),
    EditCurrencies(R.string.privileges_editCurrencies, IPrivilegeController.AuthorityType.values()),
    EditCustomers(R.string.privileges_editCustomers, IPrivilegeController.AuthorityType.values()),
    EditOperators(R.string.privileges_editOperators,IPrivilegeController.AuthorityType.values()),
    EditOperatorProfiles(R.string.privileges_editOperatorProfiles, IPrivilegeController.AuthorityType.values()),
    EditPaymentForms(R.string.privileges_editPaymentForms, IPrivilegeController.AuthorityType.values()),
    EditProductGroups(R.string.privileges_editProductGroups, IPrivilegeController.AuthorityType.values()),
    EditProductItems(R.string.privileges_editProductItems, IPrivilegeController.AuthorityType.values()),
    EditUnitNames(R.string.privileges_editUnitNames, IPrivilegeController.AuthorityType.values()),
    EditVatRates(R.string.privileges_editVatRates, IPrivilegeController.AuthorityType.values()),
    EditShopInfo(R.string.privileges_edithShopInfo, IPrivilegeController.AuthorityType.values()),

    ShowCashierReport(R.string.privileges_showCashierReport, IPrivilegeController.AuthorityType.values()),
    ShowSalesReport(R.string.privileges_showSalesReport, IPrivilegeController.AuthorityType.values()),

    Sale(R.string.privileges_sale, IPrivilegeController.AuthorityType.values()),
    DiscountAndPriceModify(R.string.privileges_discountAndPriceModify, IPrivilegeController.AuthorityType.values()),
    PriceLevelChange(R.string.privileges_priceLevelChange, IPrivilegeController.AuthorityType.values()),
    DrawerStatusBrowse(R.string.privileges_drawerStatusBrowse, IPrivilegeController.AuthorityType.values()),
    CashierReportCreate(R.string.privileges_cashierReportCreate, IPrivilegeController.AuthorityType.values()),
    DailyReportCreate(R.string.privileges_dailyReportCreate, IPrivilegeController.AuthorityType.values()),
    OtherReportCreate(R.string.privileges_otherReportCreate, IPrivilegeController.AuthorityType.values()),//stocktaking report, ....
    ReceiptCancel(R.string.privileges_receiptCancel, IPrivilegeController.AuthorityType.values()),
    ReceiptItemStorno(R.string.privileges_receiptItemStorno, IPrivilegeController.AuthorityType.values()),
    ReceiptLastItemStorno(R.string.privileges_receiptLastItemStorno, IPrivilegeController.AuthorityType.values()),
    ReceiptsBrowse(R.string.privileges_receiptsBrowse, IPrivilegeController.AuthorityType.values()),
    InvoicesBrowse(R.string.privileges_invoicesBrowse, IPrivilegeController.AuthorityType.values()),
    CashIn(R.string.privileges_cashIn, IPrivilegeController.AuthorityType.values()),
    CashOut(R.string.privileges_cashOut, IPrivilegeController.AuthorityType.values()),
    InvoiceForReceipt(R.string.privileges_invoiceForReceipt, IPrivilegeController.AuthorityType.values()),
    ReceiptFreeze(R.string.privileges_receiptFreeze, IPrivilegeController.AuthorityType.values()),
    IssueInvoice(R.string.privileges_issueInvoice, IPrivilegeController.AuthorityType.values()),
    InvoiceCancel(R.string.privileges_invoiceCancel, IPrivilegeController.AuthorityType.values()),
    SaleCorrections(R.string.privileges_saleCorrections, IPrivilegeController.AuthorityType.values()),
    DiscountFromList(R.string.privileges_discountFromList, IPrivilegeController.AuthorityType.values()),

    ClearDatabase(R.string.privileges_clearDatabase, IPrivilegeController.AuthorityType.values()),
    ArchiveDatabase(R.string.privileges_archiveDatabase, IPrivilegeController.AuthorityType.values()),
    UnarchiveDatabase(R.string.privileges_unarchiveDatabase, IPrivilegeController.AuthorityType.values()),
    ProgramUpgrade(R.string.privileges_programUpgrade, IPrivilegeController.AuthorityType.values()),
    LogBrowse(R.string.privileges_logBrowse, IPrivilegeController.AuthorityType.values()),
    ProgramConfig(R.string.privileges_programConfig, IPrivilegeController.AuthorityType.values()),
    ButtonsOnScreenConfig(R.string.privileges_buttonsOnScreenConfig, IPrivilegeController.AuthorityType.values()),

    /**
     * Constant order fixes ordinal() and the order of values(). Appending new constants at the end
     * keeps the ordinals of existing ones, while inserting or reordering shifts them.
     */
    AppExit(R.string.privileges_appExit, IPrivilegeController.AuthorityType.values());


    /**
     * Stores the resolved text, not the resource id. The constructor runs only once per constant,
     * so later locale changes do not update it.
     */
    private final String localizedName;
    /**
     * getOptions returns this same array rather than a copy, so a write into it by any caller is
     * seen by every later caller.
     */
    private final IPrivilegeController.AuthorityType[] options;


    /**
     * Runs once per constant during class initialisation. An exception thrown by getString here
     * fails initialisation of the whole enum, not just the one constant.
     */
    TControlledOperation(int _localizedNameId, IPrivilegeController.AuthorityType[] _options)
    {
        localizedName = TApp.getContext().getString(_localizedNameId);
        options = _options;
    }

    /**
     * Returns the cached label. doAuthorization shows it in bold in the card-code prompt.
     */
    public String getName()
    {
        return localizedName;
    }

    public IPrivilegeController.AuthorityType[] getOptions() { return options; }

}
