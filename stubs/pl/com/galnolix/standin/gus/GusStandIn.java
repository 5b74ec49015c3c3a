// Stand-in for the business register service of GUS (BIR1, "UslugaBIRzewnPubl", SOAP 1.2 over
// HTTPS at wyszukiwarkaregon.stat.gov.pl), which is outside this program. TBIGusCommClient talks to
// it: Zaloguj, DaneSzukaj (by NIP), DanePobierzPelnyRaport, Wyloguj. This is a small HTTPS server
// on 127.0.0.1 that parses each SOAP envelope (operation in the body, the action in Content-Type
// and wsa:Action, the sid header) and answers from the register it holds below: one legal person
// and one natural person with a CEIDG business. Results are XML documents sent as escaped text,
// as the service does; what is not found gives an empty result.
//
// Start: new GusStandIn(sslContext, userKey).start(port). The client reaches it under the
// service's own host name when the JVM maps that name to 127.0.0.1 (-Djdk.net.hosts.file) and
// trusts the certificate of sslContext; the service address in the code stays as it is.
package pl.com.galnolix.standin.gus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GusStandIn {

	public static final String PATH = "/wsBIR/UslugaBIRzewnPubl.svc";
	private static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String NS_WSA = "http://www.w3.org/2005/08/addressing";
	private static final String NS_BIR = "http://CIS/BIR/PUBL/2014/07";
	private static final String ACTION = NS_BIR + "/IUslugaBIRzewnPubl/";

	/** One entry of the register. */
	private static class TEntity {
		final String typ, nip, regon, name;
		final int silosId;
		final String[] person; // nazwisko, imie1, imie2; null for a legal person
		final String[] address; // wojewodztwo, powiat, gmina, miejscowosc, poczta, kod, ulica, nr, lokal
		final String email, www, phone;

		TEntity(String typ, int silosId, String nip, String regon, String name, String[] person, String[] address,
				String email, String www, String phone) {
			this.typ = typ;
			this.silosId = silosId;
			this.nip = nip;
			this.regon = regon;
			this.name = name;
			this.person = person;
			this.address = address;
			this.email = email;
			this.www = www;
			this.phone = phone;
		}
	}

	private static final String[] ADDRESS_FIELDS = { "Wojewodztwo_Nazwa", "Powiat_Nazwa", "Gmina_Nazwa",
			"Miejscowosc_Nazwa", "MiejscowoscPoczty_Nazwa", "KodPocztowy", "Ulica_Nazwa", "NumerNieruchomosci",
			"NumerLokalu" };

	private final List<TEntity> register = new ArrayList<>();
	private final SSLContext sslContext;
	private final String userKey;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> operations = Collections.synchronizedList(new ArrayList<String>());
	private HttpsServer server;

	/**
	 * @param sslContext key and certificate the server presents
	 * @param userKey the user key Zaloguj accepts
	 */
	public GusStandIn(SSLContext sslContext, String userKey) {
		this.sslContext = sslContext;
		this.userKey = userKey;
		register.add(new TEntity("P", 6, "5260250274", "145236579", "PRZYKŁADOWA SPÓŁKA Z O.O.", null,
				new String[] { "MAZOWIECKIE", "Warszawa", "Śródmieście", "Warszawa", "Warszawa", "00950", "ul. Testowa",
						"12", "3" },
				"biuro@przykladowa.example", "www.przykladowa.example", "221234567"));
		register.add(new TEntity("F", 1, "7680002466", "362145896", "Usługi Krawieckie Anna Nowak",
				new String[] { "Nowak", "Anna", "Maria" },
				new String[] { "ŁÓDZKIE", "Łódź", "Łódź-Bałuty", "Łódź", "Łódź", "91001", "ul. Zgierska", "5", "" },
				"", "", "426543210"));
	}

	public void start(int port) throws IOException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext(PATH, this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Operations handled so far, in order, e.g. "Zaloguj", "DaneSzukaj". */
	public List<String> getOperations() {
		return new ArrayList<>(operations);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		String reply;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				throw new IllegalArgumentException("Dozwolona jest tylko metoda POST");
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element bodyEl = child(doc.getDocumentElement(), NS_SOAP, "Body");
			Element op = firstElement(bodyEl);
			if (op == null || !NS_BIR.equals(op.getNamespaceURI())) {
				throw new IllegalArgumentException("Brak operacji w treści koperty");
			}
			String operation = op.getLocalName();
			Element wsaAction = child(child(doc.getDocumentElement(), NS_SOAP, "Header"), NS_WSA, "Action");
			Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (wsaAction == null || !(ACTION + operation).equals(wsaAction.getTextContent())
					|| !m.find() || !(ACTION + operation).equals(m.group(1))) {
				throw new IllegalArgumentException("Akcja SOAP nie odpowiada operacji " + operation);
			}
			operations.add(operation);
			reply = envelope(operation, answer(operation, op, ex.getRequestHeaders().getFirst("sid")));
		} catch (Exception e) {
			code = 500;
			reply = "<s:Envelope xmlns:s=\"" + NS_SOAP + "\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
					+ "<s:Reason><s:Text xml:lang=\"pl\">" + escape(String.valueOf(e.getMessage()))
					+ "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>";
		}
		byte[] data = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** The text of the operation's Result element. */
	private String answer(String operation, Element op, String sid) {
		switch (operation) {
		case "Zaloguj":
			if (!userKey.equals(param(op, "pKluczUzytkownika"))) {
				return "";
			}
			String newSid = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
			sessions.add(newSid);
			return newSid;
		case "Wyloguj":
			return String.valueOf(sessions.remove(param(op, "pIdentyfikatorSesji")));
		case "DaneSzukaj":
			if (!sessions.contains(sid)) {
				return "";
			}
			Element criteria = child(op, NS_BIR, "pParametryWyszukiwania");
			// Only the Nip criterion is read in this stub, so a search by Regon or Krs, which the
			// public service also accepts, finds nothing and gives an empty result here.
			String nip = criteria == null ? "" : param(criteria, "Nip");
			for (TEntity e : register) {
				if (e.nip.equals(nip)) {
					Map<String, String> f = new LinkedHashMap<>();
					f.put("Regon", e.regon);
					f.put("Nip", e.nip);
					f.put("Nazwa", e.name);
					f.put("Typ", e.typ);
					f.put("SilosID", String.valueOf(e.silosId));
					return result(f);
				}
			}
			return "";
		case "DanePobierzPelnyRaport":
			if (!sessions.contains(sid)) {
				return "";
			}
			return report(param(op, "pRegon"), param(op, "pNazwaRaportu"));
		// Any other operation, including GetValue, which the public service answers with session
		// status and message codes, gives a SOAP fault in this stub.
		default:
			throw new IllegalArgumentException("Nieobsługiwana operacja " + operation);
		}
	}

	private String report(String regon, String reportName) {
		for (TEntity e : register) {
			if (!e.regon.equals(regon)) {
				continue;
			}
			Map<String, String> f = new LinkedHashMap<>();
			// Only these three report names are answered, and only for a matching entity type. Any
			// other name, such as the public service's reports on local units, gives an empty
			// result here.
			if ("P".equals(e.typ) && "PublDaneRaportPrawna".equals(reportName)) {
				f.put("praw_regon9", e.regon);
				f.put("praw_nip", e.nip);
				f.put("praw_regon14", e.regon + "00000");
				f.put("praw_nazwa", e.name);
				business(f, "praw_", e);
				return result(f);
			}
			if ("F".equals(e.typ) && "PublDaneRaportFizycznaOsoba".equals(reportName)) {
				f.put("fiz_regon9", e.regon);
				f.put("fiz_nip", e.nip);
				f.put("fiz_nazwisko", e.person[0]);
				f.put("fiz_imie1", e.person[1]);
				f.put("fiz_imie2", e.person[2]);
				return result(f);
			}
			if ("F".equals(e.typ) && e.silosId == 1 && "PublDaneRaportDzialalnoscFizycznejCeidg".equals(reportName)) {
				f.put("fiz_regon9", e.regon);
				f.put("fiz_nazwa", e.name);
				business(f, "fiz_", e);
				return result(f);
			}
		}
		return "";
	}

	/** Contact data and the seat address, which is also the address for correspondence. */
	private static void business(Map<String, String> f, String prefix, TEntity e) {
		f.put(prefix + "numerTelefonu", e.phone);
		f.put(prefix + "numerFaksu", "");
		f.put(prefix + "adresEmail", e.email);
		f.put(prefix + "adresStronyinternetowej", e.www);
		for (String kind : new String[] { "adSiedz", "adKor" }) {
			for (int i = 0; i < ADDRESS_FIELDS.length; i++) {
				f.put(prefix + kind + ADDRESS_FIELDS[i], e.address[i]);
			}
		}
	}

	private static String result(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<root>\r\n  <dane>\r\n");
		for (Map.Entry<String, String> f : fields.entrySet()) {
			sb.append("    <").append(f.getKey()).append('>').append(escape(f.getValue())).append("</")
					.append(f.getKey()).append(">\r\n");
		}
		return sb.append("  </dane>\r\n</root>").toString();
	}

	private static String envelope(String operation, String result) {
		return "<s:Envelope xmlns:s=\"" + NS_SOAP + "\" xmlns:a=\"" + NS_WSA + "\"><s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">" + ACTION + operation + "Response</a:Action></s:Header><s:Body>"
				+ "<" + operation + "Response xmlns=\"" + NS_BIR + "\"><" + operation + "Result>" + escape(result) + "</"
				+ operation + "Result></" + operation + "Response></s:Body></s:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String param(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				return n.getTextContent();
			}
		}
		return "";
	}

	private static Element child(Element parent, String ns, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element firstElement(Element parent) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}
}
