/*
 * Holds the count and total value of cash in/out operations for one external type. It is built
 * from given values or from a UDR record, and records of the same type can be merged into it.
 */
package pl.com.galnolix.android.pcm72db;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TCashInOutByExtType implements IFiscalPrinter.IFPCashInOutByExtType {
	private int extType = 0;
	private int number = 0;
	/**
	 * Defaults remain in place when reading the UDR record fails part-way.
	 */
	private INumber value = TNumbersFactory.ZERO;
	
	public TCashInOutByExtType(int extType, int number, INumber value) {
		this.extType = extType;
		this.number = number;
		this.value = value;
	}
	
	public TCashInOutByExtType(UdrStruct objRes) {
		// Fields are read in order and a UdrException is swallowed. For example, if "Value" cannot
		// be read, extType and count are already set and value stays ZERO; if "ExtType" fails, all
		// three stay at their defaults.
		try {
			this.extType = objRes.getFieldIntegerValue("ExtType");
			this.number = objRes.getFieldIntegerValue("Count");
			this.value = TNumbersFactory.createNumber(objRes.getFieldBigDecimalValue("Value"));
		} catch (UdrException e) {
		}
	}
	
	public void addExtType(TCashInOutByExtType value) {
		// Records of a different extType are ignored silently. For example, (type 3, count 2,
		// value 10) merged with (type 3, count 1, value 5) gives count 3 and value 15.
		if( this.extType == value.getExtType() ) {
			this.number += value.getCount();
			this.value = this.value.add( value.getValue() );
		}
	}

	@Override
	public int getExtType() {
		return extType ;
	}
	@Override
	public int getCount() {
		return number;
	}
	@Override
	public INumber getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TCashInOutByExtType [extType=" + extType + ", count=" + number
				+ ", value=" + value + "]";
	}
}
