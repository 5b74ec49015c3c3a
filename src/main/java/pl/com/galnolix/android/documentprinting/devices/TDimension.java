package pl.com.galnolix.android.documentprinting.devices;

//rozmiar (szerokość x wysokość) strony lub pola dokumentu
final class TDimension {

	//szerokość
	private final int width;

	//wysokość
	private final int height;

	TDimension(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

}
