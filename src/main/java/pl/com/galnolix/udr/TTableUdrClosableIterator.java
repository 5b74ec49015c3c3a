/*
 * Iterates over a fixed array of structs, starting before the first element.
 */
package pl.com.galnolix.udr;

class TTableUdrClosableIterator implements UdrClosableIterator {

    int index = -1;
    UdrStruct[] locTab;

    TTableUdrClosableIterator(UdrStruct[] tab) {
        locTab = tab;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean next() throws UdrException {
        if (index+1 < locTab.length) {
            index++;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public UdrStruct getCurrentValue() throws UdrException {
        if (index >= 0 && index < locTab.length) {
            return locTab[index];
        } else {
            throw new UdrException("Brak wartości");
        }
    }

	@Override
	public String getSql() {
		return "";
	}
}
