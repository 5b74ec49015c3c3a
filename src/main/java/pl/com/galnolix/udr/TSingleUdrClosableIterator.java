/*
 * Iterator over exactly one struct, with nothing to release on close.
 */
package pl.com.galnolix.udr;

class TSingleUdrClosableIterator implements UdrClosableIterator {

	UdrStruct struct;
	int count = 0;

	TSingleUdrClosableIterator(UdrStruct struct) {
		this.struct = struct;
	}
	
	@Override
	public void close() {
	}

	@Override
	public boolean next() throws UdrException {
		return count++ == 0;
	}

	@Override
	public UdrStruct getCurrentValue() throws UdrException {
		return struct;
	}

	@Override
	public String getSql() {
		return "";
	}
	

}
