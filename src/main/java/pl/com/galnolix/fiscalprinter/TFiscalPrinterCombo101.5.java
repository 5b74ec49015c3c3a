package pl.com.galnolix.fiscalprinter;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

	protected INumber vatRates[] = new INumber[7];
	

	// Klasa przechowuje informacje o otwartym paragonie.
	// Do szczegółowych opisów poszczególnych pól patrz dokumentacja
	// metod należących do interfejsu IFPTransactionId.
	protected class TCombo101TransactionId implements IFPTransactionId {

		// Bool informujący, że tryb drukarki to tryb symulacji.
		protected boolean simulateMode = false;
		protected INumber total = TNumbersFactory.ZERO;
		protected INumber totalDiscount = TNumbersFactory.ZERO;

		protected INumber totalFV = TNumbersFactory.ZERO; // totalFV - total For Vat invoice

		protected TPackagesList packagesSold = new TPackagesList();
		protected TPackagesList packagesReturned = new TPackagesList();

		// Numer systemowy.
		protected final String systemNo;

		protected final int dfParNum;

		// Konstruktor.
		protected TCombo101TransactionId(String systemNo, int dfParNum) {
			this.systemNo = new String(systemNo);
			this.dfParNum = dfParNum;
		}
	}

	// Klasa reprezentująca pakiet wychodzący do drukarki.
	// Pakiet składa się z poleceń (komend)
	// Do metody konstruktora należy przekazać istniejące poleceenie oraz odpowiadające mu argumenty (parametry).
	protected class TPacketOut {

		// Komenda.
		protected final String commandID;

		// Parametry komendy.
		protected final TParamOut params[];

		// Konstruktor.
		protected TPacketOut(String commandID, TParamOut... params) {
			this.commandID = commandID;
			this.params = params;
		}

		// Konwersja na bajty w celu wysłania do drukarki.
		protected byte[] toBytes() {
			StringBuilder packetStrBldr = new StringBuilder();
			packetStrBldr.append((char) 0x02);
			packetStrBldr.append(commandID);
			packetStrBldr.append('\t');
			for (TParamOut p : params) {
				packetStrBldr.append(p.paramID);
				packetStrBldr.append(p.paramValue);
				packetStrBldr.append('\t');
			}
			packetStrBldr.append(String.format("#%04X", TCrc16.calculate(packetStrBldr.substring(1))));
			packetStrBldr.append((char) 0x03);
			return TTools.strLSBBytes(packetStrBldr.toString());
		}

		// Zwrot danych pakietu.
		@Override
		public String toString() {
			String oRet;
			oRet = new String(toBytes(), 0);
			oRet = oRet.replaceAll("\u0002", "[STX]");
			oRet = oRet.replaceAll("\u0003", "[ETX]");
			oRet = oRet.replaceAll("\t", "[TAB]");
			oRet = oRet.replaceAll("\n", "[LF]");
			return oRet;
		}
	}

	protected void printInstructions(String sInstr) throws EFiscalPrinterException {
		sInstr = convertPl(sInstr);
		sInstr = sInstr.replace("$n", "\n");
		sInstr = sInstr.replace("$l", "\n$l\n");
		String sa[] = TTools.strSplit(sInstr, "\n");
		sInstr = "";
		for (String oneLine : sa) {
			if (oneLine.contains("$d"))
				continue;
			sInstr += oneLine + "\n";
		}
		sa = TTools.wrapWordsToStrings(sInstr, 35);
		if (sa.length == 0)
			return;
		for (String s : sa) {
			printFormLine(22, 37, convertPrepaidInstrLine(s, 35));
		}
	}

	@Override
	protected String convertPl(String str) {
		// Konwersja polskich znaków z UTF-8 na kodowanie Windows; znaki spoza zakresu 0x00-0xFF są usuwane.
		return TTools.convertPl(str, TTools.PlCharSet.UTF8, TTools.PlCharSet.WINDOWS).replaceAll("[^\\x00-\\xFF]", "");
	}

	@Override
	protected void setPrinterRTC(GregorianCalendar gcDateTime) throws EFiscalPrinterException {
		IDateTime dtDateTime = TDateTimeFactory.createDateTime(gcDateTime);
		sendAndReceive(new TPacketOut("rtcset", new TParamOut("da", dtDateTime, false)));
	}

	// Zczytanie stawek podatku VAT.
	protected void readVatRates() throws EFiscalPrinterException {
		TPacketIn packet = sendAndReceive(new TPacketOut("vatget"));
		vatRates[0] = packet.getParam("va").getValNumber("va");
		vatRates[1] = packet.getParam("vb").getValNumber("vb");
		vatRates[2] = packet.getParam("vc").getValNumber("vc");
		vatRates[3] = packet.getParam("vd").getValNumber("vd");
		vatRates[4] = packet.getParam("ve").getValNumber("ve");
		vatRates[5] = packet.getParam("vf").getValNumber("vf");
		vatRates[6] = packet.getParam("vg").getValNumber("vg");
	}

	// Zwraca wartość totalizera drukarki dla podanej stawki VAT.
	protected INumber readReceiptTotalizer(IFPVatRate vatRate) throws ArithmeticException, EFiscalPrinterException {
		TPacketIn packet = sendAndReceive(new TPacketOut("strns"));
		switch (vatIndex(vatRate)) {
		case 0:
			return packet.getParam("pa").getValNumber("pa").divideStd(TNumbersFactory.HUNDRED, 2);
		case 1:
			return packet.getParam("pb").getValNumber("pb").divideStd(TNumbersFactory.HUNDRED, 2);
		case 2:
			return packet.getParam("pc").getValNumber("pc").divideStd(TNumbersFactory.HUNDRED, 2);
		case 3:
			return packet.getParam("pd").getValNumber("pd").divideStd(TNumbersFactory.HUNDRED, 2);
		case 4:
			return packet.getParam("pe").getValNumber("pe").divideStd(TNumbersFactory.HUNDRED, 2);
		case 5:
			return packet.getParam("pf").getValNumber("pf").divideStd(TNumbersFactory.HUNDRED, 2);
		case 6:
			return packet.getParam("pg").getValNumber("pg").divideStd(TNumbersFactory.HUNDRED, 2);
		default:
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Na_drukarce_nie_ma_zdefiniowanej_odpowieniej_stawki_VAT"));
		}
	}

	@Override
	protected char vatLetter(IFPVatRate vatRate) throws EFiscalPrinterException {
		return (char) (65 + vatIndex(vatRate));
	}

	// Zwrot indeksu stawki.
	protected int vatIndex(IFPVatRate vatRate) throws EFiscalPrinterException {
		if (vatRates[0] == null)
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Lista_stawek_VAT_nie_zostala_sciagnieta_z_drukarki"));
		for (int i = 0; i < vatRates.length; i++) {
			if (vatRate.isTaxFree() && vatRates[i].equals(TNumbersFactory.createNumber(100)))
				return i;
			if (!vatRate.isTaxFree() && vatRate.getValue().equals(vatRates[i]))
				return i;
		}
		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Niezdefiniowana_stawka_VAT"));
	}

	// Wysyła pakiet do drukarki i zwraca pakiet odebrany.
	protected TPacketIn sendAndReceive(TPacketOut pout) throws EFiscalPrinterException {
		return sendAndReceive(pout, 5000);
	}

	// Wysyła pakiet do drukarki i zwraca pakiet odebrany.
	protected TPacketIn sendAndReceive(TPacketOut pout, int timeout) throws EFiscalPrinterException {
		openConnection();
		int initialTimeout = port.getTimeout();
		port.setTimeout(timeout);
		try {
			int txErrors = 0;

			while (true) {
				try {
					// Zapis wysyłanego pakietu do logu.
					debugIt("PC:", pout.toString(), 0);
					// Zapytanie do drukarki.
					port.write(pout.toBytes(), true);
					StringBuilder sbIn = new StringBuilder();
					while (true) {
						byte b = port.get();
						// Jesli drukarka nie odpowiada.
						if (port.bytesReceived() == 0) {
							debugIt("DF:", sbIn.toString(), 0);
							debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
							if (!checkStatus())
								throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
							else
								return new TPacketIn();
						}

						if (b == 0x02)
							sbIn.setLength(0);
						sbIn.append((char) b);
						if (b == 0x03)
							break;
					}
					TPacketIn res = new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
					return res;
				} catch (ELowLevelError eEx) {
					txErrors++;
					if (txErrors >= 3)
						throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx.getDescription(), eEx);
				}
			}
		} catch (ESerialPortException eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			// Przy błędach 2506 i 2062 anulujemy bieżący wydruk.
			if (eEx.getNo() == 2506 || eEx.getNo() == 2062)
				sendAndReceive(new TPacketOut("prncancel"));
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		} finally {
			port.setTimeout(initialTimeout);
		}
	}

	protected TPacketIn sendAndReceiveDailyReport(TPacketOut pout, int oBusyWaitMs) throws EFiscalPrinterException {
		openConnection();
		int initialTimeout = port.getTimeout();
		port.setTimeout(oBusyWaitMs);
		try {
			int txErrors = 0;

			while (true) {
				try {
					// Zapis wysyłanego pakietu do logu.
					debugIt("PC:", pout.toString(), 0);
					// Zapytanie do drukarki.
					port.write(pout.toBytes(), true);
					StringBuilder sbIn = new StringBuilder();
					while (true) {
						byte b = port.get();
						// Jesli drukarka nie odpowiada.
						if (port.bytesReceived() == 0) {
							// Brak odpowiedzi - sprawdzamy stan urządzenia.
							TPacketIn packet = sendAndReceiveStatus("sdev");
							if (packet.getParam("ds").getValNumber("ds").asInt() != 0 || packet.getParam("qe").getValBool("qe")) {
								// sprawdzamy czy drukarka się zawiesiła
								checkStatus();
								// i wypalamy błąd
								debugIt("DF:", sbIn.toString(), 0);
								debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
								throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
							}
							// w przeciwnym razie co 5 sekund ponownie odpytujemy stan drukarki
							while (packet.getParam("ds").getValNumber("ds").asInt() == 0
									&& !packet.getParam("qe").getValBool("qe")) {
								debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_zajeta,_wydluzono_czas_oczekiwania_o_5_sekund"), 0);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								packet = sendAndReceiveStatus("sdev");
							}
							return null;
						}
						if (b == 0x02)
							sbIn.setLength(0);
						sbIn.append((char) b);
						if (b == 0x03)
							break;
					}
					TPacketIn res = new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
					return res;
				} catch (ELowLevelError eEx) {
					txErrors++;
					if (txErrors >= 3)
						throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx.getDescription(), eEx);
				}
			}
		} catch (ESerialPortException eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		} finally {
			port.setTimeout(initialTimeout);
		}
	}

	// Zwraca parametry polecenia statusu.
	private TPacketIn sendAndReceiveStatus(String cmd) throws EFiscalPrinterException {
		StringBuilder sbIn;
		TPacketOut pout;
		sbIn = new StringBuilder();
		// Tworza pakiet + komenda statusu
		try {
			pout = new TPacketOut("!" + cmd);
			debugIt("PC:", pout.toString(), 0);
			// Wysyła zawartość pakietu
			port.write(pout.toBytes(), true);
			while (true) {
				byte b = port.get();
				// Jesli drukarka nie odpowiada.
				if (port.bytesReceived() == 0) {
					debugIt("DF:", sbIn.toString(), 0);
					debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
					throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
				}
				if (b == 0x02)
					sbIn.setLength(0);
				sbIn.append((char) b);
				if (b == 0x03) { // jeżeli otrzymaliśmy Packet End 
					TPacketIn res = new TPacketIn(TTools.strLSBBytes(sbIn.toString()));
					return res;
				}
			}
		} catch (ELowLevelError eEx) {
			// Poziom dużej abstrakcji - błąd komunikacji.
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (ESerialPortException eEx) {
			// Poziom dużej abstrakcji - błąd komunikacji.
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), eEx);
		} catch (EHighLevelError eEx) {
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), eEx.getDescription(), eEx);
		}
	}

	// Sprawdza stan drukarki; przy blokadach możliwych do usunięcia prosi użytkownika
	// o odblokowanie drukarki i ponawia sprawdzanie.
	// Zwraca informację, czy drukarka była zablokowana.
	private boolean checkStatus() throws EFiscalPrinterException {
		boolean oRet = false;

		do {
			TPacketIn err = sendAndReceiveStatus("sdev");
			TPacketIn pr = sendAndReceiveStatus("sprn");

			if (err.getParam("ds").getValNumber("ds").asInt() == 3) {
				String sErrMsg = null;
				switch (pr.getParam("pr").getValNumber("pr").asInt()) {
				case 0:
					oRet = false;
					break;
				case 1:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_dzwignia");
					oRet = true;
					break;
				case 2:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_dostepu_do_mechanizmu_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 3:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_pokrywa");
					oRet = true;
					break;
				case 4:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Zabraklo_papieru_-_kopia");
					oRet = true;
					break;
				case 5:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Zabraklo_papieru_-_oryginal");
					oRet = true;
					break;
				case 6:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieodpowiednia_temperatura_lub_zasilanie_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 7:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Chwilowy_zanik_zasilania_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 8:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obcinacza_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 9:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zasilacza_-_drukowanie_anulowane!");
					oRet = false;
					break;
				case 10:
					sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Podniesiona_pokrywa_przy_obcinaniu");
					oRet = true;
					break;
				default:
					oRet = false;
					break;
				}
				if ((sErrMsg != null) && oRet) {
					debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + sErrMsg, 0);
					errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterCombo101.Odblokuj_drukarke_") + sErrMsg);
					TTools.sleep(500);
				} else if (sErrMsg != null)
					throw new EFiscalPrinterException(sErrMsg);
			} else if (err.getParam("ds").getValNumber("ds").asInt() == 1) { // Drukarka w menu.
				String sErrMsg = null;
				sErrMsg = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_w_menu");
				oRet = true;
				debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + sErrMsg, 0);
				errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterCombo101.Odblokuj_drukarke_") + sErrMsg);
				TTools.sleep(500);
			} else
				return oRet;
		} while (true);
	}

	// Zwalnia drukarkę; przy wymuszeniu zamyka połączenie.
	@Override
	public void freePrinter(boolean force, boolean canRestartTransaction, String sCancelCallerId) throws ECardPaymentPrinterException {
		if (force)
			closeConnection();
	}

	// Otwiera fakturę VAT.
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator, String password, String sSystemNumber, IShopInfo shopInfo, String invoiceNo, String invoiceName,
			IDateTime invoiceDate, String customerName, String customerStreet, String customerTown, String customerVatID, String cityName, String customerID)
			throws EFiscalPrinterException {
		final String custInfo = formatVatCustomerName(customerName, customerStreet, customerTown, 40);
		TParamOut nr = new TParamOut("nb", convertPl(TTools.strMax(invoiceNo, 15)));
		TParamOut ni = new TParamOut("ni", convertPl(TTools.strMax(customerVatID, 15)));
		TParamOut na = new TParamOut("na", custInfo);
		TParamOut da = new TParamOut("pd", invoiceDate, true);
		TParamOut tt = new TParamOut("pt", convertPl(TTools.strMax(invoiceName, 20)));
		TParamOut pm = new TParamOut("sc", convertPl(TTools.strMax(cityName, 26)));
		TParamOut op = new TParamOut("ss", convertPl(TTools.strMax(formatCashierName(operator), 26)));
		TParamOut pr = new TParamOut("ps", cfgIsVatInvoiceSignature);

		sendAndReceive(new TPacketOut("trfvinit", nr, ni, na, da, tt, pm, op, pr));

		openedReceiptId = new TCombo101TransactionId("", 0);
		return openedReceiptId;
	}

	// Formatuje imię i nazwisko (lub nazwę) kupującego i jego adres,
	// tak aby pasował do obszaru poświęconego na nazwisko i adres
	// w formularzu faktury.
	private String formatVatCustomerName(String customerName, String customerStreet, String customerTown, int maxLineWidth) {
		String oRet = "!";
		String street = "!";
		String[] streetLines = null;
		Throwable error = null;
		try {
			street = customerStreet + ", " + customerTown;
			streetLines = TTools.wrapWordsToStrings(street, maxLineWidth);
			switch (streetLines.length) {
			case 0:
				street = "";
				break;
			case 1:
				street = streetLines[0];
				break;
			default:
				street = streetLines[0] + "\n" + streetLines[1];
				break;
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			try {
				String[] nameLines = TTools.wrapWordsToStrings(customerName, maxLineWidth);
				if (streetLines.length > 1) {
					// Adres zajmuje dwie linie - na nazwę zostaje jedna.
					oRet = nameLines[0];
				} else {
					switch (nameLines.length) {
					case 0:
						oRet = "";
						break;
					case 1:
						oRet = nameLines[0];
						break;
					default:
						oRet = nameLines[0] + "\n" + nameLines[1];
						break;
					}
				}
			} catch (Throwable t) {
				error = t;
				oRet = customerName;
			}
		}
		if (error != null) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_podczas_formatowania_danych_odbiorcy")
					+ customerName + ", " + customerStreet + ", " + customerTown + "\"", error);
		}
		oRet = oRet + "\n" + street;
		return convertPl(oRet);
	}

	// Dodaje pozycję na fakturę VAT.
	@Override
	public void vatInvoicePrintItem(IFPTransactionId transactionId, String sSystemNumber, String itemName, IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discount,
			String[] itemDescriptionLines, String pluCode) throws EFiscalPrinterException {
		INumber valueDiscounted = calculateItemValue(quantity, unitPrice, discount, FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);

		INumber onePiecePriceDiscounted = valueDiscounted.divideStd(quantity, 2);

		TCombo101TransactionId awtid = (TCombo101TransactionId) transactionId;
		awtid.totalFV = awtid.totalFV.add(valueDiscounted);

		printRecItem(transactionId, sSystemNumber, itemName, vatRate, quantity, onePiecePriceDiscounted, new TFPDiscount(TFPDiscount.discountType2Int(FPDiscountType.NONE),
				TNumbersFactory.ZERO.asBigDecimal()), new String[0], "", false);
	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId transactionId, INumber payment, IFPDiscount discountConstraint, IFPPayment[] payments, IFPTransactionExtInfo[] extInfo)
			throws EFiscalPrinterException {
		throwBadReceiptId(transactionId);
		try {
			TParamOut to = new TParamOut("to", TTools.num2Int(((TCombo101TransactionId) transactionId).totalFV, 2));
			TParamOut fe = new TParamOut("fe", true);
			// Zakończenie faktury może trwać dłużej niż domyślne 5 sekund
			sendAndReceive(new TPacketOut("trend", to, fe), 20 * 1000);
		} catch (EFiscalPrinterException eEx) {
			sendAndReceive(new TPacketOut("prncancel"));
			throw eEx;
		}
		debugIt("", Messages.getInstance().getString("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
		openedReceiptId = null;
	}
}
