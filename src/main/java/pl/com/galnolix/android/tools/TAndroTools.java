/*
 * Static Android helpers that share no state: showing a toast, playing a raw sound resource,
 * checking connectivity, describing the device, listing non-loopback IP addresses and building TLS
 * sockets that trust the certificates in a BKS key store read from a stream. createSocketFactory
 * is a thin wrapper over createSSLContext, and playSound takes its context from TApp rather than
 * from the caller.
 */
package pl.com.galnolix.android.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pl.com.galnolix.android.application.TApp;

/**
 * Narzędzia Androida: komunikaty toast, dźwięki, stan sieci, opis urządzenia, połączenia SSL.
 */
public class TAndroTools {

	/**
	 * The class holds only static methods and is not meant to be instantiated.
	 */
	private TAndroTools() {
	}

	public static void toast(Context context, int messageId, int duration) {
		Toast.makeText(context, messageId, duration).show();
	}

	/**
	 * Odtwarza dźwięk z zasobów raw aplikacji; odtwarzacz zwalnia się po zakończeniu.
	 */
	public static void playSound(int soundId) {
		// create returns null when the resource cannot be prepared; the method then returns
		// without playing anything or reporting an error.
		final MediaPlayer player = MediaPlayer.create(TApp.getContext(), soundId);
		if (player == null)
			return;
		// The player is released in the completion callback because it must stay alive while
		// playing, and the local reference is gone once this method returns.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	public static boolean isNetworkAvailable(Context context) {
		// A missing service, no active network, and a network that exists but is not yet connected
		// all give false.
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Opis urządzenia: producent, model i wersja Androida, np. "Novitus K17 (Android 4.4.2)".
	 */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
	}

	/**
	 * Adresy IP interfejsów sieciowych urządzenia, bez adresów pętli zwrotnej; pusta tablica gdy
	 * urządzenie nie ma połączenia.
	 */
	public static String[] getLocalIpAddresses() {
		final List<String> result = new ArrayList<String>();
		try {
			// getNetworkInterfaces can return null when the device has no interfaces, and
			// Collections.list then throws the NullPointerException caught below, leaving an empty
			// result.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					// Only loopback is filtered, so one interface can contribute both IPv4 and
					// IPv6 entries.
					if (!address.isLoopbackAddress())
						result.add(address.getHostAddress());
				}
			}
		} catch (SocketException e) {
		} catch (NullPointerException e) {
			// brak interfejsów sieciowych
		}
		// After a SocketException, the addresses collected before the failure are still returned.
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Kontekst SSL ufający certyfikatom z magazynu kluczy (BKS) podanego strumieniem.
	 */
	public static SSLContext createSSLContext(InputStream keyStoreStream, String password) throws IOException {
		try {
			final KeyStore keyStore = KeyStore.getInstance("BKS");
			try {
				// The password must not be null because toCharArray is called on it; a wrong
				// password makes load throw IOException, which passes through unwrapped.
				keyStore.load(keyStoreStream, password.toCharArray());
			} finally {
				// The stream is closed even when loading fails, so the caller must not reuse it
				// after this call.
				keyStoreStream.close();
			}
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			final SSLContext context = SSLContext.getInstance("TLS");
			// No key managers are given, so the context presents no client certificate and takes
			// only its trust side from the key store.
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException e) {
			// Callers see a single exception type: any security failure arrives as IOException
			// with the original as its cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	public static SSLSocketFactory createSocketFactory(InputStream keyStoreStream, String password) throws IOException {
		return createSSLContext(keyStoreStream, password).getSocketFactory();
	}
}
