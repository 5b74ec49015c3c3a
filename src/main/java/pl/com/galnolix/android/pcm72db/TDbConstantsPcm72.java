package pl.com.galnolix.android.pcm72db;

import pl.com.galnolix.android.db.product.EProductType;

public class TDbConstantsPcm72 {
	
	public static final int InvoiceVat = 31;
	public static final int InvoiceVatToWZ = 17;
	public static final int BO = 1022;
	public static final int WZ = 1015;
	
	
	public static class Pcm72Sklep {
		
		public static final int TPCMRolaSklepu_rolsklWlasny = 0;
		
		public static final int TPCMRolaSklepu_rolsklFranszyzowy = 1;
		
		public static final int TPCMRolaSklepu_magazynCentralny = 2;
		
		public static final int TPCMRolaSklepu_rolsklCentralaPodsieci = 3;
	}
	/**
	 * 
	 * Rodzaj towaru w PCM72: 0 – towar, 1 – opakowanie zwrotne, 2 – usługa.
	 * 
	 * Konwertuje typologię produktów PCM72 (AOP UDR) na typologię EProductType;
	 * nieznany rodzaj towaru jest zwracany bez zmian.
	 *
	 */
	public static class Pcm72ProductType {
		
		/**
		 * pcmSupportType is consulted only when pcmProductType is 0. Any other unknown product
		 * type is returned unchanged. Example: (0, 2) gives fuel, (0, 9) gives article, (2, any)
		 * gives service, (7, any) gives 7.
		 */
		public static int getProductType(int pcmProductType, int pcmSupportType) {

			int productType = pcmProductType;
			// TODO: Wydaje się, że najważniejsza informacja to czy element jest 
			// produktem (towarem), pakietem, czy usługą. Pomijamy dodatkowe 
			// informacje, takie jak e-kupony, płatności lub opaty z tym związane.
			switch (pcmProductType) {
			case 0:
				switch (pcmSupportType) {
				case 0:
					productType = EProductType.v00_ARTICLE.getValue();
					break;
				case 1:
					productType = EProductType.v00_ARTICLE.getValue();
					break;
				case 2:
					productType = EProductType.v04_FUEL.getValue(); // TODO: Potrzebna komenda sprzedaży paliwa
					break;
				case 3:
					productType = EProductType.v00_ARTICLE.getValue(); // TODO: Potrzebna komenda sprzedaży towarów niefiskalnych
					break;
				case 4: // Vignette
					productType = EProductType.v05_VIGNETTE.getValue(); // TODO: Potrzebna komenda sprzedaży biletów
					break;
				case 5:
					productType = EProductType.v06_GASTROSET.getValue(); // TODO: Potrzebna komenda sprzedaży produktów gastronomicznych
					break;
				default:
					productType = EProductType.v00_ARTICLE.getValue(); // TODO: Do poprawki
					break;
				}
				break;
			case 1:
				productType = EProductType.v01_PACKAGE.getValue();
				break;
			case 2:
				productType = EProductType.v02_SERVICE.getValue();
				break;
				
			}
			
			
			return productType;
		}
		
	}
	
	/**
	 * Returns four fields: prefix, code, description and customer description. Example:
	 * "PKcash|card" gives ["P", "K", "cash", "card"]. Input shorter than 2 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String []  parsePaymentFormValue(String formValue) //  <prefiks><kod><opis>|<opis dla klienta>
	{
		String [] result = new String[4];
		// prefiks = zawsze pierwszy znak
		result[0]=formValue.substring(0, 1);
		// kod = drugi znak
		result[1]=formValue.substring(1, 2);
		
		// split drops trailing empty parts, so "PKcash|" yields one part and result[3] stays null.
		// "PK|card" yields an empty description. Any parts after the second are dropped.
		String [] parts = formValue.substring(2).split("[|]");
		if (parts.length <= 1) {
			result[2] = parts.length == 1 ? parts[0] : "";
		} else {
			// opis
			result[2] = parts[0]; // opis kasie, opcjonalny, tak wiec moze byc pusty
			result[3] = parts[1]; // opis dla klienta
		}
		return result;
	}
	
	/**
	 * getWartosc returns the codes 1 to 7. No reverse lookup from int exists here.
	 */
	public static enum TPCMPoziomCen {
		pozCenaDet (1),
		pozCenaHurt (2),
		pozCenaNoc (3),
		pozCenaDod (4),
		pozCenaEw (5),
		pozCenaMag (6),
		pozCenaFifo (7)
		;
		
		private TPCMPoziomCen(int poz) {
			this.locVal = poz;
		}
		public int getWartosc() {
			return locVal;
		}
		private int locVal = 0;
	}
	
	public static enum TPCMInterpretacjaZwrotu {
		izwZwrotTowaru,
		izwPotwierdzenieZwrotu,			
		izwUznaneReklamacje,
		izwOczywistePomylki;
	 }
	
	/**
	 * Values 0 to 3 map in declaration order. Any other value falls back to izwZwrotTowaru.
	 */
	public static TPCMInterpretacjaZwrotu interpretacjaZwrotuFromInt(int value ) {
		TPCMInterpretacjaZwrotu result = TPCMInterpretacjaZwrotu.izwZwrotTowaru;
		if( value == 0 ) result = TPCMInterpretacjaZwrotu.izwZwrotTowaru;
		else if( value == 1 ) result = TPCMInterpretacjaZwrotu.izwPotwierdzenieZwrotu;
		else if( value == 2 ) result = TPCMInterpretacjaZwrotu.izwUznaneReklamacje;
		else if( value == 3 ) result = TPCMInterpretacjaZwrotu.izwOczywistePomylki;
		return result;
	}
}
