/*
 * Spells an amount of money in English words for złoty and as a fraction for grosze.
 * TekstKwotySlownie rounds the value to two places and moves the sign into a leading "minus". It
 * turns the grosze count into a 17-digit string with padLeftZero, then spells each three-digit
 * group through LiczbaSlownie and adds that group's scale word. For 1234.56 the result is "one
 * thousand two hundred thirty four zł. 56/100 gr.".
 */
package pl.com.galnolix.utilities.numbers;

class TEngNumberTxtConversion implements INumberToTextConversion {

	@Override
	public String convertNumber(INumber number) throws NumberFormatException {
		return TekstKwotySlownie(number);
	}

	/**
	 * Spells 0 to 999 as a hundreds word, then either one teen word (10 to 19) or a tens word and
	 * a units word, joined by spaces; 0 or less gives "zero". For example, 305 gives "three
	 * hundred five", 110 gives "one hundred ten" and 40 gives "forty".
	 */
	TLiczbaSlownie LiczbaSlownie(int liczba) {
		String slownie;

			if (liczba <= 0)
				return new TLiczbaSlownie("zero",0);
			
			if (liczba == 1) 
				return new TLiczbaSlownie("one",1);
			
			slownie = "";

			// setki
			switch (liczba / 100) {
			case 1:
				slownie += "one hundred ";
				break;
			case 2:
				slownie += "two hundred ";
				break;
			case 3:
				slownie += "three hundred ";
				break;
			case 4:
				slownie += "four hundred ";
				break;
			case 5:
				slownie += "five hundred ";
				break;
			case 6:
				slownie += "six hundred ";
				break;
			case 7:
				slownie += "seven hundred ";
				break;
			case 8:
				slownie += "eight hundred ";
				break;
			case 9:
				slownie += "nine hundred ";
				break;
			}

			switch ((liczba % 100) / 10) {
			// nastki
			case 1:
				switch (liczba % 10) {
				case 1:
					slownie += "eleven";
					break;
				case 2:
					slownie += "twelve";
					break;
				case 3:
					slownie += "thirteen";
					break;
				case 4:
					slownie += "fourteen";
					break;
				case 5:
					slownie += "fifteen";
					break;
				case 6:
					slownie += "sixteen";
					break;
				case 7:
					slownie += "seventeen";
					break;
				case 8:
					slownie += "eighteen";
					break;
				case 9:
					slownie += "nineteen";
					break;
				default:
					slownie += "ten";
					break;
				}
				// The teen word is already the last one, so this returns early and the units
				// switch is skipped.
				return new TLiczbaSlownie(slownie,0);
				// dziesiatki
			case 2:
				slownie += "twenty ";
				break;
			case 3:
				slownie += "thirty ";
				break;
			case 4:
				slownie += "forty ";
				break;
			case 5:
				slownie += "fifty ";
				break;
			case 6:
				slownie += "sixty ";
				break;
			case 7:
				slownie += "seventy ";
				break;
			case 8:
				slownie += "eighty ";
				break;
			case 9:
				slownie += "ninety ";
				break;
			}
			int formaGramatyczn = 0;
			// jednosci
			switch (liczba % 10) {
			case 1:
				slownie += "one";
				break;
			case 2:
				slownie += "two";
				formaGramatyczn=2;
				break;
			case 3:
				slownie += "three";
				formaGramatyczn=2;
				break;
			case 4:
				slownie += "four";
				formaGramatyczn=2;
				break;
			case 5:
				slownie += "five";
				break;
			case 6:
				slownie += "six";
				break;
			case 7:
				slownie += "seven";
				break;
			case 8:
				slownie += "eight";
				break;
			case 9:
				slownie += "nine";
				break;
			}

			// trim drops the trailing space left when the tens or units digit is zero, e.g. 300
			// gives "three hundred".
			return new TLiczbaSlownie(slownie.trim(),formaGramatyczn);
	}

	String TekstKwotySlownie(INumber liczba) {
		String slownie;

		boolean minus = false;

		// The sign test uses the rounded value, so -0.004 becomes 0 and gets no "minus".
		if (liczba.round(2).compareTo(TNumbersFactory.ZERO) < 0) {
			minus = true;
			liczba = liczba.round(2).negate();
		} else {
			liczba = liczba.round(2);
		}

		// Amount in grosze, taken as a long and padded to 17 digits: five groups of three
		// (trillions down to units) and two grosze digits, e.g. 1234.56 gives "00000000000123456".
		String liczbaStr = Long.toString(liczba.moveDecimalPoint(2).asLong());
		liczbaStr = padLeftZero(liczbaStr, 17);


		slownie = "";

		if (minus) {
			
			slownie = "minus ";
		}

		int trylLic = new Integer(liczbaStr.substring(0, 3));
		// A group of zero is left out completely: 1000000 pads to "00000000100000000" and gives
		// "one milion zł. 0/100 gr.".
		if (trylLic > 0) {
			slownie += LiczbaSlownie(trylLic).slownie;
			slownie += " trilion ";
			
		}
		
		int bilLic = new Integer(liczbaStr.substring(3, 6));
		if (bilLic > 0) {
			slownie += LiczbaSlownie(bilLic).slownie;
			slownie += " bilion ";
		}
		
		int milLic = new Integer(liczbaStr.substring(6, 9));
		if (milLic > 0) {
			slownie += LiczbaSlownie(milLic).slownie;
			slownie += " milion ";
			
		}

		int tysLic = new Integer(liczbaStr.substring(9, 12));
		if (tysLic > 0) {
			slownie += LiczbaSlownie(tysLic).slownie;
			slownie += " thousand ";
		}
		
		// A units group of 0 is left out after a higher group, so amounts under one złoty read "zero zł.".
		int jedLic = new Integer(liczbaStr.substring(12, 15));
		if (jedLic > 0 || trylLic + bilLic + milLic + tysLic == 0) {
			slownie += LiczbaSlownie(jedLic).slownie + " ";
		}

		slownie += "zł. ";

		// Parsing the last two digits as an int drops a leading zero, so 0.05 gives "zero zł.
		// 5/100 gr.".
		slownie += new Integer(liczbaStr.substring(15, 17)).intValue() + "";
		slownie += "/100";
		slownie += " ";

		slownie += "gr.";

		return (slownie);
	}

	/**
	 * Holds only the spelled text of one three-digit group.
	 */
	private class TLiczbaSlownie {
		String slownie;

		public TLiczbaSlownie(String liczbaSlownie,int odmiana) {
			super();
			this.slownie = liczbaSlownie;
		}
		
	}

	/**
	 * Prepends zeros up to length; an input already that long or longer comes back unchanged.
	 */
	private String padLeftZero(String inputString, int length) {
		String pad="";
		
		for (int i=0;i<length-inputString.length();i++)
			pad+=("0");

		return(pad+inputString);
	}
}
