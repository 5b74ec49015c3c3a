package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Definicja typu przechowywana w {@link IMonEvent}.
 */
public interface IMonTypeDef {
	public enum ELocalizedStringType {
		OPERATION_CATEGORY,
		OPERATION_NAME
	}

	/**
	 * Each kind has a fixed numeric id, from 1 for ApplType to 5 for ValChangeType, returned by
	 * getId.
	 */
	public enum EType {
		ApplType(1),
		ModuleType(2),
		OperationType(3),
		TableName(4),
		ValChangeType(5);

		private int typeId;
		EType(int typeId) {
			this.typeId = typeId;
		}

		public int getId() {
			return typeId;
		}
	}

	public void setTypeId(int aId);

	/**
	 * @return id typu utworzony na podstawie pozostałych pól obiektu.
	 */
	public int getTypeId();

	/**
	 * @return udr struct identyfikujący dany typ
	 */
	public UdrStruct getTypeValue();

	/**
	 * @return kategorię danego typu
	 */
	public String getTypeCategory();

	/**
	 * @return rodzaj definiowanego typu
	 */
	public EType getType();

	public String toLocalizedString(ELocalizedStringType aStringType);
}
