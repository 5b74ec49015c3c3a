// Stand-in for the Polskie ePlatnosci card terminal Ingenico iPP3XX (protocol version 2) that
// pl.com.galnolix.cardpayment.pep drives; the terminal is not part of this program. Frames and
// link as in standin.eservice.AUpFrameStandIn. Task 01, operation 01, the operation in DF01:
//   0001 sale, 0008 sale with cashback (DF0C), 0003 refund - amount DF02 (grosze, BCD)
//       -> 52 "1" (waiting for the card), 54 the card record (4F AID, 50 card name, 9F26
//          cryptogram, 9F27 its type, DFFC 0 = no signature), then 51 "0" with the receipt data
//          (DF02 amount, DF03 number, DF04 authorisation code, DF07 date, DF08 TID, DF09 card
//          number, DF50 "1" = PIN, DF53 authorisation source, DF55 card name, DF56 MID), or
//          51 "1" with DF02 (declined by the authorisation centre);
//   0072 day closing: the approved transactions become the closed day's report -> 51 "0";
//   0070 report of the closed day -> 55 (DF54 balance status 1), one 56 per transaction (DF01,
//          DF02, DF0C, DF03, DF04, DF07, DF08, DF09, DF50..DF53, DF55, DF56), 51 "0";
//   0071 last transaction -> 56 with it and 51 "0", or 51 "8" when there is none.
// The authorisation code is computed from the transaction number and amount.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined, every other amount is approved.
package pl.com.galnolix.standin.pep;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.com.galnolix.standin.eservice.AUpFrameStandIn;

public class PePStandIn extends AUpFrameStandIn {

    public static final String MID = "000123456789";
    public static final long TID = 10203040L;
    private static final String CARD = "************0002";

    /** {DF01 operation, amount, cashback, number, time} */
    private final List<long[]> batch = new ArrayList<long[]>();
    private final List<long[]> closed = new ArrayList<long[]>();
    private final List<Long> declined = new ArrayList<Long>();
    private long[] last = null;
    private long number = 0;

    private PePStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the terminal on 127.0.0.1:port (0 = any free port). */
    public static PePStandIn start(int port) throws IOException {
        PePStandIn s = new PePStandIn(port);
        s.startServing();
        return s;
    }

    /** Amounts (grosze) of the transactions declined so far. */
    public synchronized List<Long> getDeclined() {
        return new ArrayList<Long>(declined);
    }

    @Override
    protected void onFrame(String task, String operation, String data, Map<Integer, byte[]> tags) {
        if (!task.equals("01") || !operation.equals("01")) {
            return;
        }
        int op = (int) bcdValue(tags.get(0xDF01));
        long amount = bcdValue(tags.get(0xDF02));
        switch (op) {
            case 1:
            case 3:
            case 8:
                reply("01", "52", "1");
                reply("01", "54", "", tag(0x4F, new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10}), tag(0x50, an("VISA")),
                        tag(0x9F26, bcd(amount * 7919 + 11, 8)), tag(0x9F27, new byte[]{0x40}), tag(0xDFFC, new byte[]{0}));
                if (amount % 100 == 13) {
                    declined.add(amount);
                    reply("01", "51", "1", tag(0xDF02, bcd(amount, 4)));
                } else {
                    last = new long[]{op, amount, bcdValue(tags.get(0xDF0C)), ++number, System.currentTimeMillis()};
                    batch.add(last);
                    reply("01", "51", "0", record(last));
                }
                break;
            case 72:
                closed.clear();
                closed.addAll(batch);
                batch.clear();
                reply("01", "51", "0");
                break;
            case 70:
                reply("01", "55", "0", tag(0xDF54, bcd(1, 1)));
                for (long[] t : closed) {
                    reply("01", "56", "0", record(t));
                }
                reply("01", "51", "0");
                break;
            case 71:
                if (last == null) {
                    reply("01", "51", "8");
                } else {
                    reply("01", "56", "0", record(last));
                    reply("01", "51", "0");
                }
                break;
            default:
                reply("01", "51", "99");
        }
    }

    /** The tags of one transaction record. */
    private static byte[][] record(long[] t) {
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t[4]));
        return new byte[][]{
                tag(0xDF01, bcd(t[0], 2)), tag(0xDF02, bcd(t[1] + t[2], 4)), tag(0xDF0C, bcd(t[2], 4)),
                tag(0xDF03, bcd(t[3], 3)), tag(0xDF04, an(String.format("%06d", (t[3] * 7919 + t[1]) % 1000000))),
                tag(0xDF07, bcd(Long.parseLong(date), 7)), tag(0xDF08, bcd(TID, 4)), tag(0xDF09, an(CARD)),
                tag(0xDF50, an("1")), tag(0xDF51, an("C")), tag(0xDF52, an("A")), tag(0xDF53, an("1")),
                tag(0xDF55, an("VISA")), tag(0xDF56, an(MID))};
    }
}
