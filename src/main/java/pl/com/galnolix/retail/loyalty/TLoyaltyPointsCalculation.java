/*
 * Turns loyalty rules and a sale transaction into UDR structures that hold the points to record.
 * calculatePoints walks the rules in array order and sends each proportional, product-mix or
 * any-product-from-group rule to its own calculator. It adds each non-null result to one table and
 * skips other rule kinds. Each calculator first checks the rule's date window and the
 * account-mother condition. It then computes a points number and negates it for a receipt refund.
 * Finally it writes RuleId, PointsNumber, its own rule type code and
 * CalculatePointsOnAccountMother. calculatePointsZero and calculatePointsFiscalIssuePoints each
 * use only the first rule of their kind.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.product.IProduct;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TLoyaltyPointsCalculation {

    /**
     * Matched case-insensitively anywhere inside a product group name. Items in such groups are
     * left out of proportional points, whatever the rule's exclusions say.
     */
    private static String SKIP_LOYALTY_POINTS_CODE = "@SLP";

    public static TBaseUdrTable calculatePoints(
            ISaleTransactionInfo transactionInfo,
            ILoyaltyPointsRule[] rules,
            boolean hasAccountMother,
            UdrIdentifier pointsAccountMother) {
        // Rows appear in rule order. A rule whose calculator returns null adds nothing. A rule
        // that throws UdrException is printed and skipped, and the loop goes on with the next
        // rule.
        TBaseUdrTable pointsTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        TBasicUdrStruct pointsStruct;
        for (int i = 0; i < rules.length; ++i) {
            try {
                if (rules[i] instanceof ILoyaltyPointsProportionalRule) {
                    pointsStruct = calculateProportional((ILoyaltyPointsProportionalRule) rules[i], transactionInfo, hasAccountMother, pointsAccountMother);
                    if (pointsStruct != null) {
                        pointsTable.addElement(pointsStruct);
                    }
                } else if (rules[i] instanceof ILoyaltyPointsProductMixRule) {
                    pointsStruct = calculateProductMix((ILoyaltyPointsProductMixRule) rules[i], transactionInfo, hasAccountMother, pointsAccountMother);
                    if (pointsStruct != null) {
                        pointsTable.addElement(pointsStruct);
                    }
                } else if (rules[i] instanceof ILoyaltyPointsAnyProductFromGroupRule) {
                    pointsStruct = calculateAnyProductFromGroup((ILoyaltyPointsAnyProductFromGroupRule) rules[i], transactionInfo, hasAccountMother, pointsAccountMother);
                    if (pointsStruct != null) {
                        pointsTable.addElement(pointsStruct);
                    }
                }
            } catch (UdrException ex) {
                ex.printStackTrace();
                //TODO zastanawiac sie co z tym zrobic?
            }
        }

        return pointsTable;
    }

    /**
     * Returns the struct for the first no-points rule only. If there is none, including for an
     * empty array, it returns null.
     */
    public static TBasicUdrStruct calculatePointsZero(ILoyaltyPointsRule[] rules) {
        TBasicUdrStruct pointsStruct = null;
        for (int i = 0; i < rules.length; ++i) {
            if (rules[i] instanceof ILoyaltyPointsNoPointsRule) {
                pointsStruct = calculateNoPoints((ILoyaltyPointsNoPointsRule) rules[i]);
                return pointsStruct;
            }
        }

        return null;
    }

    private static TBasicUdrStruct calculateNoPoints(ILoyaltyPointsNoPointsRule rule) {
        TBasicUdrStruct udrStruct = new TBasicUdrStruct();
        udrStruct.addIdentifierValue("RuleId", rule.getRuleId());
        udrStruct.addBigDecimalValue("PointsNumber", TNumbersFactory.ZERO.asBigDecimal());
        udrStruct.addIntegerValue("PointsRuleType", 15);

        return udrStruct;
    }

    /**
     * Grants points in proportion to the transaction value, after package, refund, skipped-group
     * and excluded-group adjustments. The value must pass the rule's minimum and maximum
     * thresholds. It is then divided by the rule's valueForPoints, rounded by the rule's rounding
     * mode and multiplied by its pointsForValue.
     */
    private static TBasicUdrStruct calculateProportional(
            ILoyaltyPointsProportionalRule rule,
            ISaleTransactionInfo transactionInfo,
            boolean hasAccountMother,
            UdrIdentifier pointsAccountMother) {

        if (!verifyDates(transactionInfo.getTransactionTime(), rule)) {
            return null;
        }
        if (!verifyAccountMother(rule.isCalculatePointsOnAccountMother(), hasAccountMother, pointsAccountMother)) {
            return null;
        }

        // wartości pozycji z grup oznaczonych @SLP oraz z grup wykluczonych przez regułę
        INumber skippedValue = TNumbersFactory.ZERO;
        INumber excludedGroupsValue = TNumbersFactory.ZERO;
        // Only non-package, non-storno items are summed, each by its absolute value. An item in a
        // marker group counts toward skippedValue only, never also toward excludedGroupsValue.
        for (int i = 0; i < transactionInfo.getItemsCount(); ++i) {
            try {
                if (transactionInfo.getItemProductType(i) != IProduct.ProductType.PACKAGE) {
                    if (!transactionInfo.isItemStorno(i)) {
                        String n = transactionInfo.getItemProductGroup(i).getName();
                        INumber ItemValue = transactionInfo.getItemValue(i);
                        if (n.toLowerCase().contains(SKIP_LOYALTY_POINTS_CODE.toLowerCase())) {
                            skippedValue = skippedValue.add(ItemValue.abs());
                        }
                        else if(rule.isGroupExcluded(transactionInfo.getItemProductGroup(i).getId())) {
                            excludedGroupsValue = excludedGroupsValue.add(ItemValue.abs());
                        }

                    }
                }
            } catch (ELoyaltyException ex) {
                // An item whose lookup throws ELoyaltyException is printed and left out of both
                // sums.
                ex.printStackTrace();
            }
        }

        INumber transactionValue = transactionInfo.getTransactionValue();
        // Package value is added unless the rule excludes it. Item sums above never include
        // packages, so nothing is subtracted twice.
        if (!rule.isPackageValueExcluded()) {
            transactionValue = transactionValue.add(transactionInfo.getTransactionPackagesValue());
        }

        // A refund total is made non-negative, so thresholds and division work on a positive
        // amount. The sign is restored after rounding.
        if (transactionInfo.isReceiptRefund()) {
            transactionValue = transactionValue.abs();
        }

        // pomijamy wartość pozycji z grup oznaczonych @SLP
        transactionValue = transactionValue.subtract(skippedValue);

        // progi min/max bez grup wykluczonych
        if(!rule.isMinMaxWithExcludedAsort()) {
	        transactionValue = transactionValue.subtract(excludedGroupsValue);
        }
        
        // The minimum is inclusive and the maximum is exclusive. With minimum 50 and maximum 200,
        // a value of 50 earns points and 200 earns none.
        if (rule.isMinimalValue() && transactionValue.compareTo(rule.getMinimalValue()) < 0) {
            return null;
        }
        if (rule.isMaximalValue() && transactionValue.compareTo(rule.getMaximalValue()) >= 0) {
            return null;
        }

        // progi min/max liczone razem z grupami wykluczonymi, punkty już bez nich
        if(rule.isMinMaxWithExcludedAsort()) {
	        // In this mode the thresholds were checked on the value with excluded groups still
	        // included. Points are computed only after that value is subtracted.
	        transactionValue = transactionValue.subtract(excludedGroupsValue);
        }
        
        INumber pointsNumber = TNumbersFactory.ZERO;
        // Progressive mode gives offset + (value − minimum) / valueForPoints, to 6 places HALF_UP,
        // and subtracts the minimum only when one is set. For example, offset 2, minimum 50, value
        // 80 and valueForPoints 10 give 2 + 3 = 5. When valueForPoints is zero, points stay zero,
        // offset included.
        if (rule.isProgessiveCalculation()) {
            if (!rule.getValueForPoints().isZero()) {
                INumber execssOverMinimum;
                if (rule.isMinimalValue()) {
                    execssOverMinimum = transactionValue.subtract(rule.getMinimalValue());
                } else {
                    execssOverMinimum = transactionValue;
                }
                pointsNumber = rule.getPointsOffset().add(execssOverMinimum.divide(
                        rule.getValueForPoints(), 6, INumber.ROUNDING_MODE.HALF_UP));
            }
        } else {
            if (!rule.getValueForPoints().isZero()) {
                // Plain mode divides value by valueForPoints. For example, value 125 with
                // valueForPoints 10 gives 12.5.
                INumber cost = transactionValue;
                pointsNumber = cost.divide(
                        rule.getValueForPoints(),
                        6,
                        INumber.ROUNDING_MODE.HALF_UP);
            }
        }

        TBasicUdrStruct udrStruct = new TBasicUdrStruct();
        udrStruct.addIdentifierValue("RuleId", rule.getRuleId());

        INumber pointsNumberAfterRounding = TNumbersFactory.ZERO;
        // Each mode settles the quotient and then multiplies by getPointsForValue. AlwaysDown uses
        // asInt. AlwaysUp adds one when asInt is below the quotient, so if asInt gives 12 for
        // 12.5, the result is 13 × 2 = 26. Math rounds to 0 places. Fractional keeps 4 places
        // before and after multiplying. Any mode not listed leaves zero.
        switch (rule.getRoundingMode()) {
            case lprmAlwaysDown:
                pointsNumberAfterRounding = TNumbersFactory.createNumber(
                        pointsNumber.asInt()).multiply(rule.getPointsForValue());
                break;
            case lprmAlwaysUp:
                INumber roundedPointsNumber = TNumbersFactory.createNumber(pointsNumber.asInt());
                if (roundedPointsNumber.compareTo(pointsNumber) < 0) {
                    roundedPointsNumber = roundedPointsNumber.add(TNumbersFactory.ONE);
                }
                pointsNumberAfterRounding = roundedPointsNumber.multiply(rule.getPointsForValue());
                break;

            case lprmMath:
                pointsNumberAfterRounding = pointsNumber.round(0).multiply(rule.getPointsForValue());
                break;
            case lprmFractional:
                pointsNumberAfterRounding = pointsNumber.round(4).multiply(rule.getPointsForValue()).round(4);
                break;
        }

        if (transactionInfo.isReceiptRefund()) {
            // Negated after rounding, so a refund takes back exactly what the same sale would have
            // granted.
            pointsNumberAfterRounding = pointsNumberAfterRounding.negate();
        }
        udrStruct.addBigDecimalValue("PointsNumber", pointsNumberAfterRounding.asBigDecimal());
        udrStruct.addIntegerValue("PointsRuleType", 1);
        udrStruct.addBooleanValue("CalculatePointsOnAccountMother", rule.isCalculatePointsOnAccountMother());

        return udrStruct;
    }

    /**
     * Points come from how many full sets of the product mix the receipt holds. For each
     * definition, the absolute quantities of non-storno items with a matching product code are
     * summed and divided, rounding down, by the required quantity. The smallest of these counts is
     * the set count. For example, needing 2 of A and 3 of B while holding 5 of A and 7 of B gives
     * min(2, 2) = 2 sets.
     */
    private static TBasicUdrStruct calculateProductMix(
            ILoyaltyPointsProductMixRule rule,
            ISaleTransactionInfo transactionInfo,
            boolean hasAccountMother,
            UdrIdentifier pointsAccountMother) {

        if (!verifyDates(transactionInfo.getTransactionTime(), rule)) {
            return null;
        }
        if (!verifyAccountMother(rule.isCalculatePointsOnAccountMother(), hasAccountMother, pointsAccountMother)) {
            return null;
        }

        int multiples = 0;
        try {
            ILoyaltyPointsRule.ILoyaltyProductDef[] productDefs = rule.getProductMix();
            // -1 means no definition has been seen yet. With an empty mix it stays -1, so
            // multiples stays 0 and no points are granted.
            int minimalMultiples = -1;
            for (int i = 0; i < productDefs.length; ++i) {
                INumber productQuantity = TNumbersFactory.ZERO;
                for (int j = 0; j < transactionInfo.getItemsCount(); ++j) {
                    if (!transactionInfo.isItemStorno(j)) {
                        if (transactionInfo.getItemProductCode(j).compareUdr(productDefs[i].getProductId()) == 0) {
                            productQuantity = productQuantity.add(transactionInfo.getItemQuantity(j).abs());
                        }
                    }
                }
                int currentMultiples;
                try {
                    // A zero required quantity, or any failure in the division, counts as zero
                    // sets. That zero then becomes the minimum, so the whole mix earns nothing.
                    if (!productDefs[i].getProductQuantity().isZero()) {
                        currentMultiples =
                                productQuantity.divide(productDefs[i].getProductQuantity(), 0,
                                        INumber.ROUNDING_MODE.DOWN).asInt();
                    } else {
                        currentMultiples = 0;
                    }
                } catch (Exception ex) {
                    currentMultiples = 0;
                }
                if (minimalMultiples == -1 || currentMultiples < minimalMultiples) {
                    minimalMultiples = currentMultiples;
                }
            }
            if (minimalMultiples != -1) {
                multiples = minimalMultiples;
            }

            INumber pointsNumber = rule.getPointsNumberForMix().multiply(TNumbersFactory.createNumber(multiples));
            if (transactionInfo.isReceiptRefund()) {
                pointsNumber = pointsNumber.negate();
            }

            TBasicUdrStruct udrStruct = new TBasicUdrStruct();
            udrStruct.addIdentifierValue("RuleId", rule.getRuleId());
            udrStruct.addBigDecimalValue("PointsNumber", pointsNumber.asBigDecimal());
            udrStruct.addIntegerValue("PointsRuleType", 2);
            udrStruct.addBooleanValue("CalculatePointsOnAccountMother", rule.isCalculatePointsOnAccountMother());

            return udrStruct;
        } catch (UdrException ex) {
            ex.printStackTrace();
        } catch (ELoyaltyException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the mix rule, the per-product set counts are added rather than minimised. For
     * example, 5 of A in sets of 2 and 7 of B in sets of 3 give 2 + 2 = 4 multiples.
     */
    private static TBasicUdrStruct calculateAnyProductFromGroup(
            ILoyaltyPointsAnyProductFromGroupRule rule,
            ISaleTransactionInfo transactionInfo,
            boolean hasAccountMother,
            UdrIdentifier pointsAccountMother) {
        if (!verifyDates(transactionInfo.getTransactionTime(), rule)) {
            return null;
        }
        if (!verifyAccountMother(rule.isCalculatePointsOnAccountMother(), hasAccountMother, pointsAccountMother)) {
            return null;
        }

        int multiples = 0;
        try {
            INumber allProductsQuantity = TNumbersFactory.ZERO;
            ILoyaltyPointsRule.ILoyaltyProductDef[] productDefs = rule.getProductGroup();
            for (int i = 0; i < productDefs.length; ++i) {
                INumber productQuantity = TNumbersFactory.ZERO;
                for (int j = 0; j < transactionInfo.getItemsCount(); ++j) {
                    if (!transactionInfo.isItemStorno(j)) {
                        if (transactionInfo.getItemProductCode(j).compareUdr(productDefs[i].getProductId()) == 0) {
                            productQuantity = productQuantity.add(transactionInfo.getItemQuantity(j).abs());
                        }
                    }
                }
                int currentMultiples;
                try {
                    if (!productDefs[i].getProductQuantity().isZero()) {
                        currentMultiples =
                                productQuantity.divide(productDefs[i].getProductQuantity(), 0,
                                        INumber.ROUNDING_MODE.DOWN).asInt();
                    } else {
                        currentMultiples = 0;
                    }
                } catch (Exception ex) {
                    currentMultiples = 0;
                }
                multiples = multiples + currentMultiples;
            }
            // Rounded to whole points after multiplying, so a fractional points-per-set value is
            // settled here rather than per product.
            INumber pointsNumber = rule.getPointsNumberForAnyProduct().multiply(TNumbersFactory.createNumber(multiples)).round(0);
            if (transactionInfo.isReceiptRefund()) {
                pointsNumber = pointsNumber.negate();
            }

            TBasicUdrStruct udrStruct = new TBasicUdrStruct();
            udrStruct.addIdentifierValue("RuleId", rule.getRuleId());
            udrStruct.addBigDecimalValue("PointsNumber", pointsNumber.asBigDecimal());
            udrStruct.addIntegerValue("PointsRuleType", 3);
            udrStruct.addBooleanValue("CalculatePointsOnAccountMother", rule.isCalculatePointsOnAccountMother());

            return udrStruct;
        } catch (UdrException ex) {
            ex.printStackTrace();
        } catch (ELoyaltyException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a one-row table from the first present-issue rule. The row carries the given fiscal
     * issue points unchanged, the account id and type code 14. The method returns null when no
     * such rule exists or a UdrException is thrown.
     */
    public static TBaseUdrTable calculatePointsFiscalIssuePoints(ILoyaltyPointsRule[] rules,
            UdrIdentifier accountId,
            INumber fiscalIssuePoints) {
        try {
            TBaseUdrTable pointsTable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);

            for (int i = 0; i < rules.length; ++i) {
                if (rules[i] instanceof ILoyaltyPointsPresentIssue) {
                    TBasicUdrStruct pointsStruct = new TBasicUdrStruct();
                    pointsStruct.addIdentifierValue("RuleId", rules[i].getRuleId());
                    pointsStruct.addBigDecimalValue("PointsNumber", fiscalIssuePoints.asBigDecimal());
                    pointsStruct.addIntegerValue("PointsRuleType", 14);
                    pointsStruct.addIdentifierValue("ReceiptPointsAccountId", accountId);
                    pointsTable.addElement(pointsStruct);
                    return pointsTable;
                }
            }
        } catch (UdrException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A transaction passes when it is not before the start date and not after the end date plus
     * one day. A time exactly equal to that bound still passes, and a missing date imposes no
     * bound.
     */
    private static boolean verifyDates(IDateTime transactionTime, ILoyaltyPointsProportionalRule rule) {
        boolean startDayOK = true;
        boolean endDayOK = true;
        startDayOK = rule.isStartDate() ? transactionTime.compareTo(rule.getStartDate()) < 0 ? false : true : true;
        if (rule.isEndDate()) {
            IDateTime endTime = rule.getEndDate();
            endTime.addDays(1);
            endDayOK = transactionTime.compareTo(endTime) > 0 ? false : true;
        } else {
            endDayOK = true;
        }
        return startDayOK && endDayOK;
    }

    /**
     * Same check as the proportional overload, applied to product-mix rules.
     */
    private static boolean verifyDates(IDateTime transactionTime, ILoyaltyPointsProductMixRule rule) {
        boolean startDayOK = true;
        boolean endDayOK = true;
        startDayOK = rule.isStartDate() ? transactionTime.compareTo(rule.getStartDate()) < 0 ? false : true : true;
        if (rule.isEndDate()) {
            IDateTime endTime = rule.getEndDate();
            endTime.addDays(1);
            endDayOK = transactionTime.compareTo(endTime) > 0 ? false : true;
        } else {
            endDayOK = true;
        }
        return startDayOK && endDayOK;
    }

    /**
     * Same check again, applied to any-product-from-group rules.
     */
    private static boolean verifyDates(IDateTime transactionTime, ILoyaltyPointsAnyProductFromGroupRule rule) {
        boolean startDayOK = true;
        boolean endDayOK = true;
        startDayOK = rule.isStartDate() ? transactionTime.compareTo(rule.getStartDate()) < 0 ? false : true : true;
        if (rule.isEndDate()) {
            IDateTime endTime = rule.getEndDate();
            endTime.addDays(1);
            endDayOK = transactionTime.compareTo(endTime) > 0 ? false : true;
        } else {
            endDayOK = true;
        }
        return startDayOK && endDayOK;
    }

    /**
     * Rejects a rule only when the customer has an account mother, the rule books points on it,
     * and no points account for the mother is given. Every other combination passes.
     */
    private static boolean verifyAccountMother(boolean calulatePointsOnAccountMother,
            boolean hasAccountMother,
            UdrIdentifier pointsAccountMother) {

        boolean ret;
        if (!hasAccountMother) {
            ret = true;
        } else {
            if (!calulatePointsOnAccountMother) {
                ret = true;
            } else {
                if (pointsAccountMother != null) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }
}
