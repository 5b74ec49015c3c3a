/*
 * Integer tags for position number, host IP and sync time; createEnum maps any number other than
 * 1, 2, 3 or 99 to vt99_NotDefined.
 */
package pl.com.galnolix.android.db.product;

public enum EValidateTagPCMRegistration {
	vt01_PosNumber 			(1),
	vt02_HostIp 				(2),
	vt03_SyncTime 			(3),
	vt99_NotDefined 		(99);
	
	private final int value;
	
	private EValidateTagPCMRegistration(int value) {
		this.value = value;
	}

	public static EValidateTagPCMRegistration createEnum(int value) {
		for (EValidateTagPCMRegistration e : values())
			if (e.value == value) return e;
		return vt99_NotDefined;
	}

	public int getValue() {
		return value;
	}
}
