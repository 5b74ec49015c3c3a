package pl.com.galnolix.udr;

import java.util.ArrayList;

/**
 * Konwerter łączący kolejne wiersze wyniku zapytania w jeden wiersz wynikowy.
 */
public interface UdrVerticalConverter {

    /**
     * Zwraca mapę kolumn wiersza wynikowego.
     */
    public UdrRowConverter.UdrColumnMap convertColumnMap(UdrRowConverter.UdrColumnMap inColMap);

    /**
     * True, gdy row zaczyna nową grupę względem poprzedniego wiersza prevRow.
     */
    public boolean isNewRow(UdrRowConverter.UdrColumnMap inColMap, Object[] prevRow, Object[] row) throws UdrException;

    /**
     * Zamienia grupę wierszy na jeden wiersz wynikowy; null pomija grupę.
     */
    public Object[] convertRowList(UdrRowConverter.UdrColumnMap inColMap, ArrayList<Object[]> rows) throws UdrException;
}
