package pl.com.galnolix.udr;

import java.util.Iterator;

/**
 * Konwerter wiersza wyniku zapytania: przekształca mapę kolumn i każdy wiersz według niej.
 */
public interface UdrRowConverter {

    /**
     * Numer i typ jednej kolumny w wierszu.
     */
    public static interface UdrColumnMapItem {

        public int getColumnNumber();

        public UdrStruct.FieldType getColumnType();
    }

    /**
     * Mapa nazw kolumn na ich numer i typ. Nazwy nie rozróżniają wielkości liter.
     */
    public static interface UdrColumnMap {

        public UdrColumnMapItem get(String key);

        public boolean containsKey(String key);

        public Iterator<String> iterator();

        public void put(String key, UdrColumnMapItem value);

        public void put(String key, int columnNumber, UdrStruct.FieldType columnType);

        /**
         * Największy numer kolumny w mapie; -1 dla pustej mapy.
         */
        public int getMaxColumnNumber();
    }

    /**
     * Zwraca mapę kolumn wiersza wynikowego.
     */
    public UdrColumnMap convertColumnMap(UdrColumnMap inColMap);

    /**
     * Zamienia wiersz opisany mapą inColMap na wiersz wynikowy; null pomija wiersz.
     */
    public Object[] convertRow(UdrColumnMap inColMap, Object[] inRow) throws UdrException;
}
