package pl.com.galnolix.serialportunique;

/**
 * Describes where a device's port is configured. The position of a name in portNamesInParam
 * decides the COM, e.g. the third entry means COM3.
 */
public class TSPUDefinition {
	/**
	 * Ordered so each entry's index gives COM1, COM2 and COM3.
	 */
	public static final String[] PORT_NAMES_UNIX = new String[]{"UNIX:pl.novitus.k17.ports.ext1", "UNIX:pl.novitus.k17.ports.ext2", "UNIX:pl.novitus.k17.ports.ext3" };
	private static final TSPUCondition[] NO_CONDITIONS = new TSPUCondition[]{};

	public final int deviceNameResId;

	/** Nazwa parametru (sekcji) który definiuje port dla tego urządzenia */
	final String portParamSection;

	/** Nazwa parametru który definiuje port dla tego urządzenia */
	final String portParamName;

	/** Nazwy portów dla tego parametru */
	final String[] portNamesInParam;

	/** Właśne warunki zezwolenia na dostęp do portu */
	final TSPUCondition[] conditions;

	public TSPUDefinition(int deviceNameResId,
	                      String portParamSection, String portParamName,
	                      String[] portNamesInParam,
	                      TSPUCondition[] conditions) {
		this.deviceNameResId = deviceNameResId;
		this.portParamSection = portParamSection;
		this.portParamName = portParamName;
		this.portNamesInParam = portNamesInParam;
		// A null array becomes a shared empty one, so loops over conditions need no null check.
		this.conditions = (conditions == null) ? NO_CONDITIONS : conditions;
	}
}
