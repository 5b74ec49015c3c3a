/*
 * Reports a resource missing from the server's registry. It keeps the error kind with the
 * requested name and type, and builds its message from them only when asked.
 */
package pl.com.galnolix.remoteresources.server;

/**
 * Błąd rejestru zasobów po stronie serwera. RESOURCE_NOT_FIND - brak zasobu o podanej nazwie i typie.
 */
public class EResourceServerSideException extends Exception {
	private static final long serialVersionUID = 1L;

	static enum ResourceServerSideExceptionType { RESOURCE_NOT_FIND }

	private final ResourceServerSideExceptionType locType;
	private final String locName;
	private final String locResType;

	EResourceServerSideException(ResourceServerSideExceptionType type, String name, String resType) {
		this.locType = type;
		this.locName = name;
		this.locResType = resType;
	}

	/**
	 * No message is passed to the superclass, so getMessage assembles the text from the stored
	 * fields on every call.
	 */
	@Override
	public String getMessage() {
		switch (this.locType) {
		case RESOURCE_NOT_FIND:
			return "Brak zasobu o nazwie: " + locName + ", typ: " + locResType;
		default:
			return "Nieznany typ błędu [" + this.locType.toString() + "]";
		}
	}
}
