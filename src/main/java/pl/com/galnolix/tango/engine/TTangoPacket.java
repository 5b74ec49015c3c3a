/*
 * Turns frames read from a fiscal printer into packet objects: bytes from a serial port, or text
 * handled through the FTP-manager medium. The constructor decides the packet kind, task type, task
 * subtype and last-packet flag once, and the getters only read them afterwards. The byte-array
 * constructor classifies single control bytes, ECOPY frames, start or clear frames and data
 * frames, while the string constructor treats any non-empty text as data. Both data paths pass one
 * character to charToType and the next three to stringToSubType. typeToChar gives the reverse
 * mapping from a task type to its character.
 */
package pl.com.galnolix.tango.engine;

import pl.com.galnolix.tango.TTangoTools;

/**
 * Klasa TTangoPacket przedstawia pakiet danych pobieranych z drukarki
 * fiskalnej
 *
 */
public class TTangoPacket {

    /**
     * Tablica bajtów reprezentująca dane pakietu
     */
    private byte[] packetData = null;

    /**
     * Zmienna wskazująca rodzaj pakietu
     */
    private PACKET_TYPE packetType = PACKET_TYPE.EMPTY;

    /**
     * Typ pakietu danych
     */
    private TASK_TYPE taskType = TASK_TYPE.NONE;

    /**
     * Podtyp pakietu danych
     */
    private TASK_SUBTYPE taskSubType = TASK_SUBTYPE.UNKNOWN;

    /**
     * Only the constructors set this. The string constructor takes it from the caller. Default,
     * empty, one-byte and ECOPY byte frames get true. Other byte frames depend on the 0x03 check
     * at their tail.
     */
    private boolean isLastPacket;

    /**
     * Records which constructor built the packet: UNKNOWN for the default one, FTP_MANAGER for
     * text and SERIAL_PORT for bytes. getPacketAsString uses it to choose how bytes become text
     * again.
     */
    private ITangoEngine.TANGO_TYPE mediumType;

    /**
     * Konstruktor domyślny
     */
    public TTangoPacket() {
        // packetData stays null here, so getPacketAsByteArray returns null for such a packet, and
        // the field initializers leave taskType NONE and taskSubType UNKNOWN.
        packetType = PACKET_TYPE.EMPTY;
        isLastPacket = true;
        mediumType = ITangoEngine.TANGO_TYPE.UNKNOWN;
    }

    /**
     * Konstruktor klasy
     *
     * @param s Dane do przypisania do obecnej paczki
     * @param isLastPacket Flaga wskazująca czy pakiet jest ostatnim w transmisji
     * wiadomości
     */
    public TTangoPacket(String s, boolean isLastPacket) {
        // String.getBytes uses the platform default charset, the same one that new String uses in
        // getPacketAsString for packets that are not serial.
        packetData = s.getBytes();
        this.isLastPacket = isLastPacket;
        this.mediumType = ITangoEngine.TANGO_TYPE.FTP_MANAGER;

        // Empty text gives an EMPTY packet, and taskType and taskSubType keep their initial NONE
        // and UNKNOWN.
        if (packetData.length == 0) {
            packetType = PACKET_TYPE.EMPTY;
        } else {
            packetType = PACKET_TYPE.DATA_PACKET;
            // In the text layout the task character is the very first byte. The & 0xFF mask keeps
            // bytes above 0x7F from becoming negative before the char cast. E.g. text starting
            // with 'I' (0x49) yields TASK_TYPE.PLU.
            taskType = TTangoPacket.charToType((char) ((int) packetData[0] & 0xFF));
            // Characters 1 to 3 hold the subtype code, so non-empty text must have at least four
            // characters for substring to succeed. E.g. "I#03" gives PLU_EX03, while "I123" gives
            // BASIC.
            taskSubType = stringToSubType(getPacketAsString().substring(1, 4), taskType);
        }
    }

    /**
     * Konstruktor klasy
     *
     * @param packetData Dane do przypisania do obecnej paczki
     */
    public TTangoPacket(byte[] packetData) {

        // The array is stored without copying, and getPacketAsByteArray hands back this same
        // reference, so later changes by the caller show through.
        this.packetData = packetData;
        // Starts as true so that empty, single-byte and ECOPY frames, which never reach the 0x03
        // check below, count as last packets.
        this.isLastPacket = true;
        this.mediumType = ITangoEngine.TANGO_TYPE.SERIAL_PORT;

        if (this.packetData.length == 0) {
            packetType = PACKET_TYPE.EMPTY;
        } else if (this.packetData.length == 1) {
            // A one-byte frame is read as a control code. Any byte other than 4, 5, 6 or 0x15 ends
            // as UNKNOWN, and no one-byte frame sets taskType or taskSubType.
            switch (this.packetData[0]) {
                case 4:
                    packetType = PACKET_TYPE.SEQ_EOT;
                    break;
                case 5:
                    packetType = PACKET_TYPE.SEQ_ENQ;
                    break;
                case 6:
                    packetType = PACKET_TYPE.SEQ_ACK;
                    break;
                case 0x15:
                    packetType = PACKET_TYPE.SEQ_NAK;
                    break;
                default:
                    packetType = PACKET_TYPE.UNKNOWN;
                    break;
            }
        } else {
            // Określenie czy pakiet DATA zawiera w sobie właściwe dane
            // lub czy jest to pakiet ECOPY potwierdzający dane lub
            // wskazujący brak błędu.

            if (this.packetData[0] == 0x1B) {
                // An ECOPY frame is recognised by its first byte alone. Task type, subtype and the
                // last-packet check are not evaluated for it.
                packetType = PACKET_TYPE.ECOPY_PACKET;
            } else {
                // In other frames of two or more bytes, the second byte, masked to 0..255, is the
                // kind marker. A marker other than 'S' or 'D' leaves packetType at its initial
                // EMPTY.
                char c = (char) ((int) this.packetData[1] & 0xff);

                if (c == 'S') {
                    // Reads the third byte, so an 'S' frame needs at least three bytes. Only 'i'
                    // here gives a clear frame; any other byte gives a start frame.
                    if ((char) ((int) this.packetData[2] & 0xff) == 'i') {
                        packetType = PACKET_TYPE.CLEAR_PACKET;
                    } else {
                        packetType = PACKET_TYPE.START_PACKET;
                    }
                } else if (c == 'D') {
                    packetType = PACKET_TYPE.DATA_PACKET;
                    // The serial layout puts the task character at index 2, right after the 'D'
                    // marker, where the text layout puts it at index 0. E.g. a frame "xDI#00…"
                    // yields PLU.
                    taskType = TTangoPacket.charToType((char) ((int) this.packetData[2] & 0xff));
                    // getPacketAsString sees mediumType SERIAL_PORT here only because it is set at
                    // the top of the constructor. The subtype code is characters 3 to 5 of that
                    // string, so "xDI#00…" gives PLU_EX.
                    taskSubType = stringToSubType(getPacketAsString().substring(3, 6), taskType);
                }

                // Every non-ECOPY frame of two or more bytes reaches this check, so such frames
                // need at least five bytes. A 0x03 byte five positions from the end marks the last
                // packet, e.g. index 5 of a 10-byte frame; otherwise more packets follow.
                if ((char) this.packetData[this.packetData.length - 5] == 0x03) {
                    isLastPacket = true;
                } else {
                    isLastPacket = false;
                }
            }
        }
    }

    /**
     * Zwraca rodzaj pakietu
     */
    public PACKET_TYPE getType() {
        return packetType;
    }

    /**
     * Zwraca typ danych pakietu
     */
    public TASK_TYPE getTaskType() {
        // NONE unless the packet is a data packet whose task character has a case in charToType.
        return taskType;
    }

    /**
     * Zwraca podtyp danych pakietu
     */
    public TASK_SUBTYPE getTaskSubType() {
        // BASIC for data packets whose code does not start with '#'. UNKNOWN for packets that are
        // not data and for '#' codes that stringToSubType does not match.
        return taskSubType;
    }

    /**
     * Zwraca czy pakiet jest ostatnim w transmisji wiadomości
     */
    public boolean isLastPacket() {
        return isLastPacket;
    }

    public ITangoEngine.TANGO_TYPE getMediumType() {
        return mediumType;
    }

    /**
     * Zwraca dane zawarte w pakiecie
     */
    public byte[] getPacketAsByteArray() {
        // Returns the stored array itself, not a copy, and null for a default-constructed packet.
        return packetData;
    }

    /**
     * Zwraca dane zawarte w pakiecie
     */
    public String getPacketAsString() {
        // Serial frames are converted through TTangoTools.byteArrayToString. Text and default
        // packets take the other branch, which decodes with the platform default charset like the
        // string constructor's getBytes.
        if (mediumType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            return TTangoTools.byteArrayToString(packetData);
        } else {
            return new String(packetData);
        }
    }

    /**
     * Zwraca skrót komendy dla podanego rodzaju
     *
     * @param type Rodzaj komendy
     * @return Skrót komendy
     */
    public static char typeToChar(TASK_TYPE type) {
        // Every TASK_TYPE except NONE has its own character, and charToType maps each one back to
        // the same type. NONE gives '-', which charToType turns back into NONE through its default
        // case. Letters are case-sensitive, e.g. 'W' is DAILY_REPORT and 'w' is DAILY_REPORTV2.
        switch (type) {
            case SELLER:
                return '%';
            case ECOPY_DATA:
                return '@';
            case SELLER_REP:
                return '&';
            case ORDER:
                return '$';
            case TAX_RATES7:
                return '0';
            case UNIQUE_ID_REPORT_EX:
                return '1';
            case EUR_RATE:
                return '2';
            case SUMMARY_BY_DATE_REPORT:
                return 'a';
            case OPTIONS:
                return 'A';
            case SUMMARY_BY_NO_REPORT:
                return 'b';
            case HEADER:
                return 'B';
            case ADVERTISEMENT_TEXT:
                return 'C';
            case DEPOSIT_REPORT:
                return 'd';
            case CASHIER:
                return 'D';
            case VERSION_REPORT:
                return 'e';
            case HALO_TABLE:
                return 'E';
            case CASH_REPORT_EX2:
                return 'f';
            case CASHIER_REPORT_EX2:
                return 'g';
            case DISCOUNTS:
                return 'G';
            case LINKED_PLU_CODE:
                return 'h';
            case PLU_GROUP:
                return 'H';
            case CLEAR:
                return 'i';
            case PLU:
                return 'I';
            case DISCOUNT_CARD_DEF:
                return 'j';
            case KEYS_CODE:
                return 'J';
            case RECEIPT:
                return 'k';
            case TAX_RATES6:
                return 'K';
            case HOURLY_REPORT:
                return 'l';
            case CLOCK:
                return 'L';
            case UNIQUE_ID_REPORT:
                return 'M';
            case CASHIER_REPORT_EX:
                return 'n';
            case TAX_ID__FISCAL_INFO_REPORT:
                return 'N';
            case CASH_REPORT_EX:
                return 'o';
            case RECEIPT_OLD:
                return 'O';
            case ECR_STATUS_REPORT:
                return 'p';
            case ECR_NO:
                return 'P';
            case PAYMENT:
                return 'q';
            case PLU_CHANGE:
                return 'r';
            case CASH_REPORT:
                return 'R';
            case FLAGS_EX:
                return 's';
            case CASHIER_REPORT:
                return 'S';
            case PLU_GROUP_REPORT:
                return 'T';
            case SUMMARY_BY_DATE_REPORT_V2:
                return 'u';
            case PLU_REPORT:
                return 'U';
            case SUMMARY_BY_NO_REPORT_V2:
                return 'v';
            case DEAD_PLU_REPORT:
                return 'V';
            case LAST_DAILY_REPORTV2:
                return 'x';
            case LAST_DAILY_REPORT:
                return 'X';
            case DAILY_REPORT:
                return 'W';
            case DAILY_REPORTV2:
                return 'w';
            case PERIOD_BY_DATE_REPORT_V2:
                return 'y';
            case PERIOD_BY_DATE_REPORT:
                return 'Y';
            case PERIOD_BY_NO_REPORT_V2:
                return 'z';
            case PERIOD_BY_NO_REPORT:
                return 'Z';
            default:
                return '-';
        }
    }

    /**
     * Rozpoznaje rodzaj komendy na podstawie jej skrótu
     *
     * @param c Skrót komendy
     * @return Rodzaj komendy
     */
    public static TASK_TYPE charToType(char c) {
        // Any character without a case gives NONE, including '-', 'c', 'F', 'm' and 't'. The
        // constructors then store NONE as the task type of a data packet.
        switch (c) {
            case '%':
                return TASK_TYPE.SELLER;
            case '&':
                return TASK_TYPE.SELLER_REP;
            case '$':
                return TASK_TYPE.ORDER;
            case '0':
                return TASK_TYPE.TAX_RATES7;
            case '1':
                return TASK_TYPE.UNIQUE_ID_REPORT_EX;
            case '2':
                return TASK_TYPE.EUR_RATE;
            case '@':
                return TASK_TYPE.ECOPY_DATA;
            case 'A':
                return TASK_TYPE.OPTIONS;
            case 'B':
                return TASK_TYPE.HEADER;
            case 'C':
                return TASK_TYPE.ADVERTISEMENT_TEXT;
            case 'D':
                return TASK_TYPE.CASHIER;
            case 'E':
                return TASK_TYPE.HALO_TABLE;
            case 'G':
                return TASK_TYPE.DISCOUNTS;
            case 'H':
                return TASK_TYPE.PLU_GROUP;
            case 'I':
                return TASK_TYPE.PLU;
            case 'J':
                return TASK_TYPE.KEYS_CODE;
            case 'K':
                return TASK_TYPE.TAX_RATES6;
            case 'L':
                return TASK_TYPE.CLOCK;
            case 'M':
                return TASK_TYPE.UNIQUE_ID_REPORT;
            case 'N':
                return TASK_TYPE.TAX_ID__FISCAL_INFO_REPORT;
            case 'O':
                return TASK_TYPE.RECEIPT_OLD;
            case 'P':
                return TASK_TYPE.ECR_NO;
            case 'R':
                return TASK_TYPE.CASH_REPORT;
            case 'S':
                return TASK_TYPE.CASHIER_REPORT;
            case 'T':
                return TASK_TYPE.PLU_GROUP_REPORT;
            case 'U':
                return TASK_TYPE.PLU_REPORT;
            case 'V':
                return TASK_TYPE.DEAD_PLU_REPORT;
            case 'W':
                return TASK_TYPE.DAILY_REPORT;
            case 'X':
                return TASK_TYPE.LAST_DAILY_REPORT;
            case 'Y':
                return TASK_TYPE.PERIOD_BY_DATE_REPORT;
            case 'Z':
                return TASK_TYPE.PERIOD_BY_NO_REPORT;
            case 'a':
                return TASK_TYPE.SUMMARY_BY_DATE_REPORT;
            case 'b':
                return TASK_TYPE.SUMMARY_BY_NO_REPORT;
            case 'd':
                return TASK_TYPE.DEPOSIT_REPORT;
            case 'e':
                return TASK_TYPE.VERSION_REPORT;
            case 'f':
                return TASK_TYPE.CASH_REPORT_EX2;
            case 'g':
                return TASK_TYPE.CASHIER_REPORT_EX2;
            case 'h':
                return TASK_TYPE.LINKED_PLU_CODE;
            case 'i':
                return TASK_TYPE.CLEAR;
            case 'j':
                return TASK_TYPE.DISCOUNT_CARD_DEF;
            case 'k':
                return TASK_TYPE.RECEIPT;
            case 'l':
                return TASK_TYPE.HOURLY_REPORT;
            case 'n':
                return TASK_TYPE.CASHIER_REPORT_EX;
            case 'o':
                return TASK_TYPE.CASH_REPORT_EX;
            case 'p':
                return TASK_TYPE.ECR_STATUS_REPORT;
            case 'q':
                return TASK_TYPE.PAYMENT;
            case 'r':
                return TASK_TYPE.PLU_CHANGE;
            case 's':
                return TASK_TYPE.FLAGS_EX;
            case 'u':
                return TASK_TYPE.SUMMARY_BY_DATE_REPORT_V2;
            case 'v':
                return TASK_TYPE.SUMMARY_BY_NO_REPORT_V2;
            case 'w':
                return TASK_TYPE.DAILY_REPORTV2;
            case 'x':
                return TASK_TYPE.LAST_DAILY_REPORTV2;
            case 'y':
                return TASK_TYPE.PERIOD_BY_DATE_REPORT_V2;
            case 'z':
                return TASK_TYPE.PERIOD_BY_NO_REPORT_V2;
            default:
                return TASK_TYPE.NONE;
        }
    }

    /**
     * Maps a three-character subtype code to a TASK_SUBTYPE. s must be non-empty, since its first
     * character is read directly, and a code not starting with '#' means BASIC whatever the type.
     */
    public static TASK_SUBTYPE stringToSubType(String s, TASK_TYPE type) {
        // Przypadki bez break przechodzą do kolejnych
        if (s.charAt(0) == '#') {
            // A type first tests its own codes, then every case listed below it until one matches.
            // E.g. HEADER with "#01" misses HEADER_EX, drops into CASHIER and returns ROLE. SELLER
            // with "#02" reaches OPTIONS and returns CUSTOM_MENU_ITEMS. Every case tests "#00"
            // first, so "#00" returns the subtype of the case entered.
            switch (type) {
                case SELLER:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.SELLER_EX00;
                    }
                case SELLER_REP:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.SELLER_REP_EX00;
                    }
                case ORDER:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.ORDER_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.ORDER_EX01;
                    }
                case UNIQUE_ID_REPORT_EX:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.UNIQUE_ID_REPORT_EX00;
                    }
                case OPTIONS:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.OPTIONS_EX;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.ALERT;
                    }
                    if (s.equals("#02")) {
                        return TASK_SUBTYPE.CUSTOM_MENU_ITEMS;
                    }
                    if (s.equals("#03")) {
                        return TASK_SUBTYPE.NETWORK_SETTINGS;
                    }
                    if (s.equals("#04")) {
                        return TASK_SUBTYPE.NETWORK_SERVICES;
                    }
                    if (s.equals("#05")) {
                        return TASK_SUBTYPE.FTP_MANAGER_SETTINGS;
                    }
                    if (s.equals("#06")) {
                        return TASK_SUBTYPE.FTP_MANAGER_SCHEDULE_SETTINGS;
                    }
                    if (s.equals("#07")) {
                        return TASK_SUBTYPE.FTP_MESSAGE;
                    }
                    if (s.equals("#08")) {
                        return TASK_SUBTYPE.OPTIONS_EX2;
                    }
                    if (s.equals("#09")) {
                        return TASK_SUBTYPE.CURRENCY_CHANGE;
                    }
                    if (s.equals("#10")) {
                        return TASK_SUBTYPE.CURRENCY_INFO_PRINT_MODE;
                    }
                case HEADER:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.HEADER_EX;
                    }
                case CASHIER:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.CASHIER_EX;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.ROLE;
                    }
                    if (s.equals("#02")) {
                        return TASK_SUBTYPE.ROLE_EX;
                    }
                case DISCOUNTS:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.REBATE;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.REBATE_EX;
                    }
                case LINKED_PLU_CODE:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.LINKED_PLU_CODE_EX00;
                    }
                case PLU_GROUP:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.PLU_LISTS;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.PLU_NOTES;
                    }
                    if (s.equals("#02")) {
                        return TASK_SUBTYPE.CASHPAY_NOTES;
                    }
                    // "#50" is tested only here, so only PLU_GROUP and the types listed above it
                    // can reach PLU_GROUP_EX. PLU with "#50" ends as UNKNOWN.
                    if (s.equals("#50")) {
                        return TASK_SUBTYPE.PLU_GROUP_EX;
                    }
                case PLU:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.PLU_EX;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.QUANTITY_UNITS;
                    }
                    if (s.equals("#02")) {
                        return TASK_SUBTYPE.PLU_LIST_ITEMS;
                    }
                    if (s.equals("#03")) {
                        return TASK_SUBTYPE.PLU_EX03;
                    }
                    if (s.equals("#04")) {
                        return TASK_SUBTYPE.PLU_EX04;
                    }
                case KEYS_CODE:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.KEYS_CODE_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.KEYS_CODE_EX01;
                    }
                case RECEIPT:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.RECEIPT_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.RECEIPT_EX01;
                    }
                case CASHIER_REPORT_EX:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.CASHIER_REPORT_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.CASHIER_REPORT_EX01;
                    }
                case TAX_ID__FISCAL_INFO_REPORT:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.FISCAL_INFO_REPORT_EX00;
                    }
                case CASH_REPORT_EX:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.CASH_REPORT_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.CASH_REPORT_EX01;
                    }
                case PAYMENT:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.PAYMENT_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.PAYMENT_EX01;
                    }
                case PERIOD_BY_DATE_REPORT_V2:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX01;
                    }
                case PERIOD_BY_NO_REPORT_V2:
                    if (s.equals("#00")) {
                        return TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX00;
                    }
                    if (s.equals("#01")) {
                        return TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX01;
                    }
            }

            // Reached when the entered case and every case after it miss, e.g.
            // PERIOD_BY_NO_REPORT_V2 with "#02". Also reached when the type has no case at all,
            // e.g. CLOCK with "#00".
            return TASK_SUBTYPE.UNKNOWN;
        } else {
            // Codes without a leading '#' are BASIC for any type, NONE included, e.g. "123".
            return TASK_SUBTYPE.BASIC;
        }
    }

    public enum TRANSMISSION_TYPE {
        TRANSIMSION_GET,
        TRANSIMSION_SET,
        TRANSIMSION_GET_AND_RESET,
    }

    /**
     * Rodzaj paczki(Pakietu danych)
     *
     */
    public enum PACKET_TYPE {
        /**
         * The four SEQ_ kinds come only from one-byte serial frames.
         */
        SEQ_ENQ,
        SEQ_ACK,
        SEQ_NAK,
        SEQ_EOT,
        /**
         * Set for 'S' in the second byte with anything but 'i' in the third.
         */
        START_PACKET,
        /**
         * The only kind for which the constructors set taskType and taskSubType.
         */
        DATA_PACKET,
        CLEAR_PACKET,
        ECOPY_PACKET,
        ERROR,
        /**
         * Also the initial value. It is kept for empty input and for multi-byte frames whose
         * second byte is neither 'S' nor 'D' and whose first byte is not 0x1B.
         */
        EMPTY,
        /**
         * Within this class, set only for one-byte frames whose byte matches no control case.
         */
        UNKNOWN,
    }

    /**
     * Typ danych przekazywanych w paczce(Pakiecie danych)
     *
     */
    public enum TASK_TYPE {
        SELLER,
        ECOPY_DATA,
        SELLER_REP,
        ORDER,
        TAX_RATES7,
        UNIQUE_ID_REPORT_EX,
        EUR_RATE,
        SUMMARY_BY_DATE_REPORT,
        OPTIONS,
        SUMMARY_BY_NO_REPORT,
        HEADER,
        ADVERTISEMENT_TEXT,
        DEPOSIT_REPORT,
        CASHIER,
        VERSION_REPORT,
        HALO_TABLE,
        CASH_REPORT_EX2,
        CASHIER_REPORT_EX2,
        DISCOUNTS,
        LINKED_PLU_CODE,
        PLU_GROUP,
        CLEAR,
        PLU,
        DISCOUNT_CARD_DEF,
        KEYS_CODE,
        RECEIPT,
        TAX_RATES6,
        HOURLY_REPORT,
        CLOCK,
        UNIQUE_ID_REPORT,
        CASHIER_REPORT_EX,
        TAX_ID__FISCAL_INFO_REPORT,
        CASH_REPORT_EX,
        RECEIPT_OLD,
        ECR_NO,
        ECR_STATUS_REPORT,
        PAYMENT,
        PLU_CHANGE,
        CASH_REPORT,
        FLAGS_EX,
        CASHIER_REPORT,
        PLU_GROUP_REPORT,
        SUMMARY_BY_DATE_REPORT_V2,
        PLU_REPORT,
        SUMMARY_BY_NO_REPORT_V2,
        DEAD_PLU_REPORT,
        DAILY_REPORTV2,
        DAILY_REPORT,
        LAST_DAILY_REPORTV2,
        LAST_DAILY_REPORT,
        PERIOD_BY_DATE_REPORT_V2,
        PERIOD_BY_DATE_REPORT,
        PERIOD_BY_NO_REPORT_V2,
        PERIOD_BY_NO_REPORT,
        /**
         * The initial task type and the fallback of charToType; typeToChar turns it into '-'.
         */
        NONE
    }

    /**
     * Typ zadania zawartego pakietu danych
     *
     */
    public enum TASK_SUBTYPE {
        /**
         * Returned by stringToSubType for any code not starting with '#'.
         */
        BASIC,
        /**
         * The initial subtype, and the result for '#' codes that no case from the entered one
         * onward matches.
         */
        UNKNOWN,
        SELLER_EX00,
        SELLER_REP_EX00,
        ORDER_EX00,
        ORDER_EX01,
        UNIQUE_ID_REPORT_EX00,
        OPTIONS_EX,
        ALERT,
        CUSTOM_MENU_ITEMS,
        NETWORK_SETTINGS,
        NETWORK_SERVICES,
        FTP_MANAGER_SETTINGS,
        FTP_MANAGER_SCHEDULE_SETTINGS,
        FTP_MESSAGE,
        OPTIONS_EX2,
        CURRENCY_CHANGE,
        CURRENCY_INFO_PRINT_MODE,
        HEADER_EX,
        CASHIER_EX,
        ROLE,
        ROLE_EX,
        REBATE,
        REBATE_EX,
        LINKED_PLU_CODE_EX00,
        PLU_LISTS,
        PLU_NOTES,
        CASHPAY_NOTES,
        PLU_GROUP_EX,
        PLU_EX,
        QUANTITY_UNITS,
        PLU_LIST_ITEMS,
        PLU_EX03,
        PLU_EX04,
        KEYS_CODE_EX00,
        KEYS_CODE_EX01,
        RECEIPT_EX00,
        RECEIPT_EX01,
        CASHIER_REPORT_EX00,
        CASHIER_REPORT_EX01,
        FISCAL_INFO_REPORT_EX00,
        CASH_REPORT_EX00,
        CASH_REPORT_EX01,
        PAYMENT_EX00,
        PAYMENT_EX01,
        PERIOD_BY_DATE_REPORT_V2_EX00,
        PERIOD_BY_DATE_REPORT_V2_EX01,
        PERIOD_BY_NO_REPORT_V2_EX00,
        PERIOD_BY_NO_REPORT_V2_EX01,
    }

}
