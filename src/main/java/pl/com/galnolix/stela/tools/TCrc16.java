package pl.com.galnolix.stela.tools;

/**
 * Suma kontrolna CRC16-CCITT (wielomian 0x1021, wartosc poczatkowa 0, bez odbicia bitow),
 * liczona z mlodszych bajtow znakow tekstu - tak, jak tekst jest wysylany do drukarki.
 */
public class TCrc16 {

    private TCrc16() {
    }

    /**
     * Oblicza CRC16 tekstu, np. dla "123456789" daje 0x31C3.
     *
     * @param data tekst (kazdy znak to jeden bajt)
     * @return suma 0..0xFFFF
     */
    public static int calculate(String data) {
        int crc = 0;
        for (int i = 0; i < data.length(); i++) {
            crc ^= (data.charAt(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
