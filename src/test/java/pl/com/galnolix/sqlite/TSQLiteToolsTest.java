/*
 * Runs TSQLiteTools against an in-memory SQLite database under Robolectric, creating one Item
 * table before each test. Named parameters are bound by name whatever order they are listed in,
 * and readIterator turns rows into UdrStruct values typed by a field map given by the caller. The
 * default time zone is set to Warsaw before each test and restored afterwards, because date
 * parameters are stored as UTC text and the stored strings are checked. Error tests check the
 * exception types and messages for a missing parameter, unreadable date text and failing SQL.
 * Script tests cover go separators and comments.
 */
package pl.com.galnolix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Tests run under a bare Application by default; the error-message test switches to DbTestApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TSQLiteToolsTest {

	private SQLiteDatabase db;
	private TimeZone savedZone;

	@Before
	public void setUp() throws Exception {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
		// A null path creates a database held only in memory, so each test starts empty.
		db = SQLiteDatabase.create(null);
		TSQLiteTools.execSQL(db, "CREATE TABLE Item (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Qty INTEGER, Active INTEGER, Sold TEXT)");
	}

	@After
	public void tearDown() {
		db.close();
		TimeZone.setDefault(savedZone);
	}

	/**
	 * Returns the new row's id, which the AUTOINCREMENT key makes 1, 2 and 3 in order of
	 * insertion.
	 */
	private int insert(String name, int qty, int active, String sold) throws Exception {
		ArrayList<ISqlDbStatementNamedParam> p = new ArrayList<ISqlDbStatementNamedParam>();
		p.add(TSqlDbNamedFactory.createParam("name", name));
		p.add(TSqlDbNamedFactory.createParam("qty", qty));
		p.add(TSqlDbNamedFactory.createParam("sold", TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm:ss", sold)));
		// parameters listed in another order than they stand in the SQL: bound by name
		return TSQLiteTools.execSQL(db, "INSERT INTO Item (Sold, Name, Qty, Active) VALUES (:sold, :name, :qty, " + active + ")", p, "");
	}

	@Test
	public void namedParameterQueryIteratesTypedRows() throws Exception {
		assertEquals(1, insert("Kawa", 3, 1, "2024-01-15 12:00:00"));
		assertEquals(2, insert("Herbata", 1, 0, "2024-07-15 12:00:00"));
		assertEquals(3, insert("Sok", 5, 0, "2024-07-16 08:30:00"));

		// The map lists only the columns to read and the type each becomes; the Active column
		// holds INTEGER values and is read as BOOLEAN, where 1 gives true and 0 gives false.
		HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("Id", UdrStruct.FieldType.INTEGER);
		fields.put("Name", UdrStruct.FieldType.STRING);
		fields.put("Active", UdrStruct.FieldType.BOOLEAN);
		fields.put("Sold", UdrStruct.FieldType.DATE);
		ArrayList<ISqlDbStatementNamedParam> p = new ArrayList<ISqlDbStatementNamedParam>();
		// With min 1 and skip "Sok", Kawa (qty 3) and Herbata (qty 1) pass, and Sok (qty 5) is
		// left out by name.
		p.add(TSqlDbNamedFactory.createParam("skip", "Sok"));
		p.add(TSqlDbNamedFactory.createParam("min", 1));

		UdrClosableIterator it = TSQLiteTools.readIterator(db,
				"SELECT Id, Name, Qty, Active, Sold FROM Item WHERE Qty >= :min AND Name <> :skip ORDER BY Id", p, fields);
		try {
			assertTrue(it.next());
			UdrStruct row = it.getCurrentValue();
			assertEquals(Integer.valueOf(1), row.getFieldIntegerValue("Id"));
			assertEquals("Kawa", row.getFieldStringValue("Name"));
			assertTrue(row.getFieldBooleanValue("Active"));
			assertEquals(TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm:ss", "2024-01-15 12:00:00").getTime(), row.getFieldDateValue("Sold"));
			// Qty is selected but has no entry in the field map, so it is not put into the row.
			assertFalse("Qty is not in the field map", row.hasField("Qty"));
			assertTrue(it.next());
			assertEquals("Herbata", it.getCurrentValue().getFieldStringValue("Name"));
			assertFalse(it.getCurrentValue().getFieldBooleanValue("Active"));
			assertFalse(it.next());
			// Calling next again after the end keeps returning false.
			assertFalse(it.next());
		} finally {
			it.close();
		}

		// dates are kept as UTC text: Warsaw is +01:00 in winter, +02:00 in summer
		Cursor c = db.rawQuery("SELECT Sold FROM Item ORDER BY Id", null);
		c.moveToFirst();
		// The stored text also carries a millisecond part, ".000".
		assertEquals("2024-01-15 11:00:00.000", c.getString(0));
		c.moveToNext();
		assertEquals("2024-07-15 10:00:00.000", c.getString(0));
		c.close();
	}

	@Test
	public void nullAndPrefixNamedParametersAndDecimalColumn() throws Exception {
		ArrayList<ISqlDbStatementNamedParam> p = new ArrayList<ISqlDbStatementNamedParam>();
		p.add(TSqlDbNamedFactory.createParam("name", (String) null));
		p.add(TSqlDbNamedFactory.createParam("qty", 2));
		int id = TSQLiteTools.execSQL(db, "INSERT INTO Item (Name, Qty) VALUES (:name, :qty)", p, "");

		HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		// A BIGDECIMAL field keeps the literal 7.49 as exactly that decimal, scale included, which
		// the equals check below depends on.
		fields.put("Price", UdrStruct.FieldType.BIGDECIMAL);
		p.clear();
		p.add(TSqlDbNamedFactory.createParam("id", id));
		// The names id and idx share a prefix; the row is only found if :id and :idx each get
		// their own value rather than :idx being read as :id followed by "x".
		p.add(TSqlDbNamedFactory.createParam("idx", 2));
		// "Name IS :name" with a null value matches the NULL that was stored for the name.
		p.add(TSqlDbNamedFactory.createParam("name", (String) null));
		UdrClosableIterator it = TSQLiteTools.readIterator(db,
				"SELECT 7.49 AS Price FROM Item WHERE Qty = :idx AND Name IS :name AND Id = :id", p, fields);
		try {
			assertTrue(it.next());
			assertEquals(new BigDecimal("7.49"), it.getCurrentValue().getFieldBigDecimalValue("Price"));
		} finally {
			it.close();
		}
	}

	@Test
	@Config(application = DbTestApp.class)
	public void unknownParameterBadDateTextAndFailingSqlAreReported() throws Exception {
		ArrayList<ISqlDbStatementNamedParam> p = new ArrayList<ISqlDbStatementNamedParam>();
		p.add(TSqlDbNamedFactory.createParam("qty", 1));
		try {
			// A name in the SQL with no matching parameter is rejected before any row is read.
			TSQLiteTools.readIterator(db, "SELECT Id FROM Item WHERE Qty = :qty AND Name = :name", p, new HashMap<String, UdrStruct.FieldType>());
			fail();
		} catch (ESQLLException e) {
			assertEquals("Nie znaleziono parametru name.", e.getMessage());
		}

		// Inserted as raw SQL so the date text is stored without being parsed; it has no minutes
		// or seconds.
		db.execSQL("INSERT INTO Item (Name, Sold) VALUES ('Kawa', '2024-01-15 12')");
		HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("Sold", UdrStruct.FieldType.DATE);
		UdrClosableIterator it = TSQLiteTools.readIterator(db, "SELECT Sold FROM Item", null, fields);
		assertTrue(it.next());
		try {
			// next succeeds, and the bad date only fails when the row is built, named by its field
			// and wrapping EInvalidDateTimeException.
			it.getCurrentValue();
			fail();
		} catch (UdrException e) {
			assertEquals("Błąd odczytu pola Sold", e.getMessage());
			assertTrue(e.getCause() instanceof EInvalidDateTimeException);
		}
		it.close();

		try {
			// A failing statement is wrapped with a fixed message and SQLite's SQLException as the
			// cause.
			TSQLiteTools.execSQL(db, "INSERT INTO Missing (Id) VALUES (:qty)", p, null);
			fail();
		} catch (ESQLLException e) {
			assertEquals("Błąd wykonania polecenia SQL", e.getMessage());
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void scriptRunsCommandsSeparatedByGoAndSkipsComments() throws Exception {
		// The block comment spans two lines, go is matched in both lower and upper case, and a
		// command may span several lines, as the second INSERT does across a blank line.
		String script = "/* tabela jednostek\n  miary */\nCREATE TABLE Unit (Id INTEGER,\n   Name TEXT)\ngo\n"
				+ "INSERT INTO Unit VALUES (1, 'szt')\nGO\n\nINSERT INTO Unit VALUES (2,\n 'kg')\ngo\n";
		TSQLiteTools.execSQLFromInputStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), db, null, "", 1);
		Cursor c = db.rawQuery("SELECT group_concat(Name, ',') FROM Unit ORDER BY Id", null);
		c.moveToFirst();
		assertEquals("szt,kg", c.getString(0));
		c.close();
	}

	@Test
	public void scriptRunsSqlBeforeTrailingCommentAndLastCommandWithoutGo() throws Exception {
		// The CREATE before the trailing comment must still run, and the final INSERT with no go
		// after it runs too, giving a count of 1.
		String script = "CREATE TABLE Unit (Id INTEGER) /* jednostki */\ngo\nINSERT INTO Unit VALUES (1)\n";
		TSQLiteTools.execSQLFromInputStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), db, null, "", 1);
		Cursor c = db.rawQuery("SELECT count(*) FROM Unit", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}
}
