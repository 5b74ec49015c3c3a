package pl.com.galnolix.serialportunique;

/**
 * One configuration test for a device. The device gets a port only if all of its conditions hold;
 * fields are fixed at construction.
 */
public class TSPUCondition {
	/** Nazwa parametru (sekcji) który warunkuje wykorzystanie tego portu */
	final String paramSection;

	/** Nazwa parametru który warunkuje wykorzystanie tego portu */
	final String paramName;

	/** Wartość parametru który warunkuje wykorzystanie tego portu */
	final String value;

	/** Czy parametr musi mieć tę wartość (logika pozytywna), czy nie może jej mieć (logika negatywna) */
	final boolean positive;

	public TSPUCondition(String paramSection, String paramName, String value, boolean positive) {
		this.paramSection = paramSection;
		this.paramName = paramName;
		this.value = value;
		this.positive = positive;
	}
}
