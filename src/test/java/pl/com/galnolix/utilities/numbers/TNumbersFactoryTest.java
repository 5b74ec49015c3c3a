/*
 * Checks TNumbersFactory's parsing of amounts, rounding to two places, and spelling out of amounts
 * in Polish and English words, including group forms, sign and amounts whose grosze exceed the int
 * range.
 */
package pl.com.galnolix.utilities.numbers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TNumbersFactoryTest {

	private static INumber n(String value) {
		return TNumbersFactory.createNumber(value);
	}

	@Test
	public void amountInPolishAndEnglishWords() {
		// A comma is accepted as the decimal separator.
		assertEquals("tysiąc dwieście trzydzieści cztery zł. 56/100 gr.", TNumbersFactory.numberToText(n("1234,56")));
		// The English words still end with the same zł. and gr. units.
		assertEquals("twelve zł. 50/100 gr.", TNumbersFactory.numberToTextEng(n("12.5")));
	}

	@Test
	public void polishGroupFormsSignAndRounding() {
		assertEquals("dwa tysiące pięćset zł. 0/100 gr.", TNumbersFactory.numberToText(n("2500")));
		assertEquals("sto dwanaście tysięcy jeden zł. 0/100 gr.", TNumbersFactory.numberToText(n("112001")));
		// -0.049 rounds to -0.05, giving 5 gr, and the sign is spoken even though the złoty part
		// is zero.
		assertEquals("minus zero zł. 5/100 gr.", TNumbersFactory.numberToText(n("-0.049")));
		// 0.005 rounds half up to 1 gr, not half-even to 0.
		assertEquals("zero zł. 1/100 gr.", TNumbersFactory.numberToText(n("0.005")));
	}

	@Test
	public void wholeThousandsInWords() {
		assertEquals("tysiąc zł. 0/100 gr.", TNumbersFactory.numberToText(n("1000")));
		assertEquals("forty thousand zł. 0/100 gr.", TNumbersFactory.numberToTextEng(n("40000")));
	}

	@Test
	public void roundingModesToTwoPlaces() {
		assertEquals(n("0.01"), n("0.003").round(2, INumber.ROUNDING_MODE.UP));
		// UP rounds away from zero, so -0.0004 becomes -0.01.
		assertEquals(n("-0.01"), n("-0.0004").round(2, INumber.ROUNDING_MODE.UP));
		assertEquals(n("0.01"), n("0.003").round(2, INumber.ROUNDING_MODE.CEILING));
		// HALF_DOWN sends an exact half toward zero: 0.005 becomes 0 and 1.235 becomes 1.23.
		assertEquals(n("0"), n("0.005").round(2, INumber.ROUNDING_MODE.HALF_DOWN));
		assertEquals(n("1.23"), n("1.235").round(2, INumber.ROUNDING_MODE.HALF_DOWN));
		// FLOOR rounds toward negative infinity, so -1.231 becomes -1.24.
		assertEquals(n("-1.24"), n("-1.231").round(2, INumber.ROUNDING_MODE.FLOOR));
	}

	@Test
	public void amountsBeyondIntegerRangeOfGrosze() {
		// 1000000001 zł is 100000000100 gr, far past Integer.MAX_VALUE (2147483647).
		assertEquals("miliard jeden zł. 0/100 gr.", TNumbersFactory.numberToText(n("1000000001")));
		// 30000005 zł is 3000000500 gr, also past Integer.MAX_VALUE.
		assertEquals("thirty milion five zł. 0/100 gr.", TNumbersFactory.numberToTextEng(n("30000005")));
	}

	@Test
	public void parsingAndFormattingAmounts() {
		assertEquals("1234.50", n(" 1234,5 ").toStringFormatted("0.00"));
		// Up to four places are kept and trailing zeros are dropped, so 2.500 gives 2.5.
		assertEquals("2.5", n("2.500").toStringFormattedNoTrailingZeros(4));
		try {
			// Two separators are rejected with NumberFormatException.
			n("1,2,3");
			org.junit.Assert.fail();
		} catch (NumberFormatException expected) {
		}
	}
}
