package pl.com.galnolix.fiscalprinter;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

	protected class TCombo101TransactionId implements IFPTransactionId {

		protected boolean simulateMode = false;
		protected INumber total = TNumbersFactory.ZERO;
		protected INumber totalDiscount = TNumbersFactory.ZERO;
		protected INumber totalFV = TNumbersFactory.ZERO;
		protected TPackagesList packagesSold = new TPackagesList();
		protected TPackagesList packagesReturned = new TPackagesList();
		protected final String systemNo;
		protected final int dfParNum;

		protected TCombo101TransactionId(String systemNo, int dfParNum) {
			this.systemNo = new String(systemNo);
			this.dfParNum = dfParNum;
		}
	}

	protected class TPacketOut {

		protected final String commandID;
		protected final TParamOut[] params;

		protected TPacketOut(String commandID, TParamOut... params) {
			this.commandID = commandID;
			this.params = params;
		}

		// <STX><CMDID><TAB><paramID><paramValue><TAB>...#<CRC16 hex><ETX>
		protected byte[] toBytes() {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append('\u0002');
			strBuilder.append(commandID);
			strBuilder.append('\t');
			for (TParamOut param : params) {
				strBuilder.append(param.paramID);
				strBuilder.append(param.paramValue);
				strBuilder.append('\t');
			}
			int crc16 = TCrc16.calculate(strBuilder.substring(1));
			strBuilder.append(String.format("#%04X", crc16));
			strBuilder.append('\u0003');
			return TTools.strLSBBytes(strBuilder.toString());
		}

		@Override
		public String toString() {
			String outStr = new String(this.toBytes(), 0);
			outStr = outStr.replaceAll("\u0002", "[STX]");
			outStr = outStr.replaceAll("\u0003", "[ETX]");
			outStr = outStr.replaceAll("\t", "[TAB]");
			outStr = outStr.replaceAll("\n", "[LF]");
			return outStr;
		}
	}

	@Override
	public void printAddItemDiscount(
							     IFPTransactionId transactionId,
							     IFPItemDiscount[] itemDiscounts,
							     boolean subTotal, boolean total) throws pl.com.galnolix.fiscalprinter.EFiscalPrinterException {

		if (subTotal) {
			sendAndReceive(
					new TPacketOut(
						"showsubtotal"));		//shows the subtotal
		}
		// Rabaty na jednej stawce VAT sumowane w aplikacji i drukowane do paragonu jako jedna suma
		HashMap<Integer, IFPItemDiscount> vatRateDiscounts = new HashMap<>();

		for (IFPItemDiscount itemDiscount : itemDiscounts) {

			if (itemDiscount.getValue().isZero()) {
				return;
			}
			if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
				TParamOut[] params = new TParamOut[]{
					// vatRate index:
					new TParamOut("vt", vatIndex(itemDiscount.getVatRate())),
					// rab/nar:
					new TParamOut("rd", !itemDiscount.getValue().isNegative()),
					// wartosc rabatu:
					new TParamOut("rw", TTools.num2Int(itemDiscount.getValue().abs(), 2)),
					// nazwa
					new TParamOut("na", convertPl(TTools.strMax(
						TTools.strJoinWords(itemDiscount.getDescription(), itemDiscount.getName()), 25))),};
				TPacketOut pckPrintAddItem = new TPacketOut("trdiscntvat", params);
				sendAndReceive(pckPrintAddItem);
			} else {
				int vatRateIdx = vatIndex(itemDiscount.getVatRate());

				IFPItemDiscount itemDisc = vatRateDiscounts.get(vatRateIdx);
				if (itemDisc != null) {
					INumber sumDisc = itemDisc.getValue().add(itemDiscount.getValue());
					itemDisc = new TFPItemDiscount("", "", sumDisc, itemDiscount.getVatRate());
				} else {
					itemDisc = new TFPItemDiscount("", "", itemDiscount.getValue(), itemDiscount.getVatRate());
				}
				vatRateDiscounts.put(vatRateIdx, itemDisc);
			}

			// aktualizacja sum otwartego paragonu
			TCombo101TransactionId crptrRecId = (TCombo101TransactionId) openedReceiptId;
			crptrRecId.total = crptrRecId.total.subtract(itemDiscount.getValue());
			crptrRecId.totalDiscount = crptrRecId.totalDiscount.add(itemDiscount.getValue());
		}

		// Rabat jako jedna suma na kazdej uzytej stawce VAT
		if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {
			String description = "";

			for (Integer vatRateIdx : vatRateDiscounts.keySet()) {
				description = "";
				// Jesli jest wiele stawek VAT to dodaje informacje o tym ile % dotyczy rabat
				if (vatRateDiscounts.size() > 1) {
					description = "w stawce " + vatRateDiscounts.get(vatRateIdx).getVatRate().getValue().toStringFormatted("0") + "%";
				}
				// Paragon
				// vatRate index:
				TParamOut vtParam = new TParamOut("vt", vatRateIdx.intValue());
				// rab/nar:
				TParamOut rdRate = new TParamOut("rd", !vatRateDiscounts.get(vatRateIdx).getValue().isNegative());
				// wartosc rabatu:
				TParamOut rwRate = new TParamOut("rw", TTools.num2Int(vatRateDiscounts.get(vatRateIdx).getValue().abs(), 2));
				// nazwa
				TParamOut naParam = new TParamOut("na", convertPl(TTools.strMax(description, 25)));

				TPacketOut pckPrintAddItem = new TPacketOut("trdiscntvat", vtParam, rdRate, rwRate, naParam);
				sendAndReceive(pckPrintAddItem);
			}
		}

		if (total) {
			sendAndReceive(
					new TPacketOut(
						"showsubtotal"));		//shows the subtotal
		}
	}

	@Override
	public boolean checkRecItem(
				    String itemName, IFPVatRate vatRate) throws EFiscalPrinterException {

		try {
			vatIndex(vatRate);
		} catch (EFiscalPrinterException e) {
			return false;
		}

		ArrayList<TParamOut> parList = new ArrayList<>();

		// name:
		String name = formatItemName(itemName, vatRate, 1, 40, ' ');
		TParamOut paramOut = new TParamOut("na", name);
		parList.add(paramOut);

		// vatRate index:
		paramOut = new TParamOut("vt", vatIndex(vatRate));
		parList.add(paramOut);

		TParamOut[] paramsOut = new TParamOut[parList.size()];
		parList.toArray(paramsOut);

		TPacketOut pckFindItemInPLU = new TPacketOut("dbchkplu", paramsOut);

		TPacketIn packetIn = sendAndReceive(pckFindItemInPLU);

		return !packetIn.getParam("bl").getValBool("bl");

	}

	@Override
	public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData reportData, ICardPaymentPrinter.REPORT_MODE mode) throws ECardPaymentPrinterException {
		try {
			printFormStart(3, 0);
			try {
				printFormCommand(3, 0);

				printFormLine(3, 0, "", "" + convertPl("     ZAMKNIĘCIE DNIA      "));
				printFormLine(3, 0, "", "    " + reportData.getDate().toStringFormatted("dd.MM.yyyy HH:mm"));
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "od rach.: " + reportData.getReceiptBegin());
				printFormLine(3, 0, "", "do rach.: " + reportData.getReceiptEnd());
				printFormLine(3, 0, "", "TID: " + reportData.getTID());
				printFormLine(3, 0, "", "MID: " + reportData.getMID());
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "" + convertPl("            ilość   kwota"));
				printFormLine(3, 0, "", "" + convertPl("Sprzedaż     ") + TTools.strPadRight(Integer.toString(reportData.getSaleNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getSaleAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + convertPl("Sprzedaż anul") + TTools.strPadRight(Integer.toString(reportData.getSaleCancelNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getSaleCancelAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "Zwrot        " + TTools.strPadRight(Integer.toString(reportData.getRefundNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getRefundAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "Zwrot anul.  " + TTools.strPadRight(Integer.toString(reportData.getRefundCancelNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getRefundCancelAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "" + "--------------------------");
				printFormLine(3, 0, "", "" + "Razem        " + TTools.strPadRight(Integer.toString(reportData.getTotalNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getTotalAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", "" + convertPl("Wypłata got. ") + TTools.strPadRight(Integer.toString(reportData.getCashBackNumber()), 3, ' ') + " " + TTools.strPadRight(reportData.getCashBackAmount().toStringFormatted("0.00"), 8, ' '));
				printFormLine(3, 0, "", "");

				if (cfgPrintTransactionsOnSPReport || mode != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED) {
					printFormLine(3, 0, "", "--------TRANSAKCJE--------");
					for (TCardPaymentDailyReportData.TDailyReportTransaction transaction : reportData.getTransactions()) {
						String strType = "";
						switch (transaction.getType()) {
							case SALE:
								strType = "S";
								break;
							case SALE_CANCEL:
								strType = "SC";
								break;
							case REFUND:
								strType = "R";
								break;
							case REFUND_CANCEL:
								strType = "RC";
								break;
							default:
								strType = "UN";
								break;
						}

						if ((mode == ICardPaymentPrinter.REPORT_MODE.EXTENDED) || (mode == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport)) {
							printFormLine(3, 0, "", TTools.strMax(String.format("%-2s %7s  %14s", strType, transaction.getTransactionNumber(), transaction.getDate().toStringFormatted("HH:mm dd.MM.yy")), 26));
							printFormLine(3, 0, "", TTools.strMax(String.format("%16s %9s", TTools.strMax(transaction.getCardNumber(), 16), transaction.getAmount().toStringFormatted("0.00")), 26));
							printFormLine(3, 0, "", TTools.strMax(String.format("%-15s  %9s", transaction.getCardName(), transaction.getCashback().toStringFormatted("0.00")), 26));
							if (transaction.getAuthorizationCode().length() > 0 || transaction.getAuthorizationMethod().length() > 0 || transaction.getCardReadMethod().length() > 0) {
								printFormLine(3, 0, "", TTools.strMax(String.format("%-16s %-4s %4s", TTools.strMax(transaction.getAuthorizationCode(), 16), TTools.strMax(transaction.getAuthorizationMethod(), 4), TTools.strMax(transaction.getCardReadMethod(), 4)), 26));
							}
							printFormLine(3, 0, "", "");
						} else if (mode == ICardPaymentPrinter.REPORT_MODE.NORMAL) {
							printFormLine(3, 0, "", TTools.strMax(String.format("%-2s %7s%8s%8s", strType, transaction.getTransactionNumber(), transaction.getCashback().toStringFormatted("0.00"), transaction.getAmount().toStringFormatted("0.00")), 26));
						}
					}

					printFormLine(3, 0, "", "--------------------------");

				}
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public void printTransportOrder(IPropertyCustomerDef clientData, String gastroOrderNumber) throws ETransportOrderException {
		try {
			printFormStart(3, 0);
			try {
				printFormCommand(3, 0);

				printFormLine(3, 0, "", convertPl("   ZLECENIE TRANSPORTU    "));
				printFormLine(3, 0, "", "" + "    " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
				printFormLine(3, 0, "", "");

				if (clientData.getCustomerName() != null) {
					printFormLine(3, 0, "", "Nazwa klienta:");
					printFormLine(3, 0, "", TTools.strMax(convertPl(clientData.getCustomerName()), 26));
				}

				ICustomer customer = clientData.getCustomer();
				if (customer != null) {
					if (customer.getPhoneNumber() != null) {
						printFormLine(3, 0, "", "Numer telefonu:");
						printFormLine(3, 0, "", customer.getPhoneNumber());
					}

					String address = "";
					if (customer.getUlicaDomLokal() != null) {
						address += customer.getUlicaDomLokal();
					}
					if (customer.getMiastoPoczta() != null) {
						address += customer.getMiastoPoczta();
					}

					printFormLine(3, 0, "", "Adres:");
					String[] addar = TTools.wrapWordsToStrings(address, 26);
					for (String s : addar) {
						printFormLine(3, 0, "", convertPl(s));
					}
				}
				if ((gastroOrderNumber != null) && (gastroOrderNumber.length() > 0)) {
					printFormLine(3, 0, "", "");
					printFormLine(3, 0, "", convertPl("Zamówienie kuchenne:" + (String.format("%-6s", gastroOrderNumber))));
				}
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ETransportOrderException(e.getMessage(), e);
		}
	}

	@Override
	public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
		try {
			int formNumber = 3;
			printFormStart(formNumber, 0);
			try {
				printFormLine(formNumber, 0, "", convertPl("         PARAGON          "));

				INumber sum = TNumbersFactory.ZERO;
				for (IFPReceiptItem item : bill.getRecItems()) {
					printFormLine(formNumber, 0, "", TTools.strMinMax(convertPl(item.getName()), 26, 26, ' '));
					INumber total = item.getPrice().multiply(item.getAmount()).round(2);
					printFormLine(formNumber, 0, "", String.format("  %5s x %7s  %7s", item.getAmount().toStringFormatted("0.00"), item.getPrice().toStringFormatted("0.00"), total.toStringFormatted("0.00")));
					sum = sum.add(total);
				}
				INumber pitSum = TNumbersFactory.ZERO;
				printFormLine(formNumber, 0, "", "__________________________");
				for (IFPVatRecord line : bill.getRecVatTable()) {
					printFormLine(formNumber, 0, "", String.format("SP. OP. %2s%% %7s %6s", line.getRate().getValue().toStringFormatted("0"), line.getBrutto().toStringFormatted("0.00"), line.getValue().toStringFormatted("0.00")));
					pitSum = pitSum.add(line.getValue());
				}
				printFormLine(formNumber, 0, "", String.format("        Suma PTU: %8s", pitSum.toStringFormatted("0.00")));
				printFormLine(formNumber, 0, "", "__________________________");
				printFormLine(formNumber, 0, "", String.format("        Suma PLN: %8s", sum.toStringFormatted("0.00")));
			} finally {
				printFormEnd(formNumber);
			}
		} catch (Exception me) {
			throw new EFiscalPrinterException(me.getMessage(), me);
		}
	}

	@Override
	public void printKitchenDoc(IDocDisplay docDisplay) throws EKitchenDocException {
		try {
			printFormStart(3, 0);
			try {

				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "", convertPl("" + "   ZAMÓWIENIE KUCHENNE    "));
				printFormLine(3, 0, "", "");

				boolean isKitchen = docDisplay.getPosPrinterId() == -1;
				printFormLine(3, 0, "", "Kasa: " + (isKitchen ? ("Kuchnia") : ("" + docDisplay.getPosPrinterId())));
				printFormLine(3, 0, "", "Dok.: " + docDisplay.getDocName());
				printFormLine(3, 0, "", "Czas: " + docDisplay.getTime().toStringFormatted("HH:mm:ss"));
				printFormLine(3, 0, "", "");

				printFormLine(3, 0, "", !isKitchen ? (convertPl("Zlecenie nr ") + docDisplay.getOrderNo()) : convertPl("Wszystkie zamówienia"));
				printFormLine(3, 0, "", (docDisplay.getGastroTableNo() != null && docDisplay.getGastroTableNo().length() > 0) ? ("Stolik nr " + docDisplay.getGastroTableNo()) : "");
				printFormLine(3, 0, "", (docDisplay.getUserName() != null && docDisplay.getUserName().length() > 0) ? (convertPl(docDisplay.getUserName())) : "");

				boolean isAnulled = false;
				if (docDisplay.isDeleted()) {
					printFormLine(3, 0, "", "Anulowano");
					isAnulled = true;
				}
				if (docDisplay.isChanged() && !docDisplay.isDeleted()) {
					printFormLine(3, 0, "", convertPl("Nastąpiły zmiany"));
				}
				if (docDisplay.isError()) {
					printFormLine(3, 0, "", convertPl("Przerwa w łączności"));
				}
				printFormLine(3, 0, "", "");
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));
				String headerline = convertPl(" PRODUKT          | ILOŚĆ ");
				printFormLine(3, 0, "LP", headerline);
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));

				docDisplay.sortItems();
				for (int i = 0; i < docDisplay.getItemCount(); i++) {

					boolean isExecuted = false;
					for (int j = 0; j < docDisplay.getItemsDone().length; j++) {
						if (docDisplay.getItem(i).getUUID() != null && docDisplay.getItem(i).getUUID().equals(docDisplay.getItemsDone()[j].getUUID())) {
							isExecuted = true;
						}
					}

					String comments[] = docDisplay.getItem(i).getSelectedGastroComments();

					String lp = docDisplay.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(docDisplay.getItem(i).getItemOrder());
					String name = convertPl(docDisplay.getItem(i).getName());
					if (docDisplay.getItem(i).isChanged() && !isExecuted) {
						name = "# " + name;
					}
					if (docDisplay.getItem(i).isGastroSetItem()) {
						name = "-" + name;
					} else if (docDisplay.getItem(i).isFormulaItem()) {
						name = "-" + name;
					}

					String amount = "";
					String signum = "";
					if (docDisplay.getItem(i).getQuantity() != null) {
						if ((docDisplay.getItem(i).isItemStorno() && "Normal".equals(docDisplay.getItem(i).getStornoType())) || isAnulled) {
							amount = "anu.";
							signum = "";
						} else if (isExecuted) {
							amount = "wyk.";
							signum = "";
						} else if (docDisplay.getItem(i).getItemId() == -6) {
							amount = "";
							signum = "";
						} else {
							INumber quantity = docDisplay.getItem(i).getQuantity();
							if (docDisplay.isChanged()) {
								signum = quantity.isPositive() ? "+" : "-";
								quantity = quantity.isNegative() ? quantity.negate() : quantity;
							}
							amount = quantity.toStringFormatted("0.00");
						}
					}

					String text = TTools.strMinMax((name + "").trim(), 18, 18, ' ');
					String amountStr = "|" + signum;
					amountStr += TTools.strPadRight(amount, 8 - amountStr.length(), ' ');
					text += amountStr;

					printFormLine(3, 0, lp, convertPl(text));

					String itemCmnt = docDisplay.getItem(i).getCommentsToItem();
					if (itemCmnt != null && itemCmnt.length() > 0) {
						String uwagi[] = TTools.wrapWordsToStrings(itemCmnt, 14);
						String pref = "  * ";
						for (int j = 0; j < uwagi.length; j++) {
							printFormLine(3, 0, "", TTools.strMinMax(pref + convertPl(uwagi[j].replaceAll("(\\r|\\n)", "")), 18, 18, ' ') + "|       ");
							pref = "    ";
						}
					}

					if (!docDisplay.getItem(i).isFormulaItem()) {
						if (comments != null) {
							for (int j = 0; j < comments.length; j++) {
								printFormLine(3, 0, "", TTools.strMinMax("  * " + convertPl(comments[j].replaceAll("(\\r|\\n)", "")), 18, 18, ' ') + "|       ");
							}
						}
					}
				}
				printFormLine(3, 0, "---", TTools.strMinMax("", 26, 26, '-'));

				if (docDisplay.getKitchenComment() != null && docDisplay.getKitchenComment().length() > 0) {
					if (docDisplay.isKitchenCommentChanged()) {
						printFormLine(3, 0, "", "# Komentarz");
					} else {
						printFormLine(3, 0, "", "Komentarz");
					}
					String comments[] = TTools.wrapWordsToStrings(convertPl(docDisplay.getKitchenComment()), 26);
					for (String c : comments) {
						printFormLine(3, 0, "", c);
					}
				}
				printFormLine(3, 0, "", "");
			} finally {
				printFormEnd(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
		}
	}
}
