/*
 * Declares the contract through which typed packet objects pass between a caller and an
 * implementing store. Programming packets can go both ways: each setter takes one packet object,
 * and all but setPLUChange and setReceipt have a getter of the same type that hands one back.
 * Report packets are only ever returned, by getters that take no arguments, so anything that
 * selects a report must already be known to the implementation. Start, ECopy and clear packets
 * come in through the handle methods, while dataConfirmation, endOfTask and the
 * last-operation-time pair carry no packet. All methods except those four declare
 * ETangoDataProcessException as their way to report failure.
 */
package pl.com.galnolix.tango;

import java.util.Date;

import pl.com.galnolix.tango.engine.ETangoDataProcessException;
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
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx2;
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
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx03;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx04;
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
import pl.com.galnolix.tango.packets.reports.TDType_1_UniqueIDReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_1_UniqueIDReportEx00;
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
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx01;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx00;
import pl.com.galnolix.tango.packets.reports.TDType_o_CashReportEx01;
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

public interface ITangoListener {

	//methods for saving data
	public void setECRNo(TDType_P_ECRNo ecrNo) throws ETangoDataProcessException;

	/**
	 * Role and RoleEx (setRoleEx further down) are separate methods with unrelated parameter
	 * types, so an implementation has to provide both, and neither signature shows one standing in
	 * for the other.
	 */
	public void setRole(TDType_D_Role role) throws ETangoDataProcessException;

	/**
	 * Though named as a report, this type comes from the programming package and has a matching
	 * getter in the next section, so it travels both ways like the other settings rather than
	 * being only returned like the report types.
	 */
	public void setECRStatusReport(TDType_p_ECRStatusReport ecrStatusReport) throws ETangoDataProcessException;

	/**
	 * Like every setter here it returns nothing, so throwing ETangoDataProcessException is the
	 * only way it can tell its caller a packet was not accepted.
	 */
	public void setHALOTable(TDType_E_HALOTable haloTable) throws ETangoDataProcessException;

	public void setTaxID(TDType_N_TaxID taxID) throws ETangoDataProcessException;

	/**
	 * TaxRates6 and TaxRates7 (next) use distinct packet types and distinct methods, so supporting
	 * one of them does not cover the other.
	 */
	public void setTaxRates6(TDType_K_TaxRates6 taxRates6) throws ETangoDataProcessException;

	public void setTaxRates7(TDType_0_TaxRates7 taxRates7) throws ETangoDataProcessException;

	/**
	 * Pairs with setHeaderEx further down; each type has its own getter, so the two are read back
	 * separately.
	 */
	public void setHeader(TDType_B_Header header) throws ETangoDataProcessException;

	/**
	 * Options, OptionsEx and OptionsEx2 are three separate entry points with unrelated parameter
	 * types, and nothing in the interface orders calls among them.
	 */
	public void setOptions(TDType_A_Options options) throws ETangoDataProcessException;

	public void setOptionsEx(TDType_A_OptionsEx optionsEx) throws ETangoDataProcessException;

	public void setOptionsEx2(TDType_A_OptionsEx2 optionsEx2) throws ETangoDataProcessException;

	public void setFlagsEx(TDType_s_FlagsEx flagsEx) throws ETangoDataProcessException;

	public void setNetworkSettings(TDType_A_NetworkSettings networkSettings) throws ETangoDataProcessException;

	public void setNetworkServices(TDType_A_NetworkServices networkServices) throws ETangoDataProcessException;

	/**
	 * FTP manager settings and schedule settings arrive through separate calls; setFTPMessage
	 * below is a third FTP-named packet with its own type and getter.
	 */
	public void setFTPManagerSettings(TDType_A_FTPManagerSettings ftpManagerSettings) throws ETangoDataProcessException;

	public void setFTPManagerScheduleSettings(TDType_A_FTPManagerScheduleSettings ftpManagerScheduleSettings) throws ETangoDataProcessException;

	/**
	 * Has two extended variants later in this section, setKeysCodeEx00 and setKeysCodeEx01, each
	 * with its own packet type and getter.
	 */
	public void setKeysCode(TDType_J_KeysCode keysCode) throws ETangoDataProcessException;

	/**
	 * Its extended form arrives separately through setLinkedPLUCodeEx00, with a different
	 * parameter type.
	 */
	public void setLinkedPLUCode(TDType_h_LinkedPLUCode linkedPLUCode) throws ETangoDataProcessException;

	/**
	 * The group packet also has an Ex50 form, set through setPLUGroupEx50 with its own type.
	 */
	public void setPLUGroup(TDType_H_PLUGroup pluGroup) throws ETangoDataProcessException;

	/**
	 * Lists and their items (next) come in through separate calls, and nothing in these signatures
	 * fixes which arrives first.
	 */
	public void setPLULists(TDType_H_PLULists pluLists) throws ETangoDataProcessException;

	public void setPLUListItems(TDType_I_PLUListItems pluListItems) throws ETangoDataProcessException;

	public void setDiscountsSettings(TDType_G_DiscountsSettings discountsSettings) throws ETangoDataProcessException;

	public void setDiscountCardDef(TDType_j_DiscountCardDef discountCardDef) throws ETangoDataProcessException;

	/**
	 * Rebate and RebateEx are separate packet types with separate setters and getters.
	 */
	public void setRebate(TDType_G_Rebate rebate) throws ETangoDataProcessException;

	public void setRebateEx(TDType_G_RebateEx rebateEx) throws ETangoDataProcessException;

	/**
	 * Paired with setPaymentEX01 further down; the upper-case EX in both names also appears in
	 * their getters, and an implementing class must use the same spelling to override them.
	 */
	public void setPaymentEX00(TDType_q_PaymentEX00 paymentEX00) throws ETangoDataProcessException;

	public void setCurrencyChange(TDType_A_CurrencyChange currencyChange) throws ETangoDataProcessException;

	public void setEurRate(TDType_2_EurRate eurRate) throws ETangoDataProcessException;

	public void setQuantityUnits(TDType_I_QuantityUnits quantityUnits) throws ETangoDataProcessException;

	/**
	 * Four PLU packet types (PLU, PLUEx, PLUEx03, PLUEx04) each have their own setter and getter;
	 * a caller uses the method whose parameter type matches the packet it holds.
	 */
	public void setPLU(TDType_I_PLU plu) throws ETangoDataProcessException;

	public void setPLUEx(TDType_I_PLUEx pluEx) throws ETangoDataProcessException;

	public void setPLUEx03(TDType_I_PLUEx03 pluEx03) throws ETangoDataProcessException;

	public void setPLUEx04(TDType_I_PLUEx04 pluEx04) throws ETangoDataProcessException;

	public void setLinkedPLUCodeEx00(TDType_h_LinkedPLUCodeEx00 linkedPLUCodeEx00) throws ETangoDataProcessException;

	public void setHeaderEx(TDType_B_HeaderEx headerEx) throws ETangoDataProcessException;

	public void setCustomMenuItems(TDType_A_CustomMenuItems customMenuItems) throws ETangoDataProcessException;

	public void setAdvertisementText(TDType_C_AdvertisementText advertisementText) throws ETangoDataProcessException;

	public void setPLUGroupEx50(TDType_H_PLUGroupEx50 pluGroupEx50) throws ETangoDataProcessException;

	public void setCurrencyInfoPrintMode(TDType_A_CurrencyInfoPrintMode currencyInfoPrintMode) throws ETangoDataProcessException;

	public void setClock(TDType_L_Clock clock) throws ETangoDataProcessException;

	public void setKeysCodeEx00(TDType_J_KeysCodeEx00 keysCodeEx00) throws ETangoDataProcessException;

	public void setKeysCodeEx01(TDType_J_KeysCodeEx01 keysCodeEx01) throws ETangoDataProcessException;

	/**
	 * The packet type names here contain a dollar sign, which Java allows in identifiers, so the
	 * type must be written exactly as imported.
	 */
	public void setOrderEx00(TDType_$_OrderEx00 orderEx00) throws ETangoDataProcessException;

	public void setOrderEx01(TDType_$_OrderEx01 orderEx01) throws ETangoDataProcessException;

	/**
	 * Its report counterpart is a different type, returned by getSellerRepEx00 in the report
	 * section.
	 */
	public void setSellerEx00(TDType__SellerEx00 sellerEx00) throws ETangoDataProcessException;

	public void setPaymentEX01(TDType_q_PaymentEX01 paymentEX01) throws ETangoDataProcessException;

	public void setFTPMessage(TDType_A_FTPMessage ftpMessage) throws ETangoDataProcessException;

	public void setAlert(TDType_A_Alert alert) throws ETangoDataProcessException;

	/**
	 * Receive-only: there is no getPLUChange in this interface, so a PLU change can be passed in
	 * but never requested back through it.
	 */
	public void setPLUChange(TDType_r_PLUChange pluChange) throws ETangoDataProcessException;

	/**
	 * Also receive-only; the receipt report types returned below (getReceiptReport with its Ex00
	 * and Ex01 forms, and getReceiptOld) are different packet types from this one.
	 */
	public void setReceipt(TDType_k_Receipt receipt) throws ETangoDataProcessException;

	/**
	 * Cashier and CashierEx come in through separate setters, each matched by its own getter in
	 * the next section.
	 */
	public void setCashier(TDType_D_Cashier cashier) throws ETangoDataProcessException;

	public void setCashierEx(TDType_D_CashierEx cashierEx) throws ETangoDataProcessException;

	public void setRoleEx(TDType_D_RoleEx roleEx) throws ETangoDataProcessException;

	public void setPLUNotes(TDType_H_PLUNotes pluNotes) throws ETangoDataProcessException;

	public void setCashPayNotes(TDType_H_CashPayNotes cashPayNotes) throws ETangoDataProcessException;

	//methods for getting data
	public TDType_P_ECRNo getECRNo() throws ETangoDataProcessException;

	/**
	 * Getters take no arguments, so the implementation alone decides which data to hand back, and
	 * its only declared failure signal is ETangoDataProcessException.
	 */
	public TDType_D_Role getRole() throws ETangoDataProcessException;

	/**
	 * Returns the same type accepted by setECRStatusReport above, which is the only report-named
	 * packet that also has a setter.
	 */
	public TDType_p_ECRStatusReport getECRStatusReport() throws ETangoDataProcessException;

	public TDType_E_HALOTable getHALOTable() throws ETangoDataProcessException;

	public TDType_N_TaxID getTaxID() throws ETangoDataProcessException;

	public TDType_K_TaxRates6 getTaxRates6() throws ETangoDataProcessException;

	public TDType_0_TaxRates7 getTaxRates7() throws ETangoDataProcessException;

	public TDType_B_Header getHeader() throws ETangoDataProcessException;

	public TDType_A_Options getOptions() throws ETangoDataProcessException;

	public TDType_A_OptionsEx getOptionsEx() throws ETangoDataProcessException;

	public TDType_A_OptionsEx2 getOptionsEx2() throws ETangoDataProcessException;

	public TDType_s_FlagsEx getFlagsEx() throws ETangoDataProcessException;

	public TDType_A_NetworkSettings getNetworkSettings() throws ETangoDataProcessException;

	public TDType_A_NetworkServices getNetworkServices() throws ETangoDataProcessException;

	public TDType_A_FTPManagerSettings getFTPManagerSettings() throws ETangoDataProcessException;

	public TDType_A_FTPManagerScheduleSettings getFTPManagerScheduleSettings() throws ETangoDataProcessException;

	public TDType_J_KeysCode getKeysCode() throws ETangoDataProcessException;

	public TDType_h_LinkedPLUCode getLinkedPLUCode() throws ETangoDataProcessException;

	public TDType_H_PLUGroup getPLUGroup() throws ETangoDataProcessException;

	public TDType_H_PLULists getPLULists() throws ETangoDataProcessException;

	public TDType_I_PLUListItems getPLUListItems() throws ETangoDataProcessException;

	public TDType_G_DiscountsSettings getDiscountsSettings() throws ETangoDataProcessException;

	public TDType_j_DiscountCardDef getDiscountCardDef() throws ETangoDataProcessException;

	public TDType_G_Rebate getRebate() throws ETangoDataProcessException;

	public TDType_G_RebateEx getRebateEx() throws ETangoDataProcessException;

	public TDType_q_PaymentEX00 getPaymentEX00() throws ETangoDataProcessException;

	public TDType_A_CurrencyChange getCurrencyChange() throws ETangoDataProcessException;

	public TDType_2_EurRate getEurRate() throws ETangoDataProcessException;

	public TDType_I_QuantityUnits getQuantityUnits() throws ETangoDataProcessException;

	/**
	 * No PLU number or index is passed, so returning any particular PLU depends on state the
	 * implementation already holds.
	 */
	public TDType_I_PLU getPLU() throws ETangoDataProcessException;

	public TDType_I_PLUEx getPLUEx() throws ETangoDataProcessException;

	public TDType_I_PLUEx03 getPLUEx03() throws ETangoDataProcessException;

	public TDType_I_PLUEx04 getPLUEx04() throws ETangoDataProcessException;

	public TDType_h_LinkedPLUCodeEx00 getLinkedPLUCodeEx00() throws ETangoDataProcessException;

	public TDType_B_HeaderEx getHeaderEx() throws ETangoDataProcessException;

	public TDType_A_CustomMenuItems getCustomMenuItems() throws ETangoDataProcessException;

	public TDType_C_AdvertisementText getAdvertisementText() throws ETangoDataProcessException;

	public TDType_H_PLUGroupEx50 getPLUGroupEx50() throws ETangoDataProcessException;

	public TDType_A_CurrencyInfoPrintMode getCurrencyInfoPrintMode() throws ETangoDataProcessException;

	/**
	 * Returns the clock as a packet type, not as a java.util.Date like getLastOperationTime at the
	 * end of the interface.
	 */
	public TDType_L_Clock getClock() throws ETangoDataProcessException;

	public TDType_J_KeysCodeEx00 getKeysCodeEx00() throws ETangoDataProcessException;

	public TDType_J_KeysCodeEx01 getKeysCodeEx01() throws ETangoDataProcessException;

	public TDType_$_OrderEx00 getOrderEx00() throws ETangoDataProcessException;

	public TDType_$_OrderEx01 getOrderEx01() throws ETangoDataProcessException;

	public TDType__SellerEx00 getSellerEx00() throws ETangoDataProcessException;

	/**
	 * Spelled with upper-case EX like its setter; the name must match exactly for an
	 * implementation to override it.
	 */
	public TDType_q_PaymentEX01 getPaymentEX01() throws ETangoDataProcessException;

	public TDType_A_FTPMessage getFTPMessage() throws ETangoDataProcessException;

	public TDType_A_Alert getAlert() throws ETangoDataProcessException;

	public TDType_D_Cashier getCashier() throws ETangoDataProcessException;

	public TDType_D_CashierEx getCashierEx() throws ETangoDataProcessException;

	public TDType_D_RoleEx getRoleEx() throws ETangoDataProcessException;

	public TDType_H_PLUNotes getPLUNotes() throws ETangoDataProcessException;

	/**
	 * Last getter of the data section; setPLUChange and setReceipt are the only setters above with
	 * no getter here.
	 */
	public TDType_H_CashPayNotes getCashPayNotes() throws ETangoDataProcessException;

	//callbacks for receiving reports
	public TDType_M_UniqueIDReport getUniqueIDReport() throws ETangoDataProcessException;

	/**
	 * Report getters appear before and after the handle methods, but Java gives no meaning to
	 * declaration order, so the interface does not set an order of calls.
	 */
	public TDType_V_DeadPLUReport getDeadPLUReport() throws ETangoDataProcessException;

	/**
	 * Returns nothing, so besides any state it keeps the only result it can pass back to its
	 * caller is an ETangoDataProcessException.
	 */
	public void handleStartPacket(TSTypeStartPacket startPacket) throws ETangoDataProcessException;

	/**
	 * The same TPTypeECopyPacket type is also returned by getECopyPacket below, so ECopy packets
	 * can move both in and out through this interface.
	 */
	public void handleECopyPacket(TPTypeECopyPacket eCopyPacket) throws ETangoDataProcessException;

	/**
	 * The parameter type is TSTypeClearPacket, so what arrives here is a clear packet even though
	 * the method name says reset.
	 */
	public void handleResetPacket(TSTypeClearPacket resetPacket) throws ETangoDataProcessException;

	/**
	 * Takes nothing and declares no exception, so an implementation can signal trouble from here
	 * only with an unchecked exception.
	 */
	public void dataConfirmation();

	/**
	 * Same shape as dataConfirmation: no arguments, no return value and no declared exception.
	 */
	public void endOfTask();

	public TDType_X_LastDailyReport getLastDailyReport() throws ETangoDataProcessException;

	public TDType_W_DailyReport getDailyReport() throws ETangoDataProcessException;

	/**
	 * Four more cashier report types follow as separate getters: CashierReportEx, Ex00, Ex01 and
	 * Ex2.
	 */
	public TDType_S_CashierReport getCashierReport() throws ETangoDataProcessException;

	/**
	 * Returns TDType__ECopyData, a different type from the TPTypeECopyPacket returned by
	 * getECopyPacket.
	 */
	public TDType__ECopyData getECopyData() throws ETangoDataProcessException;

	public TPTypeECopyPacket getECopyPacket() throws ETangoDataProcessException;

	/**
	 * Four more cash report types follow as separate getters: CashReportEx, Ex00, Ex01 and Ex2.
	 */
	public TDType_R_CashReport getCashReport() throws ETangoDataProcessException;

	public TDType_d_DepositReport getDepositReport() throws ETangoDataProcessException;

	public TDType_k_ReceiptReport getReceiptReport() throws ETangoDataProcessException;

	public TDType_e_VersionReport getVersionReport() throws ETangoDataProcessException;

	/**
	 * No number range is passed in, so the range the returned report covers has to be known to the
	 * implementation beforehand; the V2 form below takes no arguments either.
	 */
	public TDType_b_SummaryByNoReport getSummaryByNoReport() throws ETangoDataProcessException;

	public TDType_a_SummaryByDateReport getSummaryByDateReport() throws ETangoDataProcessException;

	/**
	 * No date range is passed, so the period covered is decided by the implementation; the V2,
	 * V2Ex00 and V2Ex01 date-period types come through their own getters below.
	 */
	public TDType_Y_PeriodByDateReport getPeriodByDateReport() throws ETangoDataProcessException;

	public TDType_Z_PeriodByNoReport getPeriodByNoReport() throws ETangoDataProcessException;

	public TDType_U_PLUReport getPLUReport() throws ETangoDataProcessException;

	/**
	 * The return type is spelled TDTYpe_T_PLUGroupReport, with a capital Y, unlike the other
	 * TDType names here, and must be written exactly that way.
	 */
	public TDTYpe_T_PLUGroupReport getPLUGroupReport() throws ETangoDataProcessException;

	public TDType_O_ReceiptOld getReceiptOld() throws ETangoDataProcessException;

	/**
	 * The V2 daily report types are separate return types from the earlier daily ones, so an
	 * implementation provides both forms.
	 */
	public TDType_x_LastDailyReportV2 getLastDailyReportV2() throws ETangoDataProcessException;

	public TDType_w_DailyReportV2 getDailyReportV2() throws ETangoDataProcessException;

	public TDType_u_SummaryByDateReportV2 getSummaryByDateReportV2() throws ETangoDataProcessException;

	public TDType_v_SummaryByNoReportV2 getSummaryByNoReportV2() throws ETangoDataProcessException;

	public TDType_y_PeriodByDateReportV2 getPeriodByDateReportV2() throws ETangoDataProcessException;

	public TDType_z_PeriodByNoReportV2 getPeriodByNoReportV2() throws ETangoDataProcessException;

	public TDType_k_ReceiptReportEx00 getReceiptReportEx00() throws ETangoDataProcessException;

	public TDType_k_ReceiptReportEx01 getReceiptReportEx01() throws ETangoDataProcessException;

	public TDType_o_CashReportEx getCashReportEx() throws ETangoDataProcessException;

	public TDType_o_CashReportEx01 getCashReportEx01() throws ETangoDataProcessException;

	public TDType_N_FiscalInfoReportEx00 getFiscalInfoReportEx00() throws ETangoDataProcessException;

	/**
	 * Together with getUniqueIDReport at the top of this section and getUniqueIDReportEx00 next,
	 * this gives three unique-ID report types.
	 */
	public TDType_1_UniqueIDReportEx getUniqueIDReportEx() throws ETangoDataProcessException;

	public TDType_1_UniqueIDReportEx00 getUniqueIDReportEx00() throws ETangoDataProcessException;

	/**
	 * Like the other report getters it takes no period or range, so the hours covered are up to
	 * the implementation.
	 */
	public TDType_l_HourlyReport getHourlyReport() throws ETangoDataProcessException;

	public TDType_o_CashReportEx00 getCashReportEx00() throws ETangoDataProcessException;

	public TDType_y_PeriodByDateReportV2Ex00 getPeriodByDateReportV2Ex00() throws ETangoDataProcessException;

	public TDType_z_PeriodByNoReportV2Ex00 getPeriodByNoReportV2Ex00() throws ETangoDataProcessException;

	public TDType_y_PeriodByDateReportV2Ex01 getPeriodByDateReportV2Ex01() throws ETangoDataProcessException;

	public TDType_z_PeriodByNoReportV2Ex01 getPeriodByNoReportV2Ex01() throws ETangoDataProcessException;

	public TDType_n_CashierReportEx00 getCashierReportEx00() throws ETangoDataProcessException;

	public TDType_n_CashierReportEx getCashierReportEx() throws ETangoDataProcessException;

	public TDType_n_CashierReportEx01 getCashierReportEx01() throws ETangoDataProcessException;

	public TDType_f_CashReportEx2 getCashReportEx2() throws ETangoDataProcessException;

	public TDType_g_CashierReportEx2 getCashierReportEx2() throws ETangoDataProcessException;

	/**
	 * Returns the seller report type, which differs from TDType__SellerEx00 accepted by
	 * setSellerEx00.
	 */
	public TDType__SellerRepEx00 getSellerRepEx00() throws ETangoDataProcessException;

	/**
	 * java.util.Date is mutable, so whether the returned object is the held one or a copy is up to
	 * the implementation; no exception is declared.
	 */
	public Date getLastOperationTime();

	/**
	 * Declares no exception, so it cannot reject a value through ETangoDataProcessException as the
	 * packet setters can.
	 */
	public void setLastOperationTime(Date lastOperationTime);

}
