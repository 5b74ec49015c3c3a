package pl.com.galnolix.udrchannel;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.galnolix.channel.Channel;
import pl.com.galnolix.channel.IdentifierCodec;
import pl.com.galnolix.channel.Packet;
import pl.com.galnolix.channel.XmlConverters;
import pl.com.galnolix.channel.XmlException;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Kanał UdrChannel w formacie XML (element Packet z elementami Item).
 * Przesyłanie wykonuje kanał XML pakietu pl.com.galnolix.channel (XmlConverters), ten sam format
 * co TUdrToAndFromXml; ta klasa dopasowuje go do IAsynchUdrChannel.
 */
class TAsynchUdrChannel implements IAsynchUdrChannel {

	private Channel locChannel = null;

	/**
	 * Podgląd przesyłanych bajtów, null gdy kanał utworzono bez podglądu.
	 */
	private IDebugOutput locDebug = null;

	/**
	 * Licznik bajtów odczytanych ze strumienia wejściowego. Gdy odbiór zawiedzie, a w jego trakcie
	 * nie przyszedł żaden bajt, wyjątek dostaje tag 1 (brak odebranych danych).
	 */
	private volatile long locBytesRead = 0;

	/**
	 * @param inStream strumień wejściowy
	 * @param outStream strumień wyjściowy
	 * @throws UdrChannelException gdy nie udało się utworzyć kanału
	 */
	TAsynchUdrChannel(InputStream inStream, OutputStream outStream) throws UdrChannelException {
		this(inStream, outStream, false);
	}

	/**
	 * @param inStream strumień wejściowy
	 * @param outStream strumień wyjściowy, przy kompresji instancja DeflaterOutputStream
	 * @param compressed czy dane są kompresowane
	 * @throws UdrChannelException gdy nie udało się utworzyć kanału
	 */
	TAsynchUdrChannel(InputStream inStream, OutputStream outStream, boolean compressed) throws UdrChannelException {
		try {
			if (compressed) {
				locChannel = XmlConverters.createConverterKeepOpen(new TLocInputStreamAdapter(inStream), outStream);
			} else {
				locChannel = XmlConverters.createConverter(new TLocInputStreamAdapter(inStream), outStream);
			}
		} catch (XmlException e) {
			throw new UdrChannelException(e.getMessage(), e);
		}
	}

	/**
	 * Kanał bez kompresji, z podglądem przesyłanych bajtów.
	 * @param inStream strumień wejściowy
	 * @param outStream strumień wyjściowy
	 * @param locDebug obiekt podglądu danych
	 * @throws UdrChannelException gdy nie udało się utworzyć kanału
	 */
	TAsynchUdrChannel(InputStream inStream, OutputStream outStream, IDebugOutput locDebug) throws UdrChannelException {
		this.locDebug = locDebug;
		try {
			locChannel = XmlConverters.createConverter(new TLocInputStreamAdapter(inStream),
					new TLocOutputStreamAdapter(outStream));
		} catch (XmlException e) {
			throw new UdrChannelException(e.getMessage(), e);
		}
	}

	@Override
	public IUdrPacket receive() throws UdrChannelException {
		long bytesBefore = locBytesRead;
		try {
			Packet packet = locChannel.receive();
			return new TUdrPacket(packet.getDesc(), packet.getData(), packet.getId());
		} catch (XmlException e) {
			if (locBytesRead == bytesBefore) {
				throw new UdrChannelException(e.getMessage(), e, 1);
			}
			throw new UdrChannelException(e.getMessage(), e);
		}
	}

	@Override
	public void send(UdrStruct locPack, String packetDesc, String packetId, long receiveTimeOut)
			throws UdrChannelException {
		try {
			locChannel.send(locPack, packetDesc, packetId, receiveTimeOut);
		} catch (XmlException e) {
			throw new UdrChannelException(e.getMessage(), e);
		}
	}

	@Override
	public void setUdrIdentifierConverter(final IUdrIdentifierConverter locConv) {
		if (locConv == null) {
			locChannel.setCodec(null);
			return;
		}
		locChannel.setCodec(new IdentifierCodec() {
			@Override
			public String toText(UdrIdentifier id) throws UdrException {
				return locConv.serialize(id);
			}

			@Override
			public UdrIdentifier fromText(String text) throws UdrException {
				return locConv.deSerialize(text);
			}
		});
	}

	/**
	 * Liczy odczytane bajty i przekazuje je do podglądu.
	 */
	private class TLocInputStreamAdapter extends FilterInputStream {

		TLocInputStreamAdapter(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int c = in.read();
			if (c >= 0) {
				locBytesRead++;
				if (locDebug != null) {
					locDebug.setAsInput();
					locDebug.write(c);
				}
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int c = in.read(b, off, len);
			if (c > 0) {
				locBytesRead += c;
				if (locDebug != null) {
					locDebug.setAsInput();
					for (int i = 0; i < c; i++) {
						locDebug.write(b[off + i]);
					}
				}
			}
			return c;
		}

		@Override
		public void close() throws IOException {
			in.close();
			if (locDebug != null) {
				locDebug.close();
			}
		}
	}

	/**
	 * Przekazuje wysyłane bajty do podglądu.
	 */
	private class TLocOutputStreamAdapter extends FilterOutputStream {

		TLocOutputStreamAdapter(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			locDebug.setAsOutput();
			locDebug.write(b);
		}

		@Override
		public void close() throws IOException {
			super.close();
			locDebug.close();
		}
	}
}
