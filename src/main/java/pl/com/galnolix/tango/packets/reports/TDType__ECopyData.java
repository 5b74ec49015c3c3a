/*
 * Builds one chunk of a file copy for request type '@' with a caller-given subtype. A chunk holds
 * a packet index, an end marker, a file name, a fixed data format of 3, and the data text with its
 * length. Unlike the fixed-length records, the expected serial length is derived from the data
 * length in the constructor before the layout is rendered and checked. Every chunk is reported and
 * built as the last packet, whatever the end marker holds, because true is hard-coded in both
 * layouts and in isLastPacket.
 */
package pl.com.galnolix.tango.packets.reports;

import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 *
 * Typ zadania @ E: Kopiowanie danych @ daneXTR
 *
 * Pakiet danych formatu X (XTreme), w formie znaków ASCII
 *
 *
 */
public class TDType__ECopyData implements ITangoResult {

    // wartości stałe
    private final String D = "D";
    private final String Typ_zadania = "@";
    /**
     * Written as a single digit in both layouts.
     */
    public final int Format_odsylanych_danych = 3;
    private final boolean isLastPacket = true;
    private final String Podtyp_zadania;
    /**
     * Has six columns in the serial layout, so values of up to six characters keep the expected
     * length.
     */
    public final int Indeks_pakietu;
    // 0 - pakiet w ramach większej listy
    // 1 - ostatni pakiet danych listy
    public final int Znacznik_konca;
    public final String Nazwa_pliku;
    public final int Rozmiar_danych_w_pakiecie;
    public final String Dane;

    // wartości wyliczane
    private final int packetLenght;

    // konstruktor
    public TDType__ECopyData(
            String Podtyp_zadania,
            int Indeks_pakietu,
            int Znacznik_konca,
            String Nazwa_pliku,
            String Dane)
            throws ETangoDataProcessException {

        this.Podtyp_zadania = Podtyp_zadania;
        this.Indeks_pakietu = Indeks_pakietu;
        this.Znacznik_konca = Znacznik_konca;
        this.Nazwa_pliku = Nazwa_pliku;
        // Taken from the data itself, so the size field always matches the payload. A null Dane
        // throws NullPointerException here, before any check.
        this.Rozmiar_danych_w_pakiecie = Dane.length();
        this.Dane = Dane;

        // 65 covers the fixed part of the content, 56 characters: 'D', '@', index (6), end marker
        // (1), file name (40), format (1) and size (6). It adds the 6 the other records here also
        // expect beyond their content, leaving 3 for Podtyp_zadania. For example, 100 data
        // characters expect 165.
        this.packetLenght = Rozmiar_danych_w_pakiecie + 65;
        // A subtype of another length, a file name over 40 characters, or an index or marker wider
        // than its column fails here with EXCEPTION_0E.
        String s = getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsString();
        if (s.length() != packetLenght) {
            throw new ETangoDataProcessException(ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E, s);
        }
    }

    /**
     * FORMAT PAKIETU:
     *
     * | pole_1 | pole_2 |... |pole_n |
     */
    @Override
    public TTangoPacket getPacket(ITangoEngine.TANGO_TYPE tangoType) {
        if (tangoType == ITangoEngine.TANGO_TYPE.SERIAL_PORT) {
            // Podtyp_zadania and Dane are written unpadded. The file name is right-justified to 40
            // columns and is not cut if longer.
            String packetContent = String.format("%s%s%s%6d%1d%40s%1d%6d%s",
                    D,
                    Typ_zadania,
                    Podtyp_zadania,
                    Indeks_pakietu,
                    Znacznik_konca,
                    Nazwa_pliku,
                    Format_odsylanych_danych,
                    Rozmiar_danych_w_pakiecie,
                    Dane);
            return new TTangoPacket(TTangoTools.createPacket(packetContent, true));
        } else if (tangoType == ITangoEngine.TANGO_TYPE.FTP_MANAGER) {
            // FTP layout joins type and subtype with no separator, then writes
            // semicolon-terminated fields with Dane placed as given.
            String packetContent = String.format("%s%s;%d;%d;%s;%d;%d;%s;",
                    Typ_zadania,
                    Podtyp_zadania,
                    Indeks_pakietu,
                    Znacznik_konca,
                    Nazwa_pliku,
                    Format_odsylanych_danych,
                    Rozmiar_danych_w_pakiecie,
                    Dane);
            return new TTangoPacket(packetContent, true);
        }
        return new TTangoPacket();
    }

    @Override
    public boolean isLastPacket() {
        // Always true, independent of Znacznik_konca and of the field above.
        return true;
    }
}
