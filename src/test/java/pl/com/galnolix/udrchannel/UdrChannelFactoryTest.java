package pl.com.galnolix.udrchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.channel.Channel;
import pl.com.galnolix.channel.Packet;
import pl.com.galnolix.channel.XmlConverters;
import pl.com.galnolix.udr.AUdrXmlStore;
import pl.com.galnolix.udr.EUdrXmlStoreException;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.TUdrXmlElement;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/** The XML channel writes through android.util.Xml, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UdrChannelFactoryTest {

	private final IUdrIdentifierConverter conv = UdrChannelFactory.createIdConverter();

	private static UdrStruct sample() {
		TBasicUdrStruct inner = new TBasicUdrStruct();
		inner.addStringValue("Miasto", "Łódź");
		TBasicUdrStruct s = new TBasicUdrStruct();
		s.addStringValue("Nazwa", "Zażółć <gęślą> & \"jaźń\"");
		s.addStringValue("Pusty", null);
		s.addIntegerValue("Ilosc", 7);
		s.addBigDecimalValue("Cena", new BigDecimal("12.5"));
		s.addBooleanValue("Aktywny", Boolean.TRUE);
		s.addDateValue("Data", new Date(1500000000000L));
		s.addStructValue("Klient", inner);
		s.addTableValue("Pozycje", new TBaseUdrTable(UdrStruct.FieldType.INTEGER, new Object[] { 1, 2, 3 }));
		s.addIdentifierValue("Id", TUdrIdFactory.createIdFactory().createFromInt(42));
		return s;
	}

	private IAsynchUdrChannel channel(boolean json, boolean zip, InputStream in, OutputStream out) throws Exception {
		IAsynchUdrChannel ch;
		if (json) {
			ch = UdrChannelFactory.createJsonAsynchUdrChannel(in, out, zip);
		} else if (zip) {
			ch = UdrChannelFactory.createAsynchUdrChannelCompressed(in, out);
		} else {
			ch = UdrChannelFactory.createAsynchUdrChannel(in, out);
		}
		ch.setUdrIdentifierConverter(conv);
		return ch;
	}

	/** An element of a store, saved as its id alone. */
	private static class TElement extends TUdrXmlElement {
		@Override
		public UdrStruct asUdr() throws UdrException {
			TBasicUdrStruct s = new TBasicUdrStruct();
			s.addIntegerValue("id", getId());
			return s;
		}
	}

	/** A store saving its elements through exportUdr to the file. */
	private AUdrXmlStore<TElement> store(File file) throws Exception {
		return new AUdrXmlStore<TElement>(file, conv) {
			@Override
			public TElement createObject(UdrStruct udr) throws UdrException {
				TElement e = new TElement();
				e.setId(udr.getFieldIntegerValue("id"));
				return e;
			}
		};
	}

	/** XML and JSON, plain and compressed: a packet sent on one channel is received whole on the other. */
	@Test
	public void xmlAndJsonChannelsCarryAPacket() throws Exception {
		for (boolean json : new boolean[] { false, true }) {
			for (boolean zip : new boolean[] { false, true }) {
				String variant = (json ? "json" : "xml") + (zip ? "+zip" : "");
				ByteArrayOutputStream wire = new ByteArrayOutputStream();
				OutputStream out = zip ? new DeflaterOutputStream(wire, true) : wire;
				channel(json, zip, new ByteArrayInputStream(new byte[0]), out).send(sample(), "UdrData", "17", 1000);
				// the JSON channel reads its packet up to the end of the stream
				out.close();

				OutputStream back = zip ? new DeflaterOutputStream(new ByteArrayOutputStream(), true) : new ByteArrayOutputStream();
				IUdrPacket p = channel(json, zip, new ByteArrayInputStream(wire.toByteArray()), back).receive();
				assertEquals(variant, "UdrData", p.getDesc());
				assertEquals(variant, "17", p.getId());
				UdrStruct d = p.getData();
				assertEquals(variant, "Zażółć <gęślą> & \"jaźń\"", d.getFieldStringValue("Nazwa"));
				assertNull(variant, d.getFieldStringValue("Pusty"));
				assertEquals(variant, Integer.valueOf(7), d.getFieldIntegerValue("Ilosc"));
				assertEquals(variant, 0, new BigDecimal("12.5").compareTo(d.getFieldBigDecimalValue("Cena")));
				assertEquals(variant, Boolean.TRUE, d.getFieldBooleanValue("Aktywny"));
				assertEquals(variant, 1500000000000L, d.getFieldDateValue("Data").getTime());
				assertEquals(variant, "Łódź", d.getFieldStructValue("Klient").getFieldStringValue("Miasto"));
				UdrTable t = d.getFieldTableValue("Pozycje");
				assertEquals(variant, 3, t.getCount());
				assertEquals(variant, 3, t.getValue(2));
				assertEquals(variant, conv.serialize(TUdrIdFactory.createIdFactory().createFromInt(42)),
						conv.serialize(d.getFieldIdentifierValue("Id")));
			}
		}
	}

	/** A table field with no value is received on the JSON channel as a table field with no value. */
	@Test
	public void jsonChannelCarriesANullTable() throws Exception {
		TBasicUdrStruct s = new TBasicUdrStruct();
		s.addTableValue("Pozycje", null);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		channel(true, false, null, wire).send(s, "UdrData", "1", 1000);
		UdrStruct d = channel(true, false, new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream()).receive().getData();
		assertEquals(UdrStruct.FieldType.TABLE, d.getFieldType("Pozycje"));
		assertNull(d.getFieldTableValue("Pozycje"));
	}

	/** Nothing received gives tag 1 (the server then waits before retrying); a cut packet does not. */
	@Test
	public void emptyInputIsTaggedOneAndACutPacketIsNot() throws Exception {
		try {
			channel(false, false, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()).receive();
			fail();
		} catch (UdrChannelException e) {
			assertEquals(1, e.getTag());
		}
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		channel(false, false, null, wire).send(sample(), "UdrData", "1", 1000);
		byte[] cut = new byte[wire.size() / 2];
		System.arraycopy(wire.toByteArray(), 0, cut, 0, cut.length);
		try {
			channel(false, false, new ByteArrayInputStream(cut), new ByteArrayOutputStream()).receive();
			fail();
		} catch (UdrChannelException e) {
			assertEquals(-1, e.getTag());
		}
	}

	/** A NUL in a string goes out as a space, like the other control characters, so the packet parses back. */
	@Test
	public void nulInAStringIsSentAsASpace() throws Exception {
		TBasicUdrStruct s = new TBasicUdrStruct();
		s.addStringValue("Nazwa", "Kod\u0000123");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		channel(false, false, null, wire).send(s, "UdrData", "1", 1000);
		IUdrPacket p = channel(false, false, new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream()).receive();
		assertEquals("Kod 123", p.getData().getFieldStringValue("Nazwa"));

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		UdrChannelFactory.exportUdr(s, conv, xml);
		UdrStruct back = UdrChannelFactory.importUdr(conv, new ByteArrayInputStream(xml.toByteArray()));
		assertEquals("Kod 123", back.getFieldStringValue("Nazwa"));
	}

	/** With a trace file, the XML channel still pushes a sent packet through a buffering output. */
	@Test
	public void tracedXmlChannelFlushesTheSentPacket() throws Exception {
		File trace = File.createTempFile("xmltrace", ".txt");
		try {
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			Channel ch = XmlConverters.createConverterWithEncoding(new ByteArrayInputStream(new byte[0]),
					new BufferedOutputStream(wire, 65536), trace.getPath());
			TBasicUdrStruct s = new TBasicUdrStruct();
			s.addStringValue("Nazwa", "Łódź");
			ch.send(s, "UdrData", "17", 1000);
			Packet p = XmlConverters.createConverter(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream()).receive();
			assertEquals("Łódź", p.getData().getFieldStringValue("Nazwa"));
		} finally {
			trace.delete();
		}
	}

	/** A packet that cannot be written out is reported to the sender. */
	@Test
	public void failedWriteOfAPacketIsReported() throws Exception {
		OutputStream broken = new OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("connection reset");
			}
		};
		try {
			channel(false, false, null, broken).send(sample(), "UdrData", "1", 1000);
			fail();
		} catch (UdrChannelException expected) {
		}
	}

	/** An export whose document cannot be finished on the stream is reported, not left cut. */
	@Test
	public void failedEndOfAnExportedDocumentIsReported() throws Exception {
		OutputStream broken = new OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("connection reset");
			}
		};
		try {
			UdrChannelFactory.exportUdr(sample(), conv, broken);
			fail();
		} catch (UdrChannelException expected) {
		}
	}

	/** A compressed channel needs a DeflaterOutputStream to write to. */
	@Test
	public void compressionRequiresADeflaterOutput() throws Exception {
		for (boolean json : new boolean[] { false, true }) {
			try {
				channel(json, true, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
				fail();
			} catch (UdrChannelException expected) {
			}
		}
	}

	/** An element put with an id the store does not hold is stored under a new id, and found by it. */
	@Test
	public void storeKeepsAnElementPutWithAnIdItDoesNotHold() throws Exception {
		File file = File.createTempFile("store", ".xml");
		try {
			AUdrXmlStore<TElement> store = store(file);
			TElement e = new TElement();
			e.setId(5);
			store.put(e);
			assertEquals(1, store.size());
			assertEquals(e, store.get(e.getId()));
			assertTrue(store.containsValue(e.getId()));
			store.dispose();
		} finally {
			file.delete();
		}
	}

	/** A remove waits for a put that is still saving the file, so the two never write it at once. */
	@Test
	public void storeRemoveWaitsForAPutStillSaving() throws Exception {
		File file = File.createTempFile("store", ".xml");
		final CountDownLatch saving = new CountDownLatch(1);
		final CountDownLatch saved = new CountDownLatch(1);
		try {
			final AUdrXmlStore<TElement> store = store(file);
			store.put(new TElement());
			final TElement held = new TElement() {
				@Override
				public UdrStruct asUdr() throws UdrException {
					// holds the first save that writes it, the put's own
					if (saving.getCount() > 0) {
						saving.countDown();
						try {
							saved.await();
						} catch (InterruptedException e) {
							throw new UdrException(e.getMessage(), e);
						}
					}
					return super.asUdr();
				}
			};
			Thread put = new Thread() {
				@Override
				public void run() {
					try {
						store.put(held);
					} catch (EUdrXmlStoreException e) {
					}
				}
			};
			Thread remove = new Thread() {
				@Override
				public void run() {
					try {
						store.remove(1);
					} catch (EUdrXmlStoreException e) {
					}
				}
			};
			put.start();
			saving.await();
			remove.start();
			remove.join(500);
			assertTrue(remove.isAlive());
			saved.countDown();
			put.join();
			remove.join();
			assertEquals(1, store.size());
			assertEquals(1, store(file).size());
			store.dispose();
		} finally {
			saved.countDown();
			file.delete();
		}
	}
}
