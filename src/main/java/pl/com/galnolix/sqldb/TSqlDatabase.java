/*
 * Wraps one JDBC Connection together with a fixed array of resource slots. getSingleResource fills
 * a free slot with a TSqlDbResource that records the caller's stack, and releaseResource empties
 * it again. The engine type is detected once in the constructor and then selects the
 * last-insert-id SQL and the column-listing strategy. startTransaction repeats locStartTransaction
 * with short sleeps until it succeeds or throws. commitTransaction and rollbackTransaction restore
 * the default isolation level and autocommit and clear the transaction counter. Pool and
 * connection access is synchronized on this instance, and close() nulls the connection, after
 * which statement creation throws SQLException.
 */
package pl.com.galnolix.sqldb;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Połączenie z bazą danych wraz z pulą zasobów.<br>
 */
class TSqlDatabase implements ISqlDatabase {

    /**
     * Set after the first dump of holders' stacks, so pool exhaustion is described in detail only
     * once per object.
     */
    private boolean locStackTraceDumped = false;
    private String locLogPrefix = "";

    private Connection locConn = null;
    // Pula zasobów: wolne pole ma wartość null, zajęte przechowuje zasób
    // wraz ze stosem wywołań wątku, który go pobrał
    private TSqlDbResource[] locResourcesTab = null;

    //  Atrybuty samego obiektu

    private int ilePowtorzen = 5;
    /**
     * Milliseconds slept between transaction start attempts. With ilePowtorzen at 5, the fifth
     * failed attempt throws instead of sleeping again.
     */
    private int ileCzekac = 20;
    /**
     * Holds 0 or 1. It is set to 1 when a transaction starts and cleared by commit or rollback,
     * and only the PostgreSQL path reads it, to skip reopening.
     */
    private int locIleTrans = 0;    // czy jakaś transakcja już trwa
    private String locDescription = "";
    private IEventJournal locLog = null;
    /**
     * A JDBC isolation constant (8 is TRANSACTION_SERIALIZABLE) used by startTransaction. The
     * constructor overwrites it with its transactionType argument.
     */
    private int startTransactionLevel = 8;
    /**
     * Isolation restored after commit or rollback; 2 is TRANSACTION_READ_COMMITTED.
     */
    private int defaultTransactionLevel = 2;

    private SqlEngineType locType;
    private SqlEngineVersion locVersion;

    /**
     * Takes the first empty slot, stores a new resource holding the current thread's stack trace,
     * and then tracks the lowest number of free slots seen. For example, with 10 slots and 3
     * already taken, this take leaves 6 free; if 6 is below the previous minimum, it is logged at
     * FINE and printed to stdout.
     */
    synchronized public ISqlDbResource getSingleResource() throws SqlDbOutOfResourcesException {
        if (locConn == null) {
            if (locLog != null) {
                locLog.logEvent(Level.FINE, getLogPrefix() + locDescription + " DbResources pool error, connection not initialized ");
            }

            throw new SqlDbOutOfResourcesException();
        }

        // Searching for null finds the first free slot, because empty slots hold null.
        int tmpIx = findResourceIndex(null);

        // No free slot: the stacks of current holders are logged (first time only) before
        // throwing.
        if (tmpIx == -1) {
            // brak wolnego miejsca w puli

            logStackTraces();

            throw new SqlDbOutOfResourcesException();
        }

        locResourcesTab[tmpIx] = new TSqlDbResource(this, locDescription, Thread.currentThread().getStackTrace());

        // Counts free slots, not taken ones, so the value shrinks as the pool fills.
        int count = countResources();

        if (lastMinResourcesCount == -1 || count < lastMinResourcesCount) {
            lastMinResourcesCount = count;

            if (locLog != null) {
                locLog.logEvent(Level.FINE, getLogPrefix() + locDescription + " New minimal DbResources count reached: " + count);
            }

            System.out.println(TDateTimeFactory.createDateTime().toStringFormatted("yyyy.MM.dd HH:mm:ss") + " " + locDescription + " New minimal DbResources count reached: " + count);
        }

        return locResourcesTab[tmpIx];
    }

    /**
     * Every slot starts empty. The engine is chosen by a case-insensitive prefix of the product
     * name, and any unmatched name falls through to SYBASE. A metadata failure propagates as
     * SQLException.
     */
    TSqlDatabase(Connection aConn, int aResourcesCount, String aDescription, int transactionType, IEventJournal aLog) throws SQLException {
        super();
        locLog = aLog;
        locConn = aConn;

        locResourcesTab = new TSqlDbResource[aResourcesCount];

        for (int i = 0; i < aResourcesCount; i++) {
            locResourcesTab[i] = null;
        }

        
        String engine = locConn.getMetaData().getDatabaseProductName();

        if (engine.toLowerCase().startsWith("PostgreSQL".toLowerCase())) {
            locType = SqlEngineType.POSTGRESQL;
        }
        else if (engine.toLowerCase().startsWith("Microsoft".toLowerCase())) {
            locType = SqlEngineType.MS_SQL_SERVER;
        }
        else if (engine.toLowerCase().startsWith("MySql".toLowerCase())) {
            locType = SqlEngineType.MYSQL;
        }
        else {
            locType = SqlEngineType.SYBASE;
        }

        locVersion = SqlEngineVersion.UNKNOW_VERSION;
        
        if (locType == SqlEngineType.MS_SQL_SERVER) {
            try {
                // Only major versions 8, 9 and 10 are mapped; any other value keeps
                // UNKNOW_VERSION.
                switch (locConn.getMetaData().getDatabaseMajorVersion()) {
                    case 8:
                        locVersion = SqlEngineVersion.MS_2000;
                        break;
                    case 9:
                        locVersion = SqlEngineVersion.MS_2005;
                        break;
                    case 10:
                        locVersion = SqlEngineVersion.MS_2010;
                        break;
                }
            }
            catch (UnsupportedOperationException e) {
                // sterownik może nie obsługiwać getDatabaseMajorVersion
                e.printStackTrace();
            }
        }
        
        locDescription = new String(aDescription);

        startTransactionLevel = transactionType;
    }

    /**
     * Lowest free-slot count seen after a take, or -1 until the first take.
     */
    private int lastMinResourcesCount = -1;

    /**
     * Walks the slots from the last down and logs each holder's stack at SEVERE, one frame per
     * line. It stops once more than 50 held slots are counted, so at most 51 are listed.
     */
    private void logStackTraces() {
        if (locStackTraceDumped) {
            return;
        }

        if (locLog != null) {
            locLog.logEvent(Level.FINE, getLogPrefix() + locDescription + " DbResources pool is empty ");
        }

        int tmpIx = locResourcesTab.length - 1;
        int tmpCount = 0;

        for (; tmpIx >= 0; tmpIx--) {
            if (locResourcesTab[tmpIx] != null) {
                if (locLog != null) {
                    String tmpString = "Resource: " + tmpIx;
                    for (int i = 0; i < locResourcesTab[tmpIx].getStackTrace().length; i++) {
                        tmpString += "\n       class=" + locResourcesTab[tmpIx].getStackTrace()[i].getClassName() + ", method=" +
                                locResourcesTab[tmpIx].getStackTrace()[i].getMethodName() +
                                ", line=" + locResourcesTab[tmpIx].getStackTrace()[i].getLineNumber();
                    }
                    locLog.logEvent(Level.SEVERE, getLogPrefix() + tmpString);
                }

                tmpCount++;
            }

            if (tmpCount > 50) {
                break;
            }
        }

        // Set even when there is no journal, so later exhaustion logs nothing more.
        locStackTraceDumped = true;
    }

    /**
     * Zamknij połączenie.<br><br>
     */
    synchronized public void close() {
        // Pending work is committed before closing when autocommit is off. A commit failure is
        // only printed, and the close is still attempted.
        try {
            if (locConn != null && ! locConn.getAutoCommit()) {
                locConn.commit();
            }  
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        
        try {
            if (locConn != null) {
                locConn.close();
            }    
        }
        catch (Throwable e) {
            if (locLog != null) {
                locLog.logEvent(Level.SEVERE, getLogPrefix() + "B\u0142\u0105d podczas zamykania po\u0142aczenia bazodanowego", e);
            }
        }
        
        // A null connection marks the object closed, and later calls check for it.
        locConn = null;
    }

    /**
     * Pobierz typ silnika bazy danych.<br><br>
     *
     * @return - typ połączenia<br>
     */

    public SqlEngineType getEngineType() {
        return locType;
    }

    /**
     * The fallback after the switch returns the same identity query as MS SQL Server and Sybase.
     */
    public String getLastAddedIdSql() {
        switch (getEngineType()) {
            case MS_SQL_SERVER:
                return new String("Select @@IDENTITY as LastId");
            case MYSQL:
                return new String("Select LAST_INSERT_ID() as LastId");
            case POSTGRESQL:
                return new String("Select lastval() as LastId");
            case SYBASE:
                return new String("Select @@IDENTITY as LastId");
        }

        return new String("Select @@IDENTITY as LastId");
    }

    /**
     * Compares by reference, so only the exact instance handed out is found.
     */
    private int findResourceIndex(ISqlDbResource aResource) {
        for (int i = 0; i < this.locResourcesTab.length; i++) {
            if (locResourcesTab[i] == aResource) {
                return i;
            }
        }

        return -1;

    }

    private int countResources() {
        int result = 0;

        for (int i = 0; i < this.locResourcesTab.length; i++) {
            if (locResourcesTab[i] == null) {
                result++;
            }
        }

        return result;
    }

    /**
     * The loop has no exit condition of its own, yet attempts stop at ilePowtorzen because
     * locStartTransaction throws on that attempt. An interrupt during the sleep is swallowed and
     * retrying continues.
     */
    void startTransaction() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException {
        int licznik = 0;
        boolean udaloSieRozpoczacTransakcje = false;

        do {
            licznik++;

            udaloSieRozpoczacTransakcje = locStartTransaction(licznik, startTransactionLevel);

            if (udaloSieRozpoczacTransakcje) {
                return;
            }
            else {
                try {
                    Thread.sleep(ileCzekac);
                }
                catch (InterruptedException e) {
                }
            }
        } while (true);
    }
    
    /**
     * Same retry scheme, but always at READ_COMMITTED, whatever startTransactionLevel holds.
     */
    void startTransactionLower() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException {
        int licznik = 0;
        boolean udaloSieRozpoczacTransakcje = false;

        do {
            licznik++;

            udaloSieRozpoczacTransakcje = locStartTransaction(licznik, Connection.TRANSACTION_READ_COMMITTED);

            if (udaloSieRozpoczacTransakcje) {
                return;
            }
            else {
                try {
                    Thread.sleep(ileCzekac);
                }
                catch (InterruptedException e) {
                }
            }
        } while (true);
    }

    /**
     * Returns true on success and false on an SQLException, unless licznik equals ilePowtorzen;
     * then it throws with the SQLException as cause. Retry callers count up from 1, so they reach
     * that value.
     */
    synchronized boolean locStartTransaction(int licznik, int levelTransaction) throws SqlDbNoneTransactionException {
        if (locConn == null) {
            throw new SqlDbNoneTransactionException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
        }

        try {
            if (locType == SqlEngineType.POSTGRESQL) {
                // A PostgreSQL transaction already marked open is reported and treated as started,
                // without changing the connection.
                if (locIleTrans != 0) {
                    System.out.println(locDescription + " Proba otwarcia ponownie transakcji [locTransakcji]=" + locIleTrans + " czas=" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss-SS"));
                    if (locLog != null) {
                        locLog.logEvent(Level.SEVERE, getLogPrefix() + " Proba otwarcia ponownie transakcji [locTransakcji]=" + locIleTrans + " czas=" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss-SS"));
                    }
                    return true;
                }

                // Isolation is changed while autocommit is still on, because JDBC leaves a change
                // during a transaction implementation-defined.
                locSetTransactionIsolation(levelTransaction);
                locConn.setAutoCommit(false);
            }
            else {
                locSetTransactionIsolation(levelTransaction);
                locConn.setAutoCommit(false);
            }

            locIleTrans = 1;
            // Prints only when success came after at least one failed attempt.
            if (licznik != 1) {
                System.out.println(locDescription + "Koniec licznik = " + licznik + "[locTransakcji]=" + locIleTrans + " czas=" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss-SS"));
            }
            return true;
        }
        catch (SQLException e) {
            System.out.println(locDescription + "Start licznik = " + licznik + "[locTransakcji]=" + locIleTrans + " czas=" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss-SS"));
            if (locLog != null) {
                locLog.logEvent(Level.SEVERE, getLogPrefix() + locDescription + "Start licznik = " + licznik + "[locTransakcji]=" + locIleTrans + " czas=" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss-SS"));
            }

            if (licznik == ilePowtorzen) {

                throw new SqlDbNoneTransactionException("[TSqlDatabase:startTransaction]" + locDescription + "Nie mo\u017cna rozpocz\u0105\u0107 transakcji bazodanowej[" + locIleTrans + "]", e);
            }
            return false;
        }
    }

    /**
     * Calls the driver only when the level actually differs from the current one.
     */
    private void locSetTransactionIsolation(int levelTransaction) throws SQLException {
        if (locConn == null) {
            throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
        }
        if (locConn.getTransactionIsolation() != levelTransaction) {
            locConn.setTransactionIsolation(levelTransaction);
        }
    }

    /**
     * Any failure, including a closed connection, is only printed and never rethrown. The finally
     * block clears the counter in every case.
     */
    synchronized void rollbackTransaction() throws SQLException {
        try {
            if (locConn == null) {
                throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
            }

            locConn.rollback();

            if (locType == SqlEngineType.POSTGRESQL) {

                locSetTransactionIsolation(defaultTransactionLevel);
                locConn.setAutoCommit(true);
            }
            else {
                locSetTransactionIsolation(defaultTransactionLevel);
                locConn.setAutoCommit(true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            locIleTrans = 0;
        }
    }

    /**
     * Same restore as rollbackTransaction, and the flag is always cleared. A commit that did not
     * complete is printed and thrown; errors after a completed commit are only printed.
     */
    synchronized void commitTransaction() throws SQLException {
        boolean committed = false;
        try {
            if (locConn == null) {
                throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
            }

            locConn.commit();
            // Marks the point after which errors, coming only from restoring isolation or
            // autocommit, are printed but not thrown.
            committed = true;

            if (locType == SqlEngineType.POSTGRESQL) {
                locSetTransactionIsolation(defaultTransactionLevel);
                locConn.setAutoCommit(true);
            }
            else {
                locSetTransactionIsolation(defaultTransactionLevel);
                locConn.setAutoCommit(true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (!committed) {
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw new SQLException(e);
            }
        }
        finally {
            locIleTrans = 0;
        }
    }

    /**
     * An unknown or already released resource matches no slot and is ignored.
     */
    synchronized void releaseResource(ISqlDbResource aResource) {
        int tmpIx = findResourceIndex(aResource);

        if (tmpIx != -1) {
            locResourcesTab[tmpIx] = null;
        }
    }

    synchronized CallableStatement prepareCall(String aCallString) throws SQLException {
        if (locConn == null) {
            throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
        }
        return locConn.prepareCall(aCallString);
    }

    /**
     * Derived from autocommit rather than locIleTrans. It returns false when the connection is
     * closed or the query fails.
     */
    synchronized boolean isInTransaction() {
        try {
            if (locConn != null) {
                return !locConn.getAutoCommit();
            }
        }
        catch (SQLException e) {
        }

        return false;
    }

    synchronized PreparedStatement prepareStatement(String aStatementString) throws SQLException {
        if (locConn == null) {
            throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
        }

        return locConn.prepareStatement(aStatementString);
    }

    synchronized Statement createStatement() throws SQLException {
        if (locConn == null) {
            throw new SQLException("Obiekt po\u0142\u0105czenia jest ju\u017c zamkni\u0119ty");
        }

        return locConn.createStatement();
    }

    /**
     * Sprawdza czy tabela istnieje.<br>
     *
     * @param aTableName - nazwa tabeli do sprawdzenia.
     * @return - true jeśli tabela istnieje
     */
    public boolean isTableExists(String aTableName) throws ESqlDbException {
        ISqlDbResource tmpResource = null;

        try {
            // The resource is assigned inside the argument, so the finally block can release it
            // even when the check throws.
            return TSqlDbNamedFactory.checkIfTableExists(aTableName, tmpResource = getSingleResource(), false);
        }
        catch (SqlDbOutOfResourcesException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        }
        finally {
            if (tmpResource != null) {
                tmpResource.release();
            }
        }
    }

    /**
     * Pobiera liste kolumn z tabeli przypisana do bazy<br>
     *
     * @param aTableName - nazwa tabel dla których wylistować pola.
     * @return - lista nazw pól <b>(małe litery)</b>.
     */
    public HashSet<String> getColumnList(String aTableName) throws ESqlDbException {
        // Column names are lower-cased into a set, so names differing only in case collapse to one
        // entry.
        HashSet<String> result = new HashSet<String>();

        ISqlDbResource tmpResource = null;
        UdrClosableIterator tmpItx = null;

        try {
            tmpResource = getSingleResource();

            // wybór wg pozycji typu silnika w deklaracji SqlEngineType
            switch (tmpResource.getEngineType().ordinal())
            {
                case 0:
                    tmpItx = TSqlDbFactory.readIteratorWithRowConv(tmpResource, "SELECT column_name FROM Information_Schema.Columns WHERE table_name= ?", TSqlDbFactory.createOneStringParamList(aTableName), null, false);
                    break;
                case 1:
                case 2:
                    // nazwy pól pobierane z metadanych pustego wyniku zapytania
                    ResultSetMetaData tmpRSMD = tmpResource.prepareStatement("SELECT * FROM " + aTableName + " WHERE 1=2").executeQuery().getMetaData();
                    for (int i = 0; i < tmpRSMD.getColumnCount(); i++) {
                        // JDBC column indexes start at 1, hence i + 1.
                        result.add(tmpRSMD.getColumnLabel(i + 1).toLowerCase());
                    }
                    break;
                default:
                    break;
            }

            // Only the ordinal-0 branch creates an iterator; the metadata branch fills the result
            // directly.
            if (tmpItx != null) {
                while (tmpItx.next()) {
                    result.add(tmpItx.getCurrentValue().getFieldStringValue("column_name").toLowerCase());
                }
            }
        }
        catch (SqlDbOutOfResourcesException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        }
        catch (SQLException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        }
        catch (UdrException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        }
        finally {
            // The iterator is closed before its resource is released.
            if (tmpItx != null) {
                tmpItx.close();
            }
            if (tmpResource != null) {
                tmpResource.release();
            }
        }

        return result;
    }

    /**
     * Ustaw prefiks komunikatów.<br>
     *
     * @param aLogPrefix - prefiks dodawany do komunikatów
     */
    public void setLogPrefix(String aLogPrefix) {
        locLogPrefix = aLogPrefix;
    }

    private String getLogPrefix() {
        return locLogPrefix;
    }

    /**
     * Affects only later startTransaction calls. startTransactionLower keeps READ_COMMITTED.
     */
    public void setTransactionIsolationType(int transactionLevelStart) {
        startTransactionLevel = transactionLevelStart;
    }

    /**
     * Pobierz wersję silnika aktualnie podpiętego (2000/2005/2010/inna). Silniki inne niż MS SQL Server zwracają zawsze <b>inna</b>.<br>
     * 
     * @return wersja silnika
     */
    @Override
    public SqlEngineVersion getEngineVersion() {
        // Fixed in the constructor; non-Microsoft engines keep UNKNOW_VERSION.
        return locVersion;
    }
}
