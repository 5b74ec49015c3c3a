package pl.com.galnolix.androshared;

/*
 * Obrazek - implementacja awt dla obrazka
 * stub dla zgodnosci kodu dla Java Vs Android 
 */
public class JavaAwt_Image {
}
