/*
 * Checks storing and reading of receipt points and their receipt item rules against a loopback
 * PostgreSQL database. setUp recreates the three tables and maps receipt item UUIDs to item ids.
 * rule and rules build the UDR input that writeReceiptPointsWithReceiptItemRule reads, and
 * pointsRule inserts the PointsRule rows that the branch lookup returns. The tests read the rows
 * back through wczytaj and wczytajListe, write the same rules twice, delete by type and pass an
 * item that is not on the receipt.
 */
package pl.com.galnolix.pos72db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.sqldb.ESqlDbException;
import pl.com.galnolix.sqldb.ISqlDatabase;
import pl.com.galnolix.sqldb.ISqlDbResource;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.LoopbackPg;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/**
 * Receipt points, receipt item rules and points rules of PC-POS 7.2 on PostgreSQL (loopback).
 */
public class Pos72ReceiptPointsTest {

    /**
     * Every row in these tests belongs to POS 2 and receipt 77.
     */
    private static final int POS = 2;
    private static final int RECEIPT = 77;

    private final IUdrIdFactory ids = TUdrIdFactory.createIdFactory();
    /**
     * Maps a receipt item UUID to its item id, which the writer uses to resolve each rule item's
     * UUIDReceiptItem; filled in setUp.
     */
    private final HashMap<String, Integer> items = new HashMap<String, Integer>();
    private ISqlDatabase db;
    private ISqlDbResource res;

    @Before
    public void setUp() throws Exception {
        db = LoopbackPg.open(1);
        // Tables are dropped first, so each test starts empty. The ReceiptPoints key includes
        // Ordinal and the ReceiptItemRule key includes Type, so a rule or item repeated on one
        // receipt needs its own ordinal or type.
        LoopbackPg.exec(db, "drop table if exists ReceiptPoints", "drop table if exists ReceiptItemRule",
                "drop table if exists PointsRule",
                "create table ReceiptPoints (RuleId int, PosId int, ReceiptId int, Ordinal int, Type int,"
                        + " Points numeric(15,4), Str1 varchar(100), Number_1 numeric(15,4), Number_2 numeric(15,4),"
                        + " Number_3 numeric(15,4), Int_1 int, Int_2 int, primary key (RuleId, PosId, ReceiptId, Ordinal))",
                "create table ReceiptItemRule (RuleId int, PosId int, ReceiptItemId int, ReceiptId int, Type int,"
                        + " ReceiptPointsOrdinal int, Number1 numeric(15,4), Number2 numeric(15,4), Number3 numeric(15,4),"
                        + " Number4 numeric(15,4), Int1 int, Int2 int, Str1 varchar(100),"
                        + " primary key (RuleId, PosId, ReceiptItemId, ReceiptId, Type))",
                "create table PointsRule (RuleId int primary key, ExternalId varchar(40), Branch int)");
        res = db.getSingleResource();
        items.put("u1", 101);
        items.put("u2", 102);
    }

    @After
    public void tearDown() {
        // The resource is released before the database is closed.
        res.release();
        db.close();
    }

    /**
     * Each rule carries a Discount of 2.5 and one item struct per UUID, each with Number1 set to
     * 1. A rule with no UUIDs gets an empty item table.
     */
    private static UdrStruct rule(IUdrIdFactory ids, int ruleId, String coupon, String... itemUuids) throws Exception {
        TBasicUdrStruct rule = new TBasicUdrStruct();
        rule.addIdentifierValue("RuleId", ids.createFromInt(ruleId));
        rule.addStringValue("CouponCode", coupon);
        rule.addBigDecimalValue("Discount", new BigDecimal("2.5"));
        TBaseUdrTable itemTbl = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        for (String uuid : itemUuids) {
            TBasicUdrStruct item = new TBasicUdrStruct();
            item.addStringValue("UUIDReceiptItem", uuid);
            item.addBigDecimalValue("Number1", BigDecimal.ONE);
            itemTbl.addElement(item);
        }
        rule.addTableValue("ReceiptItemRuleTbl", itemTbl);
        return rule;
    }

    private UdrTable rules(UdrStruct... rules) throws Exception {
        TBaseUdrTable tbl = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        for (UdrStruct r : rules) {
            tbl.addElement(r);
        }
        return tbl;
    }

    /**
     * The ExternalId and Branch of the rule are later read back through wczytajListe by branch.
     */
    private void pointsRule(int ruleId, String externalId, int branch) throws ESqlDbException {
        ArrayList<ISqlDbStatementNamedParam> p = TSqlDbNamedFactory.createOneIntParamList("RuleId", ruleId);
        p.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
        p.add(TSqlDbNamedFactory.createParam("Branch", branch));
        TSqlDbNamedFactory.write(res, "insert into PointsRule (RuleId, ExternalId, Branch) values (:RuleId, :ExternalId, :Branch)",
                p, "", false);
    }

    @Test
    public void receiptPointsItemRulesAndPointsRulesSavedAndRead() throws Exception {
        pointsRule(10, "P10", 1);
        pointsRule(20, "P20", 2);
        // Rule 10 covers u1 and u2 and has a coupon code; rule 20 covers only u2 and has an empty
        // code.
        Pos72ReceiptPoints.writeReceiptPointsWithReceiptItemRule(res, POS, RECEIPT,
                rules(rule(ids, 10, "99012345", "u1", "u2"), rule(ids, 20, "", "u2")), ids, items);

        ArrayList<Pos72ReceiptPoints> points = Pos72ReceiptPoints.wczytaj(res, POS, RECEIPT, false);
        assertEquals(2, points.size());
        Pos72ReceiptPoints p10 = points.get(0).getRuleId() == 10 ? points.get(0) : points.get(1);
        assertEquals("99012345", p10.getStr1());
        // The rule's coupon code lands in Str1 and its Discount in Number_1.
        assertEquals(0, new BigDecimal("2.5").compareTo(p10.getNumber_1().asBigDecimal()));
        assertNull(p10.getNumber_2());
        // Rule 10 set no ReceiptPointsType and is stored as TYPE_REGULA_WEB.
        assertEquals(Pos72ReceiptPoints.TYPE_REGULA_WEB, p10.getType());

        // Reads the item rules of rule 10 at ordinal 0, which holds both of its items.
        UdrTable itemRules = Pos72ReceiptItemRule.wczytajListe(res, POS, RECEIPT, 10, 0, false);
        assertEquals(2, itemRules.getCount());
        Pos72ReceiptItemRule first = new Pos72ReceiptItemRule((UdrStruct) itemRules.getValue(0));
        // u1 resolves through the map to 101.
        assertEquals(101, first.getReceiptItemId());
        assertEquals(0, BigDecimal.ONE.compareTo(first.getNumber1().asBigDecimal()));

        // Only rule 10 has branch 1, and its ExternalId P10 comes back as ExternalRuleId.
        UdrTable branch1 = Pos72ReceiptPoints.wczytajListe(res, POS, RECEIPT, 1, false);
        assertEquals(1, branch1.getCount());
        assertEquals("P10", ((UdrStruct) branch1.getValue(0)).getFieldStringValue("ExternalRuleId"));
    }

    @Test
    public void repeatedRulesAndItemsGetOrdinalsStoringAgainUpdatesDeleteByType() throws Exception {
        // Rule 20 has no items and is typed TYPE_KUPON_EMISJA.
        UdrStruct coupon = rule(ids, 20, "B");
        ((TBasicUdrStruct) coupon).addIntegerValue("ReceiptPointsType", Pos72ReceiptPoints.TYPE_KUPON_EMISJA);
        // Rule 10 appears twice, with coupons A and C, and its first occurrence lists u1 twice.
        UdrTable rules = rules(rule(ids, 10, "A", "u1", "u1"), coupon, rule(ids, 10, "C", "u2"));
        Pos72ReceiptPoints.writeReceiptPointsWithReceiptItemRule(res, POS, RECEIPT, rules, ids, items);
        // the same rules written again update the rows instead of adding new ones
        Pos72ReceiptPoints.writeReceiptPointsWithReceiptItemRule(res, POS, RECEIPT, rules, ids, items);

        ArrayList<Pos72ReceiptPoints> points = Pos72ReceiptPoints.wczytaj(res, POS, RECEIPT, false);
        // There are three rows, not six, after the second write.
        assertEquals(3, points.size());
        for (Pos72ReceiptPoints p : points) {
            if (p.getRuleId() == 10) {
                // Occurrences of rule 10 get ordinals in input order: 0 for A and 1 for C.
                assertEquals(p.getOrdinal() == 0 ? "A" : "C", p.getStr1());
            }
        }
        // the repeated item of the first rule is told apart by Type 0, 1
        UdrTable first = Pos72ReceiptItemRule.wczytajListe(res, POS, RECEIPT, 10, 0, false);
        assertEquals(2, first.getCount());
        // Ordinal 1, the C occurrence, has only u2.
        assertEquals(1, Pos72ReceiptItemRule.wczytajListe(res, POS, RECEIPT, 10, 1, false).getCount());

        // Deleting TYPE_REGULA_WEB removes both rule 10 rows and keeps rule 20, which has the
        // coupon type.
        Pos72ReceiptPoints.delete(res, POS, RECEIPT, Pos72ReceiptPoints.TYPE_REGULA_WEB, false);
        points = Pos72ReceiptPoints.wczytaj(res, POS, RECEIPT, false);
        assertEquals(1, points.size());
        assertEquals(20, points.get(0).getRuleId());

        try {
            // "missing" is not a key of items, so the write fails with ESqlDbException.
            Pos72ReceiptPoints.writeReceiptPointsWithReceiptItemRule(res, POS, RECEIPT,
                    rules(rule(ids, 30, "D", "missing")), ids, items);
            fail();
        } catch (ESqlDbException e) {
            // an item not on the receipt
        }
    }
}
