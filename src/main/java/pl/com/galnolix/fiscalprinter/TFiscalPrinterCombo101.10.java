package pl.com.galnolix.fiscalprinter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

@SuppressWarnings("deprecation")
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

	//Parametry używane w komunikacji z drukarką.
	protected class TParamIn {
		protected final String							paramValue;

		protected TParamIn(String paramValue) {
			this.paramValue = paramValue;
		}

		protected String getValString(String cut) {
			return paramValue.substring(cut.length());
		}

		protected INumber getValNumber(String cut) throws EFiscalPrinterException {
			try {
				return TNumbersFactory.createNumber(getValString(cut));
			}
			catch (NumberFormatException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), ex);
			}
		}

		protected IDateTime getValDateTime(String cut) throws EFiscalPrinterException {
			try {
				return TDateTimeFactory.createDateTime(new SimpleDateFormat("yyyy-MM-dd;HH:mm").parse(getValString(cut)));
			}
			catch (ParseException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), ex);
			}

		}

		protected boolean getValBool(String cut) {
			return getValString(cut).equals("T");
		}

		@Override
		public String toString() {
			return paramValue;
		}
	}

	protected class TParamOut {
		protected final String	paramID;
		protected final String	paramValue;

		protected TParamOut(String paramID, String paramValue) {
			this.paramID = paramID;
			this.paramValue = paramValue;
		}

		protected TParamOut(String paramID, INumber value, int precission) {
			this.paramID = paramID;
			paramValue = value.toStringFormattedNoTrailingZeros(precission);
		}

		protected TParamOut(String paramID, IDateTime value, boolean dateOnly) {
			this.paramID = paramID;
			if (dateOnly) {
				paramValue = value.toStringFormatted("yyyy-MM-dd");			
			}
			else {
				paramValue = value.toStringFormatted("yyyy-MM-dd,HH:mm:ss");
			}
		}

		protected TParamOut(String paramID, int value) {
			this.paramID = paramID;
			paramValue = String.valueOf(value);
		}

		protected TParamOut(String paramID, boolean value) {
			this.paramID = paramID;
			paramValue = value ? "1" : "0";
		}

		@Override
		public String toString() {
			return paramID + "=" + paramValue;
		}
	}

	//Pakiety używane w komunikacji z drukarką.
	protected class TPacketIn {
		protected final byte[]						bytesRecvd;
		protected final String						commandID;
		protected final TParamIn[]						params;

		protected TPacketIn(byte[] bytesRecvd) throws ELowLevelError, EHighLevelError {
			this.bytesRecvd = bytesRecvd;
			debugIt("DF:", this.toString(), 0);
			if (bytesRecvd.length < 7 || bytesRecvd[0] != 0x02 || bytesRecvd[bytesRecvd.length - 1] != 0x03) {
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);				
			}

			byte[] pktCore = TTools.subTable(bytesRecvd, 1, bytesRecvd.length - 2);
			String[] pktCoreParts = TTools.strSplit(new String(pktCore, 0), "\t");
			if (pktCoreParts.length < 2) {
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);				
			}
			
			this.commandID = pktCoreParts[0];
			String flags = pktCoreParts[pktCoreParts.length - 2];
						
			this.params = new TParamIn[pktCoreParts.length - 2];
			for (int f = 1; f <= params.length; f++) {
				params[f - 1] = new TParamIn(pktCoreParts[f]);
			}
			
			if (commandID.equals("ERR")) {
				TParamIn pPfs = this.getParam("?");
				if (pPfs != null) {
					throw new ELowLevelError(pPfs.getValString("?"));
				}
				throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
			}

			if (flags.startsWith("?")) {
				if (flags.length() < 5) {
					throw new ELowLevelError(ELowErrors.PROTO_99_UNKNOWN);
				}
				throw new EHighLevelError(flags.substring(1, 5));
			}
		}

		protected TPacketIn() {
			this.bytesRecvd = new byte[0];	
			this.commandID = "";
			this.params = new TParamIn[0];
		}

		protected TParamIn getParam(String fieldCut) {
			for (int p = 0; p < params.length; p++) {
				if (params[p].paramValue.startsWith(fieldCut)) {
					return params[p];
				}				
			}
			return null;
		}

		@Override
		public String toString() {
			return new String(this.bytesRecvd, 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
		}
	}

	//Pakiety używane w komunikacji z drukarką.
	protected class TPacketOut {
		protected final String	commandID;
		protected final TParamOut[]	params;

		protected TPacketOut(String commandID, TParamOut... params) {
			this.commandID = commandID;
			this.params = params;
		}

		protected byte[] toBytes() {
			StringBuilder bldr = new StringBuilder();
			bldr.append((char)0x02);
			bldr.append(this.commandID);
			bldr.append((char)0x09);
			for (TParamOut param : params) {
				bldr.append(param.paramID);
				bldr.append(param.paramValue);
				bldr.append((char)0x09);
			}
			String packetCore = bldr.substring(1);
			String crcStr = String.format("#%04X", TCrc16.calculate(packetCore));
			bldr.append(crcStr);
			bldr.append((char)0x03);
			
			return TTools.strLSBBytes(bldr.toString());
		}

		@Override
		public String toString() {
			return new String(this.toBytes(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
		}
	}

	//Błędy wewnętrzne
	protected enum ELowErrors {
		PROTO_00_ERR_OK,
		PROTO_01_ERR_CMD_UNKNOWN,
		PROTO_02_ERR_CMD_MANDATORY_FIELDS,
		PROTO_03_ERR_DATA_CONVERSION,
		PROTO_04_ERR_TOKEN_INVALID,
		PROTO_05_ERR_CRC_INVALID,
		PROTO_06_ERR_FLD_INVALID,
		PROTO_07_ERR_CMD_LENGTH,
		PROTO_08_ERR_TOKEN_LENGTH,
		PROTO_09_ERR_CRC_LENGTH,
		PROTO_10_ERR_DATA_LENGTH,
		PROTO_11_ERR_INPUT_BUFFER_OVERRUN,
		PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN,
		PROTO_13_ERR_TOKEN_NOT_FOUND,
		PROTO_14_ERR_INPUT_QUEUE_FULL,
		PROTO_15_ERR_SYNTAX,
		PROTO_99_UNKNOWN
	}

	protected class ELowLevelError extends Exception
	{
		private static final long					serialVersionUID	= 1L;
		private final ELowErrors						error;
		private final TFPErrorDescription	errorDescription;

		protected ELowLevelError(ELowErrors error) {
			this.error = error;
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected ELowLevelError(String errorStringCode) {
			ELowErrors errCode;
			try {
				errCode = cnv(Integer.valueOf(errorStringCode).intValue());
			}
			catch (NumberFormatException e) {
				errCode = ELowErrors.PROTO_99_UNKNOWN;
			}
			this.error = errCode;
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected ELowLevelError(int errorNumber) {
			this.error = cnv(errorNumber);
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, this.cnv(this.error), this.getLowErrorText(this.error));
		}

		protected EFiscalPrinterException.IFPErrorDescription getDescription() {
			return this.errorDescription;
		}

		private ELowErrors cnv(int i) {
			switch (i) {
			case 0:
				return ELowErrors.PROTO_00_ERR_OK;
			case 1:
				return ELowErrors.PROTO_01_ERR_CMD_UNKNOWN;
			case 2:
				return ELowErrors.PROTO_02_ERR_CMD_MANDATORY_FIELDS;
			case 3:
				return ELowErrors.PROTO_03_ERR_DATA_CONVERSION;
			case 4:
				return ELowErrors.PROTO_04_ERR_TOKEN_INVALID;
			case 5:
				return ELowErrors.PROTO_05_ERR_CRC_INVALID;
			case 6:
				return ELowErrors.PROTO_06_ERR_FLD_INVALID;
			case 7:
				return ELowErrors.PROTO_07_ERR_CMD_LENGTH;
			case 8:
				return ELowErrors.PROTO_08_ERR_TOKEN_LENGTH;
			case 9:
				return ELowErrors.PROTO_09_ERR_CRC_LENGTH;
			case 10:
				return ELowErrors.PROTO_10_ERR_DATA_LENGTH;
			case 11:
				return ELowErrors.PROTO_11_ERR_INPUT_BUFFER_OVERRUN;
			case 12:
				return ELowErrors.PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN;
			case 13:
				return ELowErrors.PROTO_13_ERR_TOKEN_NOT_FOUND;
			case 14:
				return ELowErrors.PROTO_14_ERR_INPUT_QUEUE_FULL;
			case 15:
				return ELowErrors.PROTO_15_ERR_SYNTAX;
			default:
				return ELowErrors.PROTO_99_UNKNOWN;
			}
		}

		private int cnv(ELowErrors err) {
			switch (err) {
			case PROTO_00_ERR_OK:
				return 0;
			case PROTO_01_ERR_CMD_UNKNOWN:
				return 1;
			case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
				return 2;
			case PROTO_03_ERR_DATA_CONVERSION:
				return 3;
			case PROTO_04_ERR_TOKEN_INVALID:
				return 4;
			case PROTO_05_ERR_CRC_INVALID:
				return 5;
			case PROTO_06_ERR_FLD_INVALID:
				return 6;
			case PROTO_07_ERR_CMD_LENGTH:
				return 7;
			case PROTO_08_ERR_TOKEN_LENGTH:
				return 8;
			case PROTO_09_ERR_CRC_LENGTH:
				return 9;
			case PROTO_10_ERR_DATA_LENGTH:
				return 10;
			case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
				return 11;
			case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
				return 12;
			case PROTO_13_ERR_TOKEN_NOT_FOUND:
				return 13;
			case PROTO_14_ERR_INPUT_QUEUE_FULL:
				return 14;
			case PROTO_15_ERR_SYNTAX:
				return 15;
			case PROTO_99_UNKNOWN:
				return 99;
			default:
				return 99;
			}
		}

		private String getLowErrorText(ELowErrors err) {
			switch (err) {
			case PROTO_00_ERR_OK:
				return "OK";
			case PROTO_01_ERR_CMD_UNKNOWN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nierozpoznana_komenda");
			case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_obowiazkowego_pola");
			case PROTO_03_ERR_DATA_CONVERSION:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_konwersji_pola_(np._przeslana_zostala_wartosc_z_przecinkiem_w_polu_ktorego_wartosc_przesyla_sie_w_czesciach_setnych_np._12,34_zamiast_1234,_lub_przekroczony_zakres_danych)");
			case PROTO_04_ERR_TOKEN_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_token");
			case PROTO_05_ERR_CRC_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zla_suma_kontrolna");
			case PROTO_06_ERR_FLD_INVALID:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Puste_pole_(kolejno_dwa_tabulatory)");
			case PROTO_07_ERR_CMD_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_nazwy_rozkazu");
			case PROTO_08_ERR_TOKEN_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_tokena");
			case PROTO_09_ERR_CRC_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_sumy_kontrolnej");
			case PROTO_10_ERR_DATA_LENGTH:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_pola_danych");
			case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelniony_bufor_odbiorczy");
			case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_mozna_wykonac_rozkazu_w_trybie_natychmiastowym");
			case PROTO_13_ERR_TOKEN_NOT_FOUND:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_rozkazu_o_podanym_tokenie");
			case PROTO_14_ERR_INPUT_QUEUE_FULL:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelniona_kolejka_wejsciowa");
			case PROTO_15_ERR_SYNTAX:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_budowy_ramki");
			case PROTO_99_UNKNOWN:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.PC-POS_Drukarka_nie_odpowiada_lub_odpowiada_nieprawidlowo");
			default:
				return Messages.getInstance().getString("TFiscalPrinterCombo101.Niezidentyfikowany_kod_bledu");
			}
		}

		@Override
		public String getMessage() {
			return this.error.toString();
		}
	}

	protected class EHighLevelError extends Exception
	{
		private final TFPErrorDescription	errorDescription;

		protected EHighLevelError(String errorStringCode) {
			this.errorDescription = new TFPErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorStringCode);
		}

		@Override
		public String getMessage() {
			return this.errorDescription.getMessage();
		}
	}

}
