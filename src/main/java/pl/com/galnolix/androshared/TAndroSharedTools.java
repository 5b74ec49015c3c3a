package pl.com.galnolix.androshared;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/*
 * Przydatne narzedzia ogolnie dla zespolowej pracy Java vs Android
 * NOTA: Na razie taka mini biblioteka
 */
public class TAndroSharedTools {
	/**
	 * Odczyt obrazka - wersja Java 
	 * 
	 * @param clazz ClassLoader klasy glownej dla zasobu
	 * @param filename sciezka do zasobu
	 * @throws IOException
	 */
	public static JavaAwt_Image readImage( final Class clazz, final String filename ) throws IOException {
		// stub
		return new JavaAwt_Image();
	}
	
	/**
	 * Odczyt obrazka - wersja Android 
	 *  
	 * @param is
	 * @throws IOException
	 */
	public static JavaAwt_Image readImage( final InputStream is ) throws IOException {
		// stub
		return new JavaAwt_Image();
	}
	

	/**
	 * Odczyt obrazka - wersja Java 
	 * @param url
	 * @throws IOException
	 */
	public static JavaAwt_Image readImage1( final URL url ) throws IOException {
		// stub
		return new JavaAwt_Image();
	}
}
