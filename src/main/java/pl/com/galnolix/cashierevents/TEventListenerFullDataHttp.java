/*
 * Sends each XML message delivered to this listener as the UTF-8 body of a separate HTTP POST to a
 * URL read from configuration, opening and disconnecting a new HttpURLConnection every time. An
 * empty URL, the default, turns delivery off. Any failure, a response status other than 200
 * included, is only logged and the message is discarded; nothing is retried and no connection
 * outlives a call, so closeConnection has nothing to release.
 */
package pl.com.galnolix.cashierevents;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TMessageThread;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;

/**
 * Obsługa listenera zawierającego pełne dane
 */
public class TEventListenerFullDataHttp
                extends AEventListenerFullData
                implements ICashierEventListener,
                           TMessageThread.IMessageThreadListener<String> {

    /**
     * Target URL; empty means no message is sent.
     */
    private String cfgHostHttp; // adres Http
    private int cfgConnectionTimeout; // Http connection timeout
    private int cfgReadTimeout; // Http read timeout

    /**
     * @throws ECashierEventsException
     */
    TEventListenerFullDataHttp(
                    final ISIngleSectionConfigParams configParams,
                    final String groupName,
                    final IEventJournal location)
                    throws ECashierEventsException {
        super(configParams, groupName, location);
        cfgHostHttp = configParams.readParamAsStringWithDefault("HttpHost", "");
        cfgConnectionTimeout = configParams.readParamAsIntWithDefault("HttpConnectionTimeoutMs", 1000 * 10);
        // Both timeouts are in milliseconds and default to 10000.
        cfgReadTimeout = configParams.readParamAsIntWithDefault("HttpReadTimeoutMs", 1000 * 10);
    }

    /**
     * Zamknij połączenie
     */
    @Override
    protected void closeConnection() {
    }

    /**
     * Metoda wywoływana na zakolejkowanie danych
     *
     * @param xml
     *            wiadomość
     */
    @Override
    public void deliveryMessage(String xml) {
        // With no URL the message is skipped without any log entry.
        if (cfgHostHttp.length() > 0) {
            DataOutputStream stream = null;
            HttpURLConnection connection = null;
            try {
                String message = xml;
                // Encoded before the headers are set so Content-Length counts bytes, not
                // characters: "zł" is 2 characters but 3 bytes.
                byte[] data = message.getBytes("UTF-8");
                {
                    // open connection
                    URL url = new URL(cfgHostHttp);
                    // A fresh connection per message; no state is kept between calls.
                    connection = (HttpURLConnection) url.openConnection();
                    // setup request
                    connection.setConnectTimeout(cfgConnectionTimeout);
                    connection.setReadTimeout(cfgReadTimeout);
                    // Required for HttpURLConnection to accept a request body through
                    // getOutputStream.
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setAllowUserInteraction(false);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("Accept", "text/plain");
                    connection.setRequestProperty("From", "sender@company.example");
                    connection.setRequestProperty("User-Agent", "PCPOS7");
                    connection.setRequestProperty("Content-Type", "text/plain");
                    connection.setRequestProperty("Content-Encoding", "identity");
                    connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                }
                // connect
                connection.connect();
                // send data
                stream = new DataOutputStream(connection.getOutputStream());
                stream.write(data);
                // check
                int responseCode = connection.getResponseCode();
                // Only status 200 counts as success; any other code, another 2xx too, ends up in
                // the error log.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String responseMessage = connection.getResponseMessage();
                    final String text = String.format("Serwer zwrócił błąd: \"%d %s\"",
                                                      responseCode,
                                                      responseMessage == null ? "" : responseMessage);
                    // Caught by the catch below and only logged, so the caller never sees it.
                    throw new EXMLCommException(text);
                }
                // skip response
                InputStream inputStream = connection.getInputStream();
                // Discards only the response bytes already available without blocking; the body is
                // never read or checked.
                inputStream.skip(inputStream.available());
            } catch (Throwable th) {
                // Catching Throwable keeps runtime errors here as well, so a delivery failure
                // never reaches the caller.
                locLog.logEvent(Level.SEVERE, th.getMessage(), th);
            } finally {
                // Null checks cover failures that happened before the stream or connection was
                // created.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Throwable th) {
                    locLog.logEvent(Level.SEVERE, th.getMessage(), th);
                }
            }
        }
    }
}
