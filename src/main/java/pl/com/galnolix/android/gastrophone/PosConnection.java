/*
 * Sends call notifications to POS servers over the remote-resource protocol and checks whether a
 * server is reachable. The server list is read from shared preferences once, in the constructor.
 * Preference changes therefore take effect only when a new PosConnection is built, as
 * TAppGastroPhone.initPosConnection does. Each send opens its own connection, wraps a call-info
 * struct in a request and logs the outcome; any connection it opened is released and closed, and
 * nothing is reused between calls.
 */
package pl.com.galnolix.android.gastrophone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;
import pl.com.galnolix.remote.RemoteResource;
import pl.com.galnolix.remote.RemoteResourceException;
import pl.com.galnolix.remote.RemoteResourceFactory;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrDumper;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrid.IdentifierCodec;
import pl.com.galnolix.udrid.IdentifierCodecFactory;

public class PosConnection {
    private final ArrayList<PosServer> servers;
    private final Logger logger;
    /**
     * Overwritten by the constructor and passed to each connection created by sendCallInfo.
     */
    private String connectionName = "";

    PosConnection(Logger logger, String connectionName) {
        this.logger = LoggerFactory.createPrefixedLogger("PosConnection", logger);
        // loadServers goes through TAppGastroPhone.getInstance(), so the application instance must
        // already be set when this runs.
        servers = loadServers();
        this.connectionName = connectionName;
    }

    /**
     * EndDate is added only when end is non-null, so ringing and missed-call events carry just
     * purpose, number and start.
     */
    private UdrStruct buildCallInfo(String purpose, String number, Date start, Date end) {
        MapStruct struct = new MapStruct();
        struct.setString("MessagePurpose", purpose);
        struct.setString("PhoneNumber", number);
        struct.setDate("StartDate", start);

        if (end != null) {
            struct.setDate("EndDate", end);
        }

        return struct;
    }

    /**
     * Exposes a udrid IdentifierCodec through the channel IdentifierCodec interface that
     * RemoteResourceFactory takes; both methods delegate unchanged.
     */
    private static class ProtocolAdapter implements pl.com.galnolix.channel.IdentifierCodec {
        private final IdentifierCodec delegate;

        private ProtocolAdapter(IdentifierCodec delegate) {
            this.delegate = delegate;
        }

        @Override
        public String toText(UdrIdentifier identifier) throws UdrException {
            return delegate.toText(identifier);
        }

        @Override
        public UdrIdentifier fromText(String text) throws UdrException {
            return delegate.fromText(text);
        }
    }

    /**
     * Succeeds if a connection can be created with the 5000 setting; that connection is released
     * and closed at once, with nothing sent. A creation failure is rethrown with the localized
     * connection-failed text as message and the original as cause. Uses the static application
     * logger, not an instance's prefixed one.
     */
    public static void pingServer(String server, int port, String connectionName) throws RemoteResourceException {
        RemoteResource connection = null;

        try {
            connection = RemoteResourceFactory.create(
                server,
                port,
                "ExternalServerPC-POS",
                "GastroPhone",
                connectionName,
                new ProtocolAdapter(IdentifierCodecFactory.create()),
                null,
                TAppGastroPhone.getLogger(),
                5000,
                false,
                false,
                "",
                false
            );
        } catch (RemoteResourceException ex) {
            throw new RemoteResourceException(
                TAppGastroPhone.getAppContext().getString(R.string.connection_failed),
                ex
            );
        } finally {
            if (connection != null) {
                connection.release();
                connection.close();
            }
        }
    }

    /**
     * Returns 1 to count from the PosCount preference, default 1: count 3 gives {1, 2, 3}, 0 gives
     * an empty array, and a negative count throws NegativeArraySizeException.
     */
    private int[] loadPosIndexes() {
        int count = TAppGastroPhone.getInstance().getPreferences().getInt("PosCount", 1);
        int[] posList = new int[count];

        for(int i = 0; i < count; i++) posList[i] = i + 1;

        return posList;
    }

    /**
     * Returns the stored list itself, which CallReceiver iterates directly.
     */
    ArrayList<PosServer> getServers() {
        return servers;
    }

    /**
     * Makes one request per call: it builds a fresh connection with a 3000 setting, nests the call
     * info under GastroPhoneConnectionInfo, and dumps the reply through UdrDumper. Any Exception
     * raised while connecting, requesting or logging is caught and logged as a warning rather than
     * thrown.
     */
    void sendCallInfo(
        String ipAddress,
        int port,
        Context context,
        String purpose,
        String phone,
        Date start,
        Date end
    ) throws RemoteResourceException {
        RemoteResource connection = null;

        try {
            ProtocolAdapter identifierCodec = new ProtocolAdapter(
                IdentifierCodecFactory.create()
            );

            connection = RemoteResourceFactory.create(
                ipAddress,
                port,
                "ExternalServerPC-POS",
                "GastroPhone",
                connectionName,
                identifierCodec,
                null,
                logger,
                3000,
                false,
                false,
                "",
                false,
                false
            );

            MapStruct request = new MapStruct();
            request.setStruct(
                "GastroPhoneConnectionInfo",
                buildCallInfo(purpose, phone, start, end)
            );

            UdrDumper.dump(
                connection.request(request),
                "-"
            );

            // The format string receives purpose, phone and start, in that order, using the device
            // locale.
            logger.log(
                Level.FINE,
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.connection_info_send),
                    purpose,
                    phone,
                    start.toString()
                )
            );
        } catch (Exception e) {
            logger.log(Level.WARNING, context.getString(R.string.connection_udr_failed));
        } finally {
            // Released before closing, in the same order as pingServer.
            if (connection != null) {
                connection.release();
                connection.close();
            }
        }
    }

    /**
     * Builds one PosServer per index, with keys named after that index. For example, index 2 reads
     * PosServer_2_PortNumber (default 6780) and PosServer_2_IpAddress, which falls back to a fixed
     * default address.
     */
    public ArrayList<PosServer> loadServers() {
        SharedPreferences prefs = TAppGastroPhone.getInstance().getPreferences();
        ArrayList<PosServer> posList = new ArrayList<>();

        for(int i : loadPosIndexes()) {
            posList.add(new PosServer(
                i,
                prefs.getInt("PosServer_" + i + "_PortNumber", 6780),
                prefs.getString("PosServer_" + i + "_IpAddress", "192.168.0.16")
            ));
        }

        return posList;
    }
}
