/*
 * Sends each queued text as a plain-text POST to a configured URL, one request per text, from the
 * message thread. sendText only queues the text; deliveryMessage encodes it as UTF-8, sends it,
 * requires a 200 reply and reads past the reply body. An empty HttpHost turns delivery off. Every
 * error is logged and the text is dropped, and dispose stops the thread.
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
 * Cashier events to text HTTP version.
 *
 */
class TCashierEventListenerHttp extends ACashierEventListener implements ICashierEventListener, TMessageThread.IMessageThreadListener<String> {
    
    /**
     * Stores the caller's journal as it is, with no type-dependent wrapper.
     */
    private IEventJournal locLog = null;
    protected final TMessageThread<String> mthrd = new TMessageThread<>(300);

    private String cfgHostHttp;
    private int cfgConnectionTimeout, cfgReadTimeout;
    
    TCashierEventListenerHttp(ISIngleSectionConfigParams params, IEventJournal eventLog) throws ECashierEventsException {
        super(params, eventLog);
        locLog = eventLog;
        
        // The default is empty, which makes deliveryMessage skip sending entirely.
        cfgHostHttp = params.readParamAsStringWithDefault("HttpHost", "");
        // Both timeouts are in milliseconds and default to 10000.
        cfgConnectionTimeout = params.readParamAsIntWithDefault("HttpConnectionTimeoutMs", 10000);
        cfgReadTimeout = params.readParamAsIntWithDefault("HttpReadTimeoutMs", 10000);
        
        mthrd.addListener(this);
    }    

    @Override
    public void deliveryMessage(String text) {
        if (cfgHostHttp.length()>0)
            try {
                InputStream in;
                byte[] buf;

                // Content-Length is set from these UTF-8 bytes, not from the character count; a
                // Polish letter such as "ł" takes two bytes.
                byte[] data = text.getBytes("UTF-8");
        
                URL url = new URL(cfgHostHttp);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                DataOutputStream wr = null;
                try {

                httpConn.setConnectTimeout(cfgConnectionTimeout);
                httpConn.setReadTimeout(cfgReadTimeout);

                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setAllowUserInteraction(false);
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod("POST");

                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Pragma", "no-cache");
                httpConn.setRequestProperty("Accept", "text/plain");
                httpConn.setRequestProperty("From","pos@sender.example");
                httpConn.setRequestProperty("User-Agent","PCPOS7");

                httpConn.setRequestProperty("Content-Type", "text/plain");
                httpConn.setRequestProperty("Content-Encoding", "identity");
                httpConn.setRequestProperty("Content-Length", String.valueOf(data.length));

                httpConn.connect();
                wr = new DataOutputStream(httpConn.getOutputStream());
                wr.write(data);

                // Reading the status finishes the exchange; any code other than 200, even another
                // 2xx, throws and is logged below.
                int retCode = httpConn.getResponseCode();
                if (retCode != HttpURLConnection.HTTP_OK) {
                    String retMessage = httpConn.getResponseMessage();
                    throw new EXMLCommException("Serwer zwrócił błąd: \"" + String.valueOf(retCode) + " " + (retMessage == null ? "" : retMessage) + "\"");
                }

                // Pominięcie treści odpowiedzi
                in = httpConn.getInputStream();
                // Skips only the bytes that are already available, without waiting for the rest of
                // the reply.
                buf = new byte[in.available()];
                in.skip(buf.length);
                } finally {
                    // The connection is disconnected whether the request succeeded or not.
                    httpConn.disconnect();
                    if (wr != null)
                        wr.close();
                }
                
            } catch (Throwable ex) {
                // Catching Throwable means no delivery error leaves this method; the text is lost
                // after logging.
                locLog.logEvent(Level.SEVERE, ex.getMessage(), ex);
            }
    }
    
    @Override
    public void dispose() {
        // Only stops the message thread; there is no connection to close, because each message
        // opens and closes its own.
        mthrd.dispose();
    }
    
    @Override
    protected void sendText(String text) {
        try {
            mthrd.addMessage(text);

        } catch (Exception ex) {
            locLog.logEvent(Level.SEVERE, ex.getMessage());
        }
    }
}
