/*
 * Holds one POS server's number, port and address; port and address can change after construction,
 * the number cannot.
 */
package pl.com.galnolix.android.gastrophone;

public class PosServer {
    private Integer posNumber;
    private int port;
    private String ipAddress;

    PosServer(Integer posNumber, int port, String ipAddress) {
        this.posNumber = posNumber;
        this.port = port;
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getPosNumber() {
        return posNumber;
    }

    /**
     * Derives the port from the number, so POS 2 gets 6782; a null posNumber throws
     * NullPointerException on unboxing.
     */
    public PosServer(Integer posNumber) {
        this(posNumber, posNumber + 6780, "192.168.0.16");
    }
}
