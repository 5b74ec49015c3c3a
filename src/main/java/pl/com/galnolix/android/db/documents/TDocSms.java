/*
 * SMS stored as a Receipt document. The constructor reads the header and the first text part from
 * a joined row. setDescriptions should be called afterwards: it rebuilds the full text from all
 * comment parts and keeps every other description. getDescriptions splits the text again into
 * numbered comment parts, followed by the kept descriptions. Insert and update statements share
 * one parameter list, and totals are written as zero.
 */
package pl.com.galnolix.android.db.documents;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Wiadomość SMS zapisana jako dokument w tabeli Receipt (typ dtSms). Treść wiadomości jest
 * opisem DescDocumentTextComment dzielonym na części po 255 znaków, a PrinterStatus niesie stan
 * wysyłki. Pozostałe opisy (np. czas wysłania) są odsyłane bez zmian.
 */
public class TDocSms extends ADoc {

	/**
	 * Fixed at construction; a null column gives 0.
	 */
	private final int printerStatus;
	/**
	 * Starts as the joined Description column; setDescriptions replaces it once it meets a part
	 * with ordinal 0.
	 */
	private String text;
	private final ArrayList<TBillerReceiptDescription> otherDescriptions = new ArrayList<TBillerReceiptDescription>();

	/**
	 * Odtwarza dokument z wiersza Receipt złączonego z pierwszą częścią jego treści (kolumna
	 * Description).
	 */
	public TDocSms(UdrStruct rec) throws UdrException {
		super();
		hReceiptId = rec.getFieldIntegerValue("ReceiptId");
		hPosId = rec.getFieldIntegerValue("PosId");
		hOperatorId = rec.getFieldIntegerValue("OperatorId");
		final Integer shiftId = rec.getFieldIntegerValue("ShiftId");
		// A null ShiftId is stored as 0.
		hShiftId = (shiftId != null) ? shiftId : 0;
		hIsActive = rec.getFieldIntegerValue("IsActive") == 1;
		// The integer Type goes through createEnum, and toSQLInsertParams writes back
		// hType.getValue().
		hType = IDatabase.DocType.createEnum(rec.getFieldIntegerValue("Type"));
		hDocCounter = rec.getFieldIntegerValue("DocCounter");
		hDocNr = rec.getFieldStringValue("DocNr");
		final Integer status = rec.getFieldIntegerValue("PrinterStatus");
		printerStatus = (status != null) ? status : 0;
		final String desc = rec.getFieldStringValue("Description");
		text = (desc != null) ? desc : "";
	}

	public static HashMap<String, UdrStruct.FieldType> getFields() {
		final HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("ReceiptId", UdrStruct.FieldType.INTEGER);
		fields.put("PosId", UdrStruct.FieldType.INTEGER);
		fields.put("OperatorId", UdrStruct.FieldType.INTEGER);
		fields.put("ShiftId", UdrStruct.FieldType.INTEGER);
		fields.put("IsActive", UdrStruct.FieldType.INTEGER);
		fields.put("Type", UdrStruct.FieldType.INTEGER);
		fields.put("DocCounter", UdrStruct.FieldType.INTEGER);
		fields.put("DocNr", UdrStruct.FieldType.STRING);
		fields.put("PrinterStatus", UdrStruct.FieldType.INTEGER);
		fields.put("Description", UdrStruct.FieldType.STRING);
		return fields;
	}

	/**
	 * Składa treść wiadomości z kolejnych części opisu DescDocumentTextComment (w kolejności
	 * Ordinal); pozostałe opisy zachowuje do ponownego zapisu.
	 */
	public void setDescriptions(UdrStruct[] descs) throws UdrException {
		// Only the other descriptions are cleared. text is kept, so an array with no comment parts
		// leaves the constructor's text in place.
		otherDescriptions.clear();
		for (UdrStruct struct : descs) {
			final TBillerReceiptDescription desc = new TBillerReceiptDescription(this, struct);
			if (desc.descType == EReceiptDescriptionType.DescDocumentTextComment) {
				// A null part counts as empty.
				final String part = (desc.description != null) ? desc.description : "";
				// Ordinal 0 restarts the text and each other part is appended in array order, so
				// the array must come sorted by ordinal. Parts (0,"ab") then (1,"cd") give "abcd".
				// If (1,"cd") came first, the ordinal-0 part would then discard it.
				if (desc.ordinal == 0)
					text = part;
				else
					text += part;
			} else {
				otherDescriptions.add(desc);
			}
		}
	}

	public UdrStruct[] getDescriptions() {
		final ArrayList<UdrStruct> structs = new ArrayList<UdrStruct>();
		// Empty text yields no comment parts, only the other descriptions.
		if ((text != null) && !text.isEmpty()) {
			final String[] parts = TTools.split(text, 255);
			// Ordinals run 0, 1, 2 and so on in split order, so setDescriptions sees the first
			// part as ordinal 0 and rebuilds the same text.
			for (int i = 0; i < parts.length; ++i)
				structs.add(new TBillerReceiptDescription(this, EReceiptDescriptionType.DescDocumentTextComment, i, parts[i]).toUdr());
		}
		// Kept descriptions follow the text parts, in the order they were read.
		for (TBillerReceiptDescription desc : otherDescriptions)
			structs.add(desc.toUdr());
		return structs.toArray(new UdrStruct[structs.size()]);
	}

	public String toSQLInsert() {
		// ReceiptId is not in the column list. OperationDate, Creation and LastUpdate come from
		// GETDATE(), and all four totals are 0.
		return "INSERT INTO "
				+ "Receipt (PosId, OperatorId, ShiftId, IsActive, Type, "
				+ "DocCounter, DocNr, OperationDate, "
				+ "TotalBrutto, TotalNetto, TotalDiscount, TotalToPay, "
				+ "PrinterStatus, Creation, LastUpdate) VALUES "
				+ "(:PosId, :OperatorId, :ShiftId, :IsActive, :Type, "
				+ ":DocCounter, :DocNr, GETDATE(), "
				+ "0, 0, 0, 0, "
				+ ":PrinterStatus, GETDATE(), GETDATE())";
	}

	public String toSQLUpdate() {
		// The row is matched on both ReceiptId and PosId; Type and PosId are not changed.
		return "UPDATE Receipt SET OperatorId = :OperatorId, ShiftId = :ShiftId, IsActive = :IsActive, "
				+ "DocCounter = :DocCounter, DocNr = :DocNr, PrinterStatus = :PrinterStatus, "
				+ "LastUpdate = GETDATE() WHERE ReceiptId = :ReceiptId AND PosId = :PosId";
	}

	/**
	 * Parametry wspólne dla toSQLInsert i toSQLUpdate.
	 */
	public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
		final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		// ReceiptId is used only by the update and Type only by the insert, yet both are always in
		// the list.
		params.add(TSqlDbNamedFactory.createParam("ReceiptId", hReceiptId));
		params.add(TSqlDbNamedFactory.createParam("PosId", hPosId));
		params.add(TSqlDbNamedFactory.createParam("OperatorId", hOperatorId));
		params.add(TSqlDbNamedFactory.createParam("ShiftId", hShiftId));
		params.add(TSqlDbNamedFactory.createParam("IsActive", hIsActive ? 1 : 0));
		params.add(TSqlDbNamedFactory.createParam("Type", hType.getValue()));
		params.add(TSqlDbNamedFactory.createParam("DocCounter", hDocCounter));
		params.add(TSqlDbNamedFactory.createParam("DocNr", hDocNr));
		params.add(TSqlDbNamedFactory.createParam("PrinterStatus", printerStatus));
		return params;
	}
}
