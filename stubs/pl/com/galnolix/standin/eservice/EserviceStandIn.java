// Stand-in for the eService card terminal VeriFone Vx510 that pl.com.galnolix.cardpayment.eservice
// drives (eService, Polskie ePlatnosci version 1 and the UTA fleet-card pinpad); the terminal is not
// part of this program. Frames and link as in AUpFrameStandIn. It answers:
//   task 01 (card payment), operation 01 with DF01 (0001 sale, 0003 refund, 0008 sale with
//   cashback) and DF02 (amount in grosze, BCD)
//       -> 52 "1" (waiting for the card), 52 "2" (PIN), then 51 "0" (approved) or 51 "1"
//          (declined by the authorisation host);
//   task 02 (fleet card), operation 01
//       -> 52 "1", then 51 "0" with DF01 track 1, DF02 track 2 and DF03 odometer of the card in
//          the reader (see insertCard), or 51 "1" (card read error) when there is none.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined, every other amount is approved.
package pl.com.galnolix.standin.eservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EserviceStandIn extends AUpFrameStandIn {

    private final List<String> approved = new ArrayList<String>();
    private final List<String> declined = new ArrayList<String>();
    private String track1 = null, track2 = null, odometer = null;

    private EserviceStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the terminal on 127.0.0.1:port (0 = any free port). */
    public static EserviceStandIn start(int port) throws IOException {
        EserviceStandIn s = new EserviceStandIn(port);
        s.startServing();
        return s;
    }

    /** A fleet card put into the reader: its tracks and the odometer the driver keys in. */
    public synchronized void insertCard(String track1, String track2, String odometer) {
        this.track1 = track1;
        this.track2 = track2;
        this.odometer = odometer;
    }

    /** Approved payments so far, each as DF01 and amount, e.g. "0001:1250". */
    public synchronized List<String> getApproved() {
        return new ArrayList<String>(approved);
    }

    /** Declined payments so far, as in getApproved. */
    public synchronized List<String> getDeclined() {
        return new ArrayList<String>(declined);
    }

    @Override
    protected void onFrame(String task, String operation, String data, Map<Integer, byte[]> tags) {
        if (!operation.equals("01")) {
            return;
        }
        if (task.equals("01")) {
            long amount = bcdValue(tags.get(0xDF02));
            String op = String.format("%04d", bcdValue(tags.get(0xDF01)));
            boolean ok = amount % 100 != 13;
            (ok ? approved : declined).add(op + ":" + amount);
            reply("01", "52", "1");
            reply("01", "52", "2");
            reply("01", "51", ok ? "0" : "1");
        } else if (task.equals("02")) {
            reply("02", "52", "1");
            if (track2 == null) {
                reply("02", "51", "1");
            } else {
                reply("02", "51", "0", tag(0xDF01, an(track1)), tag(0xDF02, an(track2)), tag(0xDF03, an(odometer)));
            }
        }
    }
}
