package pl.com.galnolix.cardpayment;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Tablica tagow zaszyfrowana kluczem
 */
public class TTagCryptedBytes {
	private ArrayList<TTag> aTags;

	public TTagCryptedBytes() {
		aTags = new ArrayList<TTag>();
	}

	/**
	 * Dodaj nowy tag
	 */
	public void addTag(TTag aTag) {
		aTags.add(aTag);
	}

	/**
	 * Zwroc liste tagow
	 */
	public TTag[] getTags() {
		return aTags.toArray(new TTag[aTags.size()]);
	}

	/**
	 * zwroc kolekcje tagow jako zaszyfrowana talbica bajtow 
	 * przy czym: aCryptKey->"" to wartosc ta nie jest szyfrowana, 
	 *            inna wartosc jest uzywana jako klucz do szyfrowania
	 */
	public byte[] toCryptedBytes(String aCryptKey) {
		byte sTagHedBuf[] = new byte[]{
				                 85, //magic12
				                 85};//magic34

		byte sTagsBuf[][] = new byte[aTags.size()][];
		for (int i=0;i<aTags.size();i++) {
			sTagsBuf[i] = aTags.get(i).getBytes();
		}

		byte aTagsBlock[] = TTools.joinTables(sTagHedBuf, 
				                TTools.joinTables(sTagsBuf));
		
		// zakoduj zebrana tablice wedlug klucza
		aTagsBlock =  crypt(aTagsBlock, aCryptKey);

		return aTagsBlock;
	}

	/**
	 * Zbuduj tablice tagow na podstawie zadanej tablicy bajtow
	 * zaszyfrowanych przy pomocy aCryptKey przy czym:
	 *     aCryptKey->"" to wartosc ta nie jest szyfrowana, 
	 *     inna wartosc jest uzywana jako klucz do odszyfrowania
	 */
	public static TTagCryptedBytes createFromCryptedBytes(byte[] aData, String aCryptKey) throws ETagException {
		TTagCryptedBytes ret = new TTagCryptedBytes();
		
		if (aData.length < 2)
			throw new ETagException("Nieprawidłowa długość danych odczytanych z karty");
		
		// odszyfruj danych
		aData = ret.decrypt(aData, aCryptKey);

		// sprawdz czyzmagic
		if ((aData[0] != 85) || (aData[1] != 85))
			throw new ETagException("Nieprawidłowy PIN do danych zapisanych na karcie");

		// sklej tagi
		for (int i=2;i < aData.length;) {
			TTag tag = TTag.createReceived(aData, i);
			i += tag.getBytes().length;
			ret.addTag(tag);
		}

		return ret;
	}	

	/**
	 * Zakoduj talbice bajtow haslem
	 * wzor: aCryptKey->""       to wartosc ta nie jest zakodowana, 
	 *                           tzn. zawsze funkcja zwraca aBytes
	 *       inna wartosc jest uzywana jako klucz do zakodowania
	 */
	private byte[] crypt(byte[] aData, String aCryptKey) {
		// jesli nie zakodowano
		if (aCryptKey.length() == 0) 
			return aData;
		else {
			try {
				// zbuduj klucz
				SecretKeySpec keySpec = generateCryptoKey(aCryptKey);
				// zainicjuj cipher
				Cipher ecipher = Cipher.getInstance("DESede");
				ecipher.init(Cipher.ENCRYPT_MODE, keySpec);
				// zakoduj dane		
			    byte[] buffer = aData;
			    byte[] enc = ecipher.doFinal(buffer);
			    return enc;
			} catch (Exception ex) {
				ex.printStackTrace();
				return aData;
			}
		}
	}

	/**
	 * Odkoduj talbice bajtow haslem
	 * wzor: aCryptKey->""      to wartosc ta nie jest zakodowana
	 *       inna wartosc jest uzywana jako klucz do odkodowania
	 */
	private byte[] decrypt(byte[] aData, String aCryptKey) {
		// jesli nie zakodowano
		if (aCryptKey.length() == 0) 
			return aData;
		else {			
			try {
				// zbuduj klucz
				SecretKeySpec keySpec = generateCryptoKey(aCryptKey);
				// zainicjuj cipher
			    Cipher dcipher = Cipher.getInstance("DESede");
			    dcipher.init(Cipher.DECRYPT_MODE, keySpec);
				// odkoduj dane		
				byte[] dec = dcipher.doFinal(aData);
				return dec;
			} catch (Exception ex) {
				ex.printStackTrace();
				return aData;
			}
		}
	}
	
	// generowanie klucza kodowania
	private SecretKeySpec generateCryptoKey(String aCryptKey) {
		// zbuduj klucz - generuj z hasla
		String sKey = aCryptKey;
		sKey += "Error using card format specification";
		sKey = TTools.strMinMax(sKey, 24, 24, '0');
		byte keyBytes[] = TTools.strLSBBytes(sKey);
		for (int i=0;i<24;i++)
			keyBytes[i] ^= 0xaa; // troche ukladania bitow
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");	
		return keySpec;
	}
}
