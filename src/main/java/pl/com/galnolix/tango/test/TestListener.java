/*
 * Acts as the listener for a trial run. Incoming records are printed to standard output and then
 * dropped, and outgoing requests are answered either from one TestListenerData instance or with
 * null. A task begins with handleStartPacket, which passes the transmission type and range on to
 * that data object and, for the RECEIPT_EX00 and CASHIER_REPORT_EX00 subtypes, has it prepare
 * records. getReceiptReportEx00 and getCashierReportEx00 then draw from it through getNextRecord,
 * and dataConfirmation calls deleteLastRecord on the same object. The only other state is a
 * last-operation time that callers can read and overwrite.
 */
package pl.com.galnolix.tango.test;

import java.util.Date;

import pl.com.galnolix.tango.ITangoListener;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.TPTypeECopyPacket;
import pl.com.galnolix.tango.packets.TSTypeClearPacket;
import pl.com.galnolix.tango.packets.TSTypeStartPacket;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx00;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx01;
import pl.com.galnolix.tango.packets.programming.TDType_0_TaxRates7;
import pl.com.galnolix.tango.packets.programming.TDType_2_EurRate;
import pl.com.galnolix.tango.packets.programming.TDType_A_Alert;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyChange;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyInfoPrintMode;
import pl.com.galnolix.tango.packets.programming.TDType_A_CustomMenuItems;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerScheduleSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPMessage;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkServices;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_Options;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx2;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx;
import pl.com.galnolix.tango.packets.programming.TDType_B_Header;
import pl.com.galnolix.tango.packets.programming.TDType_B_HeaderEx;
import pl.com.galnolix.tango.packets.programming.TDType_C_AdvertisementText;
import pl.com.galnolix.tango.packets.programming.TDType_D_Cashier;
import pl.com.galnolix.tango.packets.programming.TDType_D_CashierEx;
import pl.com.galnolix.tango.packets.programming.TDType_D_Role;
import pl.com.galnolix.tango.packets.programming.TDType_D_RoleEx;
import pl.com.galnolix.tango.packets.programming.TDType_E_HALOTable;
import pl.com.galnolix.tango.packets.programming.TDType_G_DiscountsSettings;
import pl.com.galnolix.tango.packets.programming.TDType_G_Rebate;
import pl.com.galnolix.tango.packets.programming.TDType_G_RebateEx;
import pl.com.galnolix.tango.packets.programming.TDType_H_CashPayNotes;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroup;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroupEx50;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLULists;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUNotes;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx03;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx04;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUListItems;
import pl.com.galnolix.tango.packets.programming.TDType_I_QuantityUnits;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCode;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx01;
import pl.com.galnolix.tango.packets.programming.TDType_K_TaxRates6;
import pl.com.galnolix.tango.packets.programming.TDType_L_Clock;
import pl.com.galnolix.tango.packets.programming.TDType_N_TaxID;
import pl.com.galnolix.tango.packets.programming.TDType_P_ECRNo;
import pl.com.galnolix.tango.packets.programming.TDType__SellerEx00;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCode;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_j_DiscountCardDef;
import pl.com.galnolix.tango.packets.programming.TDType_k_Receipt;
import pl.com.galnolix.tango.packets.programming.TDType_p_ECRStatusReport;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX00;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX01;
import pl.com.galnolix.tango.packets.programming.TDType_r_PLUChange;
import pl.com.galnolix.tango.packets.programming.TDType_s_FlagsEx;
import pl.com.galnolix.tango.packets.reports.TDTYpe_T_PLUGroupReport;
import pl.com.galnolix.tango.packets.reports.TDType_1_UniqueIDReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_1_UniqueIDReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_M_UniqueIDReport;
import pl.com.galnolix.tango.packets.reports.TDType_N_FiscalInfoReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_O_ReceiptOld;
import pl.com.galnolix.tango.packets.reports.TDType_R_CashReport;
import pl.com.galnolix.tango.packets.reports.TDType_S_CashierReport;
import pl.com.galnolix.tango.packets.reports.TDType_U_PLUReport;
import pl.com.galnolix.tango.packets.reports.TDType_V_DeadPLUReport;
import pl.com.galnolix.tango.packets.reports.TDType_W_DailyReport;
import pl.com.galnolix.tango.packets.reports.TDType_X_LastDailyReport;
import pl.com.galnolix.tango.packets.reports.TDType_Y_PeriodByDateReport;
import pl.com.galnolix.tango.packets.reports.TDType_Z_PeriodByNoReport;
import pl.com.galnolix.tango.packets.reports.TDType__ECopyData;
import pl.com.galnolix.tango.packets.reports.TDType__SellerRepEx00;
import pl.com.galnolix.tango.packets.reports.TDType_a_SummaryByDateReport;
import pl.com.galnolix.tango.packets.reports.TDType_b_SummaryByNoReport;
import pl.com.galnolix.tango.packets.reports.TDType_d_DepositReport;
import pl.com.galnolix.tango.packets.reports.TDType_e_VersionReport;
import pl.com.galnolix.tango.packets.reports.TDType_f_CashReportEx2;
import pl.com.galnolix.tango.packets.reports.TDType_g_CashierReportEx2;
import pl.com.galnolix.tango.packets.reports.TDType_k_ReceiptReport;
import pl.com.galnolix.tango.packets.reports.TDType_k_ReceiptReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_k_ReceiptReportEx01;
import pl.com.galnolix.tango.packets.reports.TDType_l_HourlyReport;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx01;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx01;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_u_SummaryByDateReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_v_SummaryByNoReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_w_DailyReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_x_LastDailyReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_y_PeriodByDateReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_y_PeriodByDateReportV2Ex00;
import pl.com.galnolix.tango.packets.reports.TDType_y_PeriodByDateReportV2Ex01;
import pl.com.galnolix.tango.packets.reports.TDType_z_PeriodByNoReportV2;
import pl.com.galnolix.tango.packets.reports.TDType_z_PeriodByNoReportV2Ex00;
import pl.com.galnolix.tango.packets.reports.TDType_z_PeriodByNoReportV2Ex01;

/**
 * Listener of the TestECR trial run. It prints each record the engine hands over, serves the
 * receipt report (#00) and the cashier report (#00) from TestListenerData, and has no data (null)
 * for every other report.
 */
public class TestListener implements ITangoListener {

    /**
     * Created once per listener and never reassigned, so every task handled by this instance works
     * through the same TestListenerData object. handleStartPacket feeds it, the two Ex00 report
     * getters and getECopyPacket read from it, and dataConfirmation trims it.
     */
    private final TestListenerData data = new TestListenerData();
    /**
     * Starts at millisecond zero of the epoch, so a reader gets a non-null Date before any call to
     * setLastOperationTime. Only that setter changes it; setClock and the other incoming records
     * leave it alone.
     */
    private Date lastOperationTime = new Date(0);

    /**
     * Prints a received record after the given label, which each setter passes as its own method
     * name. The record is asked for its FTP_MANAGER packet, and that packet's string form is
     * printed. Every setter below passes its TDType argument here, so each of those types is an
     * ITangoResult.
     */
    private void show(String name, ITangoResult record) {
        // The same FTP_MANAGER type is requested whatever the record, so every record is printed
        // in one form, independent of the transmission type recorded by handleStartPacket.
        System.out.println(name + ": " + record.getPacket(ITangoEngine.TANGO_TYPE.FTP_MANAGER).getPacketAsString());
    }

    /**
     * Entry point of each task and the only place where records are prepared. It must run before
     * getReceiptReportEx00 or getCashierReportEx00 for their casts to see records of a matching
     * type, since nothing else in this class fills data.
     */
    @Override
    public void handleStartPacket(TSTypeStartPacket startPacket) throws ETangoDataProcessException {
        // Prints the task type, subtype and transmission type separated by spaces, giving a
        // console trace of which task the following calls belong to.
        System.out.println("handleStartPacket: " + startPacket.getTaskType() + " " + startPacket.getTaskSubType()
                + " " + startPacket.getTransmissionType());
        // Runs for every subtype, including those for which nothing is prepared. It also runs
        // before either prepare call, so the transmission type and the packet's start and end
        // values are already handed over when records are built.
        data.setData(startPacket.getTransmissionType(), startPacket.getStart(), startPacket.getEnd());
        // Only two subtypes lead to prepared data. A start packet with subtype CASHIER_REPORT_EX00
        // fails this test and takes the next branch, and any other subtype prepares nothing here.
        if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.RECEIPT_EX00) {
            // Fills data with the receipt records that getReceiptReportEx00 later casts to
            // TDType_k_ReceiptReportEx00.
            data.prepareDataReceiptEx00();
        } else if (startPacket.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX00) {
            // Fills data with the cashier report records that getCashierReportEx00 reads back
            // under its own cast.
            data.prepareDataCashierReportEx00();
        }
    }

    /**
     * Receives an E-copy packet and only logs it. Nothing is kept, so getECopyPacket returns
     * whatever data supplies, not what arrives here.
     */
    @Override
    public void handleECopyPacket(TPTypeECopyPacket eCopyPacket) throws ETangoDataProcessException {
        // String concatenation uses the string form of the public Packet field, and a null field
        // prints as the word null instead of failing.
        System.out.println("handleECopyPacket: " + eCopyPacket.Packet);
    }

    /**
     * Logs a clear request with its task type and start value. Nothing is cleared: both data and
     * lastOperationTime stay as they were.
     */
    @Override
    public void handleResetPacket(TSTypeClearPacket resetPacket) throws ETangoDataProcessException {
        System.out.println("handleResetPacket: " + resetPacket.getTaskType() + " " + resetPacket.getStart());
    }

    /**
     * The only caller of deleteLastRecord in this class, while the two Ex00 report getters are the
     * only callers of getNextRecord. Those three methods are the whole traffic on the prepared
     * records.
     */
    @Override
    public void dataConfirmation() {
        // Runs on every confirmation whatever the task, including tasks for which
        // handleStartPacket prepared nothing.
        data.deleteLastRecord();
    }

    /**
     * Marks the end of a task on the console only. data is not reset, so the next
     * handleStartPacket starts from whatever state this data object holds.
     */
    @Override
    public void endOfTask() {
        System.out.println("endOfTask");
    }

    /**
     * Delegates to data, unlike getECopyData further down, which returns null.
     */
    @Override
    public TPTypeECopyPacket getECopyPacket() throws ETangoDataProcessException {
        return data.getECopyPacket();
    }

    /**
     * Draws the next record from data and casts it. The cast succeeds when that record is a
     * TDType_k_ReceiptReportEx00 or null. It throws ClassCastException when the current task
     * prepared cashier records instead, for example after a start packet with CASHIER_REPORT_EX00.
     */
    @Override
    public TDType_k_ReceiptReportEx00 getReceiptReportEx00() throws ETangoDataProcessException {
        return (TDType_k_ReceiptReportEx00) data.getNextRecord();
    }

    /**
     * Mirrors getReceiptReportEx00 for the cashier subtype. Both getters call the same
     * getNextRecord and so draw from one shared sequence; here the cast needs the record to be a
     * TDType_n_CashierReportEx00 or null.
     */
    @Override
    public TDType_n_CashierReportEx00 getCashierReportEx00() throws ETangoDataProcessException {
        return (TDType_n_CashierReportEx00) data.getNextRecord();
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes the value
     * held here.
     */
    @Override
    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    /**
     * Stores the reference it receives without copying or checking it, so passing null makes
     * getLastOperationTime return null afterwards.
     */
    @Override
    public void setLastOperationTime(Date lastOperationTime) {
        this.lastOperationTime = lastOperationTime;
    }

    /**
     * First of the setters. Each one prints its record through show and stores nothing, so a later
     * call to the matching getter below still returns null.
     */
    @Override
    public void setECRNo(TDType_P_ECRNo ecrNo) throws ETangoDataProcessException {
        show("setECRNo", ecrNo);
    }

    @Override
    public void setRole(TDType_D_Role role) throws ETangoDataProcessException {
        show("setRole", role);
    }

    @Override
    public void setECRStatusReport(TDType_p_ECRStatusReport ecrStatusReport) throws ETangoDataProcessException {
        show("setECRStatusReport", ecrStatusReport);
    }

    @Override
    public void setHALOTable(TDType_E_HALOTable haloTable) throws ETangoDataProcessException {
        show("setHALOTable", haloTable);
    }

    @Override
    public void setTaxID(TDType_N_TaxID taxID) throws ETangoDataProcessException {
        show("setTaxID", taxID);
    }

    /**
     * Six-rate and seven-rate tax records arrive through separate setters. Each is printed on its
     * own, with no comparison between them.
     */
    @Override
    public void setTaxRates6(TDType_K_TaxRates6 taxRates6) throws ETangoDataProcessException {
        show("setTaxRates6", taxRates6);
    }

    @Override
    public void setTaxRates7(TDType_0_TaxRates7 taxRates7) throws ETangoDataProcessException {
        show("setTaxRates7", taxRates7);
    }

    @Override
    public void setHeader(TDType_B_Header header) throws ETangoDataProcessException {
        show("setHeader", header);
    }

    @Override
    public void setOptions(TDType_A_Options options) throws ETangoDataProcessException {
        show("setOptions", options);
    }

    @Override
    public void setOptionsEx(TDType_A_OptionsEx optionsEx) throws ETangoDataProcessException {
        show("setOptionsEx", optionsEx);
    }

    @Override
    public void setOptionsEx2(TDType_A_OptionsEx2 optionsEx2) throws ETangoDataProcessException {
        show("setOptionsEx2", optionsEx2);
    }

    @Override
    public void setFlagsEx(TDType_s_FlagsEx flagsEx) throws ETangoDataProcessException {
        show("setFlagsEx", flagsEx);
    }

    @Override
    public void setNetworkSettings(TDType_A_NetworkSettings networkSettings) throws ETangoDataProcessException {
        show("setNetworkSettings", networkSettings);
    }

    @Override
    public void setNetworkServices(TDType_A_NetworkServices networkServices) throws ETangoDataProcessException {
        show("setNetworkServices", networkServices);
    }

    @Override
    public void setFTPManagerSettings(TDType_A_FTPManagerSettings ftpManagerSettings) throws ETangoDataProcessException {
        show("setFTPManagerSettings", ftpManagerSettings);
    }

    @Override
    public void setFTPManagerScheduleSettings(TDType_A_FTPManagerScheduleSettings ftpManagerScheduleSettings) throws ETangoDataProcessException {
        show("setFTPManagerScheduleSettings", ftpManagerScheduleSettings);
    }

    @Override
    public void setKeysCode(TDType_J_KeysCode keysCode) throws ETangoDataProcessException {
        show("setKeysCode", keysCode);
    }

    /**
     * Linked PLU codes come in a plain form and an Ex00 form with separate setters, so the console
     * label shows which of the two was delivered.
     */
    @Override
    public void setLinkedPLUCode(TDType_h_LinkedPLUCode linkedPLUCode) throws ETangoDataProcessException {
        show("setLinkedPLUCode", linkedPLUCode);
    }

    @Override
    public void setPLUGroup(TDType_H_PLUGroup pluGroup) throws ETangoDataProcessException {
        show("setPLUGroup", pluGroup);
    }

    @Override
    public void setPLULists(TDType_H_PLULists pluLists) throws ETangoDataProcessException {
        show("setPLULists", pluLists);
    }

    @Override
    public void setPLUListItems(TDType_I_PLUListItems pluListItems) throws ETangoDataProcessException {
        show("setPLUListItems", pluListItems);
    }

    @Override
    public void setDiscountsSettings(TDType_G_DiscountsSettings discountsSettings) throws ETangoDataProcessException {
        show("setDiscountsSettings", discountsSettings);
    }

    @Override
    public void setDiscountCardDef(TDType_j_DiscountCardDef discountCardDef) throws ETangoDataProcessException {
        show("setDiscountCardDef", discountCardDef);
    }

    @Override
    public void setRebate(TDType_G_Rebate rebate) throws ETangoDataProcessException {
        show("setRebate", rebate);
    }

    @Override
    public void setRebateEx(TDType_G_RebateEx rebateEx) throws ETangoDataProcessException {
        show("setRebateEx", rebateEx);
    }

    /**
     * Payment records likewise have EX00 and EX01 setters, and both only print.
     */
    @Override
    public void setPaymentEX00(TDType_q_PaymentEX00 paymentEX00) throws ETangoDataProcessException {
        show("setPaymentEX00", paymentEX00);
    }

    @Override
    public void setCurrencyChange(TDType_A_CurrencyChange currencyChange) throws ETangoDataProcessException {
        show("setCurrencyChange", currencyChange);
    }

    @Override
    public void setEurRate(TDType_2_EurRate eurRate) throws ETangoDataProcessException {
        show("setEurRate", eurRate);
    }

    @Override
    public void setQuantityUnits(TDType_I_QuantityUnits quantityUnits) throws ETangoDataProcessException {
        show("setQuantityUnits", quantityUnits);
    }

    /**
     * The four PLU variants (plain, Ex, Ex03 and Ex04) each have their own setter and label, so
     * the printed name shows which variant was sent.
     */
    @Override
    public void setPLU(TDType_I_PLU plu) throws ETangoDataProcessException {
        show("setPLU", plu);
    }

    @Override
    public void setPLUEx(TDType_I_PLUEx pluEx) throws ETangoDataProcessException {
        show("setPLUEx", pluEx);
    }

    @Override
    public void setPLUEx03(TDType_I_PLUEx03 pluEx03) throws ETangoDataProcessException {
        show("setPLUEx03", pluEx03);
    }

    @Override
    public void setPLUEx04(TDType_I_PLUEx04 pluEx04) throws ETangoDataProcessException {
        show("setPLUEx04", pluEx04);
    }

    @Override
    public void setLinkedPLUCodeEx00(TDType_h_LinkedPLUCodeEx00 linkedPLUCodeEx00) throws ETangoDataProcessException {
        show("setLinkedPLUCodeEx00", linkedPLUCodeEx00);
    }

    @Override
    public void setHeaderEx(TDType_B_HeaderEx headerEx) throws ETangoDataProcessException {
        show("setHeaderEx", headerEx);
    }

    @Override
    public void setCustomMenuItems(TDType_A_CustomMenuItems customMenuItems) throws ETangoDataProcessException {
        show("setCustomMenuItems", customMenuItems);
    }

    @Override
    public void setAdvertisementText(TDType_C_AdvertisementText advertisementText) throws ETangoDataProcessException {
        show("setAdvertisementText", advertisementText);
    }

    @Override
    public void setPLUGroupEx50(TDType_H_PLUGroupEx50 pluGroupEx50) throws ETangoDataProcessException {
        show("setPLUGroupEx50", pluGroupEx50);
    }

    @Override
    public void setCurrencyInfoPrintMode(TDType_A_CurrencyInfoPrintMode currencyInfoPrintMode) throws ETangoDataProcessException {
        show("setCurrencyInfoPrintMode", currencyInfoPrintMode);
    }

    @Override
    public void setClock(TDType_L_Clock clock) throws ETangoDataProcessException {
        // A clock record is printed only. It does not update lastOperationTime, which changes
        // solely through setLastOperationTime.
        show("setClock", clock);
    }

    @Override
    public void setKeysCodeEx00(TDType_J_KeysCodeEx00 keysCodeEx00) throws ETangoDataProcessException {
        show("setKeysCodeEx00", keysCodeEx00);
    }

    @Override
    public void setKeysCodeEx01(TDType_J_KeysCodeEx01 keysCodeEx01) throws ETangoDataProcessException {
        show("setKeysCodeEx01", keysCodeEx01);
    }

    @Override
    public void setOrderEx00(TDType_$_OrderEx00 orderEx00) throws ETangoDataProcessException {
        show("setOrderEx00", orderEx00);
    }

    @Override
    public void setOrderEx01(TDType_$_OrderEx01 orderEx01) throws ETangoDataProcessException {
        show("setOrderEx01", orderEx01);
    }

    @Override
    public void setSellerEx00(TDType__SellerEx00 sellerEx00) throws ETangoDataProcessException {
        show("setSellerEx00", sellerEx00);
    }

    @Override
    public void setPaymentEX01(TDType_q_PaymentEX01 paymentEX01) throws ETangoDataProcessException {
        show("setPaymentEX01", paymentEX01);
    }

    /**
     * Messages and alerts are logged exactly like configuration records, and nothing else in the
     * class reacts to them.
     */
    @Override
    public void setFTPMessage(TDType_A_FTPMessage ftpMessage) throws ETangoDataProcessException {
        show("setFTPMessage", ftpMessage);
    }

    @Override
    public void setAlert(TDType_A_Alert alert) throws ETangoDataProcessException {
        show("setAlert", alert);
    }

    @Override
    public void setPLUChange(TDType_r_PLUChange pluChange) throws ETangoDataProcessException {
        show("setPLUChange", pluChange);
    }

    /**
     * Receipts arriving here are printed, not added to data, so getReceiptReportEx00 never returns
     * a receipt received through this method.
     */
    @Override
    public void setReceipt(TDType_k_Receipt receipt) throws ETangoDataProcessException {
        show("setReceipt", receipt);
    }

    /**
     * Likewise, a cashier record received here is not added to the records that
     * getCashierReportEx00 hands out.
     */
    @Override
    public void setCashier(TDType_D_Cashier cashier) throws ETangoDataProcessException {
        show("setCashier", cashier);
    }

    @Override
    public void setCashierEx(TDType_D_CashierEx cashierEx) throws ETangoDataProcessException {
        show("setCashierEx", cashierEx);
    }

    @Override
    public void setRoleEx(TDType_D_RoleEx roleEx) throws ETangoDataProcessException {
        show("setRoleEx", roleEx);
    }

    @Override
    public void setPLUNotes(TDType_H_PLUNotes pluNotes) throws ETangoDataProcessException {
        show("setPLUNotes", pluNotes);
    }

    /**
     * Last of the setters. Like the others it declares ETangoDataProcessException but throws
     * nothing itself; any failure can come only from show.
     */
    @Override
    public void setCashPayNotes(TDType_H_CashPayNotes cashPayNotes) throws ETangoDataProcessException {
        show("setCashPayNotes", cashPayNotes);
    }

    /**
     * First of the configuration getters. Each returns null without consulting data, so nothing
     * prepared in handleStartPacket or printed by a setter is ever handed back through them.
     */
    @Override
    public TDType_P_ECRNo getECRNo() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_D_Role getRole() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_p_ECRStatusReport getECRStatusReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_E_HALOTable getHALOTable() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_N_TaxID getTaxID() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_K_TaxRates6 getTaxRates6() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_0_TaxRates7 getTaxRates7() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_B_Header getHeader() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_Options getOptions() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_OptionsEx getOptionsEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_OptionsEx2 getOptionsEx2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_s_FlagsEx getFlagsEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_NetworkSettings getNetworkSettings() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_NetworkServices getNetworkServices() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_FTPManagerSettings getFTPManagerSettings() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_FTPManagerScheduleSettings getFTPManagerScheduleSettings() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_J_KeysCode getKeysCode() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_h_LinkedPLUCode getLinkedPLUCode() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_H_PLUGroup getPLUGroup() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_H_PLULists getPLULists() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_I_PLUListItems getPLUListItems() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_G_DiscountsSettings getDiscountsSettings() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_j_DiscountCardDef getDiscountCardDef() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_G_Rebate getRebate() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_G_RebateEx getRebateEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_q_PaymentEX00 getPaymentEX00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_CurrencyChange getCurrencyChange() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_2_EurRate getEurRate() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_I_QuantityUnits getQuantityUnits() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Returns null for every PLU variant, even after setPLU and its siblings have printed records
     * of those types.
     */
    @Override
    public TDType_I_PLU getPLU() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_I_PLUEx getPLUEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_I_PLUEx03 getPLUEx03() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_I_PLUEx04 getPLUEx04() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_h_LinkedPLUCodeEx00 getLinkedPLUCodeEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_B_HeaderEx getHeaderEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_CustomMenuItems getCustomMenuItems() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_C_AdvertisementText getAdvertisementText() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_H_PLUGroupEx50 getPLUGroupEx50() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_CurrencyInfoPrintMode getCurrencyInfoPrintMode() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Returns null even when setClock has received a clock record. The clock is not kept, and
     * lastOperationTime is a separate value from it.
     */
    @Override
    public TDType_L_Clock getClock() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_J_KeysCodeEx00 getKeysCodeEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_J_KeysCodeEx01 getKeysCodeEx01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_$_OrderEx00 getOrderEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_$_OrderEx01 getOrderEx01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType__SellerEx00 getSellerEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_q_PaymentEX01 getPaymentEX01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_FTPMessage getFTPMessage() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_A_Alert getAlert() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Cashier and CashierEx records return null here, independently of getCashierReportEx00, which
     * is the only cashier-related getter backed by data.
     */
    @Override
    public TDType_D_Cashier getCashier() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_D_CashierEx getCashierEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_D_RoleEx getRoleEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_H_PLUNotes getPLUNotes() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_H_CashPayNotes getCashPayNotes() throws ETangoDataProcessException {
        return null;
    }

    /**
     * First of the report getters. Apart from getReceiptReportEx00 and getCashierReportEx00 above,
     * none of these call getNextRecord, so they leave the sequence in data untouched.
     */
    @Override
    public TDType_M_UniqueIDReport getUniqueIDReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_V_DeadPLUReport getDeadPLUReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_X_LastDailyReport getLastDailyReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_W_DailyReport getDailyReport() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The plain cashier report returns null even during a CASHIER_REPORT_EX00 task, because only
     * the Ex00 form reads the prepared records.
     */
    @Override
    public TDType_S_CashierReport getCashierReport() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Returns null, whereas getECopyPacket draws its result from data, so the two E-copy requests
     * are answered differently.
     */
    @Override
    public TDType__ECopyData getECopyData() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_R_CashReport getCashReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_d_DepositReport getDepositReport() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The plain receipt report returns null even during a RECEIPT_EX00 task, because only the Ex00
     * getter above reads prepared records.
     */
    @Override
    public TDType_k_ReceiptReport getReceiptReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_e_VersionReport getVersionReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_b_SummaryByNoReport getSummaryByNoReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_a_SummaryByDateReport getSummaryByDateReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_Y_PeriodByDateReport getPeriodByDateReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_Z_PeriodByNoReport getPeriodByNoReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_U_PLUReport getPLUReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDTYpe_T_PLUGroupReport getPLUGroupReport() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_O_ReceiptOld getReceiptOld() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The V2 daily, summary and period reports all return null; the start packet's transmission
     * type and range reach data but never reach these getters.
     */
    @Override
    public TDType_x_LastDailyReportV2 getLastDailyReportV2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_w_DailyReportV2 getDailyReportV2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_u_SummaryByDateReportV2 getSummaryByDateReportV2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_v_SummaryByNoReportV2 getSummaryByNoReportV2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_y_PeriodByDateReportV2 getPeriodByDateReportV2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_z_PeriodByNoReportV2 getPeriodByNoReportV2() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The Ex01 receipt variant is not served, even though its Ex00 sibling is. A RECEIPT_EX00 task
     * has no effect on what this returns.
     */
    @Override
    public TDType_k_ReceiptReportEx01 getReceiptReportEx01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_o_CashReportEx getCashReportEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_o_CashReportEx01 getCashReportEx01() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The fiscal info report returns null whatever subtype handleStartPacket last saw.
     */
    @Override
    public TDType_N_FiscalInfoReportEx00 getFiscalInfoReportEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_1_UniqueIDReportEx getUniqueIDReportEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_1_UniqueIDReportEx00 getUniqueIDReportEx00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_l_HourlyReport getHourlyReport() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Cash reports in all of their forms (plain, Ex, Ex00, Ex01 and Ex2) return null; the only
     * reports with prepared data are the receipt and cashier Ex00 ones.
     */
    @Override
    public TDType_o_CashReportEx00 getCashReportEx00() throws ETangoDataProcessException {
        return null;
    }

    /**
     * The Ex00 and Ex01 forms of both period reports return null, like their plain V2 forms above.
     */
    @Override
    public TDType_y_PeriodByDateReportV2Ex00 getPeriodByDateReportV2Ex00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_z_PeriodByNoReportV2Ex00 getPeriodByNoReportV2Ex00() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_y_PeriodByDateReportV2Ex01 getPeriodByDateReportV2Ex01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_z_PeriodByNoReportV2Ex01 getPeriodByNoReportV2Ex01() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Cashier report variants other than Ex00 return null. During a CASHIER_REPORT_EX00 task,
     * asking for Ex or Ex01 yields null while getCashierReportEx00 yields prepared records.
     */
    @Override
    public TDType_n_CashierReportEx getCashierReportEx() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_n_CashierReportEx01 getCashierReportEx01() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_f_CashReportEx2 getCashReportEx2() throws ETangoDataProcessException {
        return null;
    }

    @Override
    public TDType_g_CashierReportEx2 getCashierReportEx2() throws ETangoDataProcessException {
        return null;
    }

    /**
     * Last of the report getters. Like every null-returning stub above, it does not depend on a
     * preceding handleStartPacket.
     */
    @Override
    public TDType__SellerRepEx00 getSellerRepEx00() throws ETangoDataProcessException {
        return null;
    }
}
