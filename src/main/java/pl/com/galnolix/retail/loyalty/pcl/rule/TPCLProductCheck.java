/*
 * Builds IPCLProductCheck predicates that decide whether a sale line may take part in a loyalty
 * rule, using the rule's param list and its product and assortment sets. Every checker rejects
 * storno lines first. The four set-based checkers can also reject lines whose priceClosed is
 * false. They then match the product key against a product set and the assortment id hash against
 * an assortment set, and each set acts as an include list or an exclude list. createChecker picks
 * a checker from params 11 and 12. createCheckerTreshold reads param 60 as a mode, and modes 1 and
 * 3 then choose from params 11/12 or 15/16.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.HashSet;

import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.udr.UdrIdentifier;

public class TPCLProductCheck {

    /**
     * Accepts a line whose product key is in includeProductSet, and otherwise accepts it unless
     * its assortment is in excludeAssortSet. Example: a product in neither set gives true, an
     * unlisted product in an excluded assortment gives false, and a listed product in an excluded
     * assortment gives true, because the product test runs first.
     */
    static class TLocCheckProductIncludeAssortExclude implements IPCLProductCheck {
        private HashSet<String> includeProductSet = new HashSet<>();
        private HashSet<String> excludeAssortSet = new HashSet<>();
        private boolean checkPriceIsNotClosed = true;
        private boolean useCode;

        public TLocCheckProductIncludeAssortExclude(HashSet<String> includeProductSet, boolean useCode, HashSet<String> excludeAssortSet, boolean checkPriceIsNotClosed) {
            // The sets are stored by reference, so later changes to the passed sets are seen by
            // check().
            this.includeProductSet = includeProductSet;
            this.useCode = useCode;
            this.excludeAssortSet = excludeAssortSet;
            this.checkPriceIsNotClosed = checkPriceIsNotClosed;
        }

        @Override
        public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            if (isStorno) {
                return false;
            }

            // With the flag on, only lines whose priceClosed is true go on; with it off,
            // priceClosed is ignored.
            if (checkPriceIsNotClosed && !priceClosed) {
                return false;
            }

            // When useCode is false the key is productId.getHashCode(), otherwise it is
            // productCode; the product set must hold keys of the same kind to match.
            String productCodeOrId = !useCode ? productId.getHashCode() : productCode;

            if (this.includeProductSet.contains(productCodeOrId)) {
                return true;
            }

            // The assortment is always matched by assortId.getHashCode(), whatever useCode says.
            return !excludeAssortSet.contains(assortId.getHashCode());
        }
    }

    /**
     * Rejects a product found in excludeProductSet, and otherwise accepts the line only when its
     * assortment is in includeAssortSet. A product exclusion wins over an assortment inclusion.
     */
    static class TLocCheckProductExcludeAssortInclude implements IPCLProductCheck {
        private HashSet<String> excludeProductSet = new HashSet<>();
        private boolean useCode = false;
        private HashSet<String> includeAssortSet = new HashSet<>();
        private boolean checkPriceIsNotClosed = true;

        public TLocCheckProductExcludeAssortInclude(HashSet<String> excludeProductSet, boolean useCode, HashSet<String> includeAssortSet, boolean checkPriceIsNotClosed) {
            this.excludeProductSet = excludeProductSet;
            this.useCode = useCode;
            this.includeAssortSet = includeAssortSet;
            this.checkPriceIsNotClosed = checkPriceIsNotClosed;
        }

        @Override
        public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            if (isStorno) {
                return false;
            }

            if (checkPriceIsNotClosed && !priceClosed) {
                return false;
            }

            String productCodeOrId = !useCode ? productId.getHashCode() : productCode;

            if (excludeProductSet.contains(productCodeOrId)) {
                return false;
            }

            if (includeAssortSet.contains(assortId.getHashCode())) {
                return true;
            }

            return false;
        }
    }


    /**
     * Accepts a line unless its product or its assortment appears in the matching exclude set.
     * With both sets empty, every non-storno line that passes the price test is accepted.
     */
    static class TLocCheckProductExcludeAssortExclude implements IPCLProductCheck {
        private HashSet<String> excludeProductSet = new HashSet<>();
        private boolean useCode = false;
        private HashSet<String> excludeAssortSet = new HashSet<>();
        private boolean checkPriceIsNotClosed = true;

        public TLocCheckProductExcludeAssortExclude(HashSet<String> excludeProductSet, boolean useCode, HashSet<String> excludeAssortSet, boolean checkPriceIsNotClosed) {
            this.excludeProductSet = excludeProductSet;
            this.useCode = useCode;
            this.excludeAssortSet = excludeAssortSet;
            this.checkPriceIsNotClosed = checkPriceIsNotClosed;
        }

        @Override
        public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            if (isStorno) {
                return false;
            }

            if (checkPriceIsNotClosed && !priceClosed) {
                return false;
            }

            String productCodeOrId = !useCode ? productId.getHashCode() : productCode;

            if (excludeProductSet.contains(productCodeOrId)) {
                return false;
            }

            return !excludeAssortSet.contains(assortId.getHashCode());
        }
    }

    /**
     * Accepts a line when either its product or its assortment is listed. With both sets empty it
     * accepts nothing.
     */
    static class TLocCheckProductIncludeAssortInclude implements IPCLProductCheck {
        private HashSet<String> includeProductSet = new HashSet<>();
        private boolean useCode = false;
        private HashSet<String> includeAssortSet = new HashSet<>();
        private boolean checkPriceIsNotClosed = true;

        public TLocCheckProductIncludeAssortInclude(HashSet<String> includeProductSet, boolean useCode, HashSet<String> includeAssortSet, boolean checkPriceIsNotClosed) {
            this.includeProductSet = includeProductSet;
            this.useCode = useCode;
            this.includeAssortSet = includeAssortSet;
            this.checkPriceIsNotClosed = checkPriceIsNotClosed;
        }

        @Override
        public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            if (isStorno) {
                return false;
            }

            if (checkPriceIsNotClosed && !priceClosed) {
                return false;
            }

            String productCodeOrId = !useCode ? productId.getHashCode() : productCode;

            if (includeProductSet.contains(productCodeOrId)) {
                return true;
            }

            if (includeAssortSet.contains(assortId.getHashCode())) {
                return true;
            }

            return false;
        }

    }

    /**
     * Ignores product, assortment and price, and rejects only storno lines.
     */
    static class TLocCheckProductOnlyStorno implements IPCLProductCheck {
        public TLocCheckProductOnlyStorno() {
        }

        @Override
        public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            return !isStorno;
        }

    }

    /**
     * Rejects storno lines and lines whose priceClosed is false, whatever the product or
     * assortment. Unlike the set-based checkers, this one has no flag to switch the price test
     * off.
     */
    public static class TLocCheckProductStornoAndPriceNotClosed implements IPCLProductCheck {
            @Override
            public boolean check(boolean isStorno, UdrIdentifier productId, String productCode, UdrIdentifier assortId, boolean priceClosed) {
            if (isStorno) {
                return false;
            }

            if (!priceClosed) {
                return false;
            }

            return true;
        }
    }

    /**
     * Scans the rule's params. For types 11 and 12, a param1 of 1 gives true and any other value
     * gives false, and a later param of the same type overwrites an earlier one. The set-based
     * checkers receive the rule's product-key set, assortment set, useCode and
     * checkPriceIsNotClosed.
     */
    public static IPCLProductCheck createChecker(IWebLoyaltyDiscountRule rule, boolean checkPriceIsNotClosed) {
        Boolean ifProductIsNotIncludedThenGiveDescount = null;
        Boolean ifAssortIsNotIncludedThenGiveDescount = null;

        for (TWebParamDiscountRule p : rule.getParamList()) {
            int paramType = p.getParamType();
            switch (paramType) {
            case 11:
                ifProductIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;
            case 12:
                ifAssortIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;
            }
        }

        // With neither param present there are no sets to apply. The fallback tests storno and
        // price whatever checkPriceIsNotClosed says.
        if (ifProductIsNotIncludedThenGiveDescount == null && ifAssortIsNotIncludedThenGiveDescount == null) {
            return new TLocCheckProductStornoAndPriceNotClosed();
        }

        // The flags are compared without unboxing. If only one of params 11 and 12 is present,
        // no pair matches and the last branch is used.
        if (Boolean.FALSE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
            // Each flag sets the role of its set: false makes it an exclude list and true makes it
            // an include list. Example: param 11 with param1 0 and param 12 with param1 1 give
            // ExcludeAssortInclude.
            return new TLocCheckProductExcludeAssortExclude(rule.getProductKeySet(), rule.useCode(), rule.getAssortSet(), checkPriceIsNotClosed);
        } else if (Boolean.FALSE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
            return new TLocCheckProductExcludeAssortInclude(rule.getProductKeySet(), rule.useCode(), rule.getAssortSet(), checkPriceIsNotClosed);
        } else if (Boolean.TRUE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
            return new TLocCheckProductIncludeAssortExclude(rule.getProductKeySet(), rule.useCode(), rule.getAssortSet(), checkPriceIsNotClosed);
        } else if (Boolean.TRUE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
            return new TLocCheckProductIncludeAssortInclude(rule.getProductKeySet(), rule.useCode(), rule.getAssortSet(), checkPriceIsNotClosed);
        } else {
            return new TLocCheckProductStornoAndPriceNotClosed();
        }
    }

    /**
     * Collects params 11, 12, 15 and 16 as flags (true when param1 is 1) and param 60 as an
     * integer mode. Every set-based checker built here is given false for the price test, so none
     * of them apply it.
     */
    public static IPCLProductCheck createCheckerTreshold(IWebLoyaltyDiscountRule rule) {
        Boolean ifProductIsNotIncludedThenGiveDescount = null;
        Boolean ifAssortIsNotIncludedThenGiveDescount = null;

        Boolean ifReleaseProductIsNotIncludedThenGiveDescount = null;
        Boolean ifReleaseAssortIsNotIncludedThenGiveDescount = null;

        Integer modeItems = null;

        for (TWebParamDiscountRule p : rule.getParamList()) {
            int paramType = p.getParamType();
            switch (paramType) {
            case 11:
                ifProductIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;
            case 12:
                ifAssortIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;

            case 60:
                modeItems = p.getParam1();
                break;

            case 15:
                ifReleaseProductIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;
            case 16:
                ifReleaseAssortIsNotIncludedThenGiveDescount = new Boolean(p.getParam1() == 1 ? true : false);
                break;
            }
        }

        // A missing param 60 behaves as mode 0.
        if (modeItems == null) {
            modeItems = 0;
        }

        // Mode 0 checks storno only and mode 2 checks storno and price. Mode 3 uses the release
        // sets with flags 15/16, and mode 1 uses the rule's product and assortment sets with flags
        // 11/12.
        switch (modeItems) {
        case 0:
            return new TLocCheckProductOnlyStorno();
        case 2:
            return new TLocCheckProductStornoAndPriceNotClosed();
        case 3:
            // Mode 3 takes its sets from getReleaseProductIdSet and getReleaseAssortSet instead of
            // the rule's main sets.
            HashSet<String> idProductSet = rule.getReleaseProductIdSet();
            HashSet<String> assortSet = rule.getReleaseAssortSet();

            // Mode 3 uses params 15 and 16. If either is missing, no pair matches and storno only
            // is checked. The price test is never applied.
            if (Boolean.FALSE.equals(ifReleaseProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifReleaseAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductExcludeAssortExclude(idProductSet, rule.useCode(), assortSet, false);
            } else if (Boolean.FALSE.equals(ifReleaseProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifReleaseAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductExcludeAssortInclude(idProductSet, rule.useCode(), assortSet, false);
            } else if (Boolean.TRUE.equals(ifReleaseProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifReleaseAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductIncludeAssortExclude(idProductSet, rule.useCode(), assortSet, false);
            } else if (Boolean.TRUE.equals(ifReleaseProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifReleaseAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductIncludeAssortInclude(idProductSet, rule.useCode(), assortSet, false);
            } else {
                return new TLocCheckProductOnlyStorno();
            }

        // Case 1 has no break and no final return, so when no flag pair matches, control leaves
        // the switch and reaches the storno-only checker below.
        case 1:
            HashSet<String> idProductSetHashSetUnikalny = rule.getProductKeySet();
            HashSet<String> assortSetHashSetUnikalny = rule.getAssortSet();

            // For Regula_RabatOdIlosciTow the flags are not read. The product set is an include
            // list and the assortment set is a new empty one, so only listed products pass.
            if (rule.getType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatOdIlosciTow) {
                return new TLocCheckProductIncludeAssortInclude(idProductSetHashSetUnikalny, rule.useCode(), new HashSet<>(), false);
            }

            // Every other rule type in mode 1 uses params 11 and 12, and the price test is off.
            // If either is missing, no pair matches and storno only is checked.
            if (Boolean.FALSE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductExcludeAssortExclude(idProductSetHashSetUnikalny, rule.useCode(), assortSetHashSetUnikalny, false);
            } else if (Boolean.FALSE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductExcludeAssortInclude(idProductSetHashSetUnikalny, rule.useCode(), assortSetHashSetUnikalny, false);
            } else if (Boolean.TRUE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.FALSE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductIncludeAssortExclude(idProductSetHashSetUnikalny, rule.useCode(), assortSetHashSetUnikalny, false);
            } else if (Boolean.TRUE.equals(ifProductIsNotIncludedThenGiveDescount) && Boolean.TRUE.equals(ifAssortIsNotIncludedThenGiveDescount)) {
                return new TLocCheckProductIncludeAssortInclude(idProductSetHashSetUnikalny, rule.useCode(), assortSetHashSetUnikalny, false);
            }
        }

        // Reached for any mode other than 0 to 3, such as a param 60 with param1 4, and when mode
        // 1 finds no matching flag pair.
        return new TLocCheckProductOnlyStorno();
    }
}
