/*
 * Identifier standing for a null value: it reports isNull, prints and hashes as the empty string,
 * and copies to a fresh instance.
 */
package pl.com.galnolix.udr;

class TNullIdentifier implements UdrIdentifier {

	public TNullIdentifier() {
		super();
	}
	
	@Override
	public UdrIdentifier duplicateUdr() {
		return new TNullIdentifier();
	}

	@Override
	public UdrIdentifier copy() {
		return duplicateUdr();
	}

	@Override
	public int compareUdr(UdrIdentifier udr) throws UdrException {
		if (udr.isNull()) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public String getHashCode() {
		return toString();
	}

	@Override
	public boolean isNull() {
		return true;
	}
	
	@Override
	public String toString() {
		return "";
	}

}
