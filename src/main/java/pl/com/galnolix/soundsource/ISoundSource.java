package pl.com.galnolix.soundsource;

/**
 * Urządzenie, które potrafi zagrać dźwięk.
 */
public interface ISoundSource {

	public static enum SoundType {
		// Dźwięk błędu
		st_Error
	}

	public void playSound(SoundType type);
}
