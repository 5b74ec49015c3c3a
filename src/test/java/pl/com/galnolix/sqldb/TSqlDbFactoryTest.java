/*
 * Runs positional SQL through TSqlDbFactory and named SQL through TSqlDbNamedFactory against a
 * PostgreSQL database opened by LoopbackPg. Before each test the p4_item table is dropped and
 * created again, and one pooled resource is taken; after the test that resource is released and
 * the database is closed. Every statement in a test runs on that one resource, including its
 * transactions. The checks cover generated ids, update counts, typed reads into UdrStruct rows,
 * rollback and commit, wrapped SQL errors, pool limits, null and repeated named parameters, and
 * table metadata.
 */
package pl.com.galnolix.sqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Positional and named SQL through TSqlDbFactory / TSqlDbNamedFactory on PostgreSQL (loopback).
 */
public class TSqlDbFactoryTest {

    private ISqlDatabase db;
    private ISqlDbResource res;

    @Before
    public void setUp() throws Exception {
        // The pool test expects two slots here: setUp holds one, the test takes the second, and a
        // request for a third fails.
        db = LoopbackPg.open(2);
        // Creating the table again resets the serial id, so the first insert in any test gets id
        // 1, as insertUpdateSelectTransactionsAndError asserts.
        LoopbackPg.exec(db, "drop table if exists p4_item",
                "create table p4_item (id serial primary key, name varchar(40), qty integer, price numeric(15,4))");
        res = db.getSingleResource();
    }

    @After
    public void tearDown() {
        // The resource is released before the database is closed, which hands its slot back to the
        // pool.
        res.release();
        db.close();
    }

    /**
     * Binds the three '?' placeholders by position 1 to 3, with the price fixed at 12.3456, and
     * returns the id that the resource's last-added-id SQL reports for the new row.
     */
    private int insert(String name, int qty) throws ESqlDbException {
        ArrayList<ISqlDbStatementParam> p = TSqlDbFactory.createEmptyParamList();
        p.add(TSqlDbFactory.createParam(1, name));
        p.add(TSqlDbFactory.createParam(2, qty));
        p.add(TSqlDbFactory.createParam(3, new BigDecimal("12.3456")));
        return TSqlDbFactory.write(res, "insert into p4_item (name, qty, price) values (?, ?, ?)", p,
                res.getLastAddedIdSql(), false);
    }

    private int count() throws Exception {
        UdrStruct s = TSqlDbNamedFactory.readStructWithRowConv(res, "select count(*) as n from p4_item",
                TSqlDbNamedFactory.createEmptyParamList(), null, "brak", false);
        // count(*) is read back as a BigDecimal field and narrowed to int.
        return s.getFieldBigDecimalValue("n").intValue();
    }

    @Test
    public void insertUpdateSelectTransactionsAndError() throws Exception {
        assertEquals(ISqlDatabase.SqlEngineType.POSTGRESQL, db.getEngineType());
        int id = insert("Kawa", 1);
        assertEquals(1, id);

        ArrayList<ISqlDbStatementNamedParam> p = TSqlDbNamedFactory.createEmptyParamList();
        // The parameter names "Qty" and "Id" differ in case from :qty and :id in the SQL, and the
        // update count of 1 shows they still bind.
        p.add(TSqlDbNamedFactory.createParam("Qty", 5));
        p.add(TSqlDbNamedFactory.createParam("Id", id));
        assertEquals(1, TSqlDbNamedFactory.writeUpdate(res, "update p4_item set qty = :qty where id = :id", p, false));

        UdrStruct row = TSqlDbNamedFactory.readStructWithRowConv(res,
                "select name, qty, price from p4_item where id = :id",
                TSqlDbNamedFactory.createOneIntParamList("id", id), null, "brak", false);
        assertEquals("Kawa", row.getFieldStringValue("name"));
        assertEquals(Integer.valueOf(5), row.getFieldIntegerValue("qty"));
        // compareTo ignores scale, so the numeric(15,4) value matches 12.3456 however many
        // trailing zeros the driver returns.
        assertEquals(0, new BigDecimal("12.3456").compareTo(row.getFieldBigDecimalValue("price")));

        res.startTransaction();
        insert("Herbata", 1);
        // Rolling back drops the Herbata row, so the count stays at 1 from the earlier Kawa
        // insert.
        res.rollbackTransaction();
        assertEquals(1, count());

        res.startTransaction();
        insert("Mleko", 1);
        res.commitTransaction();
        // After a commit the resource is no longer in a transaction, and the Mleko row has made
        // the count 2.
        assertFalse(res.isInTransaction());
        assertEquals(2, count());

        try {
            TSqlDbNamedFactory.readStructWithRowConv(res, "select * from p4_missing",
                    TSqlDbNamedFactory.createEmptyParamList(), null, "brak", false);
            fail();
        } catch (ESqlDbException e) {
            // A failing query is wrapped in ESqlDbException with the driver's SQLException as its
            // cause, and the message names the missing table.
            assertTrue(e.getCause() instanceof SQLException);
            assertTrue(e.getMessage().contains("p4_missing"));
        }
    }

    @Test
    public void failedCommitIsThrown() throws Exception {
        // Because the unique check is deferred, both Kawa inserts succeed, and the duplicate is
        // only rejected when the transaction commits.
        LoopbackPg.exec(db, "alter table p4_item add constraint p4_item_name unique (name) deferrable initially deferred");
        res.startTransaction();
        insert("Kawa", 1);
        insert("Kawa", 2);
        try {
            // The commit failure comes out as a plain SQLException, not wrapped in
            // ESqlDbException.
            res.commitTransaction();
            fail();
        } catch (SQLException e) {
            // the deferred unique check fails at commit
        }
    }

    @Test
    public void wholeNumbersBeyondIntAreBoundUnchanged() throws Exception {
        ArrayList<ISqlDbStatementParam> p = TSqlDbFactory.createEmptyParamList();
        // 3000000000 is above the int maximum of 2147483647, so a value narrowed to int would not
        // match the stored price and the lookup below would find no row.
        p.add(TSqlDbFactory.createParam(1, TNumbersFactory.createNumber(3000000000L)));
        int id = TSqlDbFactory.write(res, "insert into p4_item (price) values (?)", p, res.getLastAddedIdSql(), false);

        ArrayList<ISqlDbStatementNamedParam> n = TSqlDbNamedFactory.createEmptyParamList();
        n.add(TSqlDbNamedFactory.createParam("price", TNumbersFactory.createNumber(3000000000L)));
        UdrStruct row = TSqlDbNamedFactory.readStructOrNullWithRowConv(res, "select id from p4_item where price = :price",
                n, null, false);
        assertEquals(Integer.valueOf(id), row.getFieldIntegerValue("id"));
    }

    @Test
    public void poolHandsOutEachSlotOnceAndReleasedHandleRefusesWork() throws Exception {
        ISqlDbResource second = db.getSingleResource();
        try {
            // setUp holds one slot and second holds the other, so this third request must fail.
            db.getSingleResource();
            fail();
        } catch (SqlDbOutOfResourcesException e) {
            // both slots are taken
        }
        second.release();
        try {
            // Using a released handle raises the same out-of-resources exception as an empty pool.
            second.createStatement();
            fail();
        } catch (SqlDbOutOfResourcesException e) {
            // released handle
        }
        // The slot freed by second can be taken again, which shows that releasing returns it to
        // the pool.
        db.getSingleResource().release();
    }

    @Test
    public void namedParametersNullsAndMalformedTemplate() throws Exception {
        ArrayList<ISqlDbStatementNamedParam> p = TSqlDbNamedFactory.createEmptyParamList();
        p.add(TSqlDbNamedFactory.createParam("name", (String) null));
        p.add(TSqlDbNamedFactory.createNullParam("qty", ISqlDbStatementBaseParam.ParamType.INTEGER));
        p.add(TSqlDbNamedFactory.createNullParam("price", ISqlDbStatementBaseParam.ParamType.NUMBER));
        // A parameter the SQL never names is accepted and ignored.
        p.add(TSqlDbNamedFactory.createParam("unused", 7));
        int id = TSqlDbNamedFactory.write(res, "insert into p4_item (name, qty, price) values (:name, :qty, :price)",
                p, res.getLastAddedIdSql(), false);
        // the list is emptied after each write
        assertTrue(p.isEmpty());

        UdrStruct row = TSqlDbNamedFactory.readStructOrNullWithRowConv(res,
                "select name, qty, price from p4_item where id = :ID",
                TSqlDbNamedFactory.createOneIntParamList("id", id), null, false);
        assertNull(row.getFieldStringValue("name"));
        assertNull(row.getFieldObjectValue("qty"));
        assertNull(row.getFieldObjectValue("price"));

        // A query with no matching row gives null from the OrNull reader rather than an error.
        assertNull(TSqlDbNamedFactory.readStructOrNullWithRowConv(res, "select id from p4_item where id = :id",
                TSqlDbNamedFactory.createOneIntParamList("id", id + 1), null, false));

        try {
            // A ':' with no name after it is rejected, and the cause's message quotes the lone
            // colon.
            TSqlDbNamedFactory.writeUpdate(res, "update p4_item set qty = : where id = 1",
                    TSqlDbNamedFactory.createEmptyParamList(), false);
            fail();
        } catch (ESqlDbException e) {
            assertTrue(e.getCause().getMessage().contains("':'"));
        }
    }

    @Test
    public void namedParameterUsedTwiceIsBoundAtEachPlace() throws Exception {
        int id = insert("Kawa", 1);
        ArrayList<ISqlDbStatementNamedParam> p = TSqlDbNamedFactory.createEmptyParamList();
        p.add(TSqlDbNamedFactory.createParam("qty", 3));
        p.add(TSqlDbNamedFactory.createParam("id", id));
        // Both :qty places get 3; the stored qty is 1, so "qty <> 3" holds and exactly one row is
        // updated.
        assertEquals(1, TSqlDbNamedFactory.writeUpdate(res, "update p4_item set qty = :qty where id = :id and qty <> :qty", p, false));
        UdrStruct row = TSqlDbNamedFactory.readStructWithRowConv(res, "select qty from p4_item where id = :id",
                TSqlDbNamedFactory.createOneIntParamList("id", id), null, "brak", false);
        assertEquals(Integer.valueOf(3), row.getFieldIntegerValue("qty"));
    }

    @Test
    public void tableAndColumnChecks() throws Exception {
        assertTrue(db.isTableExists("p4_item"));
        assertFalse(db.isTableExists("p4_missing"));
        // Column names come back as a set of lowercase names, in no particular order.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("id", "name", "qty", "price")),
                db.getColumnList("p4_item"));
    }
}
