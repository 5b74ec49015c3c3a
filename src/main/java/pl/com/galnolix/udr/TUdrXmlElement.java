package pl.com.galnolix.udr;

/**
 * Element przechowywany w AUdrXmlStore: numer nadawany przez magazyn i postać UDR zapisywana do
 * pliku XML.
 */
public abstract class TUdrXmlElement {

    /**
     * 0 oznacza element jeszcze nie zapisany; AUdrXmlStore.put nadaje wtedy nowy numer.
     */
    private int id = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Postać UDR elementu, odczytywana z powrotem przez AUdrXmlStore.createObject.
     */
    public abstract UdrStruct asUdr() throws UdrException;
}
