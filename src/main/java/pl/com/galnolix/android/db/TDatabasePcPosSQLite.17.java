package pl.com.galnolix.android.db;
import java.util.ArrayList;
import java.util.Iterator;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa TDatabasePcPosSQLite jest bazadanych pc-pos zaimplementowana na bazie
 * SQLite
 *
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    /**
     * Payment sums grouped by currency, then by payment form. Lists instead of maps keep insertion
     * order in the output.
     */
    private class TPaymentTree {

        private class TPmt {

            /**
             * Sums start at zero, so a seeded form that never receives values still reports zeros.
             */
            private INumber sumValue = TNumbersFactory.ZERO;
            private INumber sumValueInCurrency = TNumbersFactory.ZERO;
            private INumber sumChange = TNumbersFactory.ZERO;
            private INumber sumChangeInCurrency = TNumbersFactory.ZERO;
            private final int paymentFormId;

            TPmt(int paymentFormId) {
                this.paymentFormId = paymentFormId;
            }

            void addValues(INumber value,
                    INumber valueInCurrency,
                    INumber change,
                    INumber changeInCurrency) {
                sumValue = sumValue.add(value);
                sumValueInCurrency = sumValueInCurrency.add(valueInCurrency);
                sumChange = sumChange.add(change);
                sumChangeInCurrency = sumChangeInCurrency.add(changeInCurrency);
            }

            UdrStruct toUdr() {
                TBasicUdrStruct s = new TBasicUdrStruct();
                s.addIntegerValue("PaymentFormId", paymentFormId);
                s.addBigDecimalValue("SumValue", sumValue.asBigDecimal());
                s.addBigDecimalValue("SumValueInCurrency", sumValueInCurrency.asBigDecimal());
                s.addBigDecimalValue("SumChange", sumChange.asBigDecimal());
                s.addBigDecimalValue("SumChangeInCurrency", sumChangeInCurrency.asBigDecimal());
                return s;
            }

        }

        private class TCurr {

            private final ArrayList<TPmt> paymentForms = new ArrayList<>();
            private final int currencyId;

            TCurr(int currencyId) {
                this.currencyId = currencyId;
            }

            void addValues(int paymentFormId,
                    INumber value,
                    INumber valueInCurrency,
                    INumber change,
                    INumber changeInCurrency) {
                // Same find-or-append as at currency level, so each currency holds at most one
                // TPmt per payment form id.
                TPmt pmt = null;
                for (TPmt p : paymentForms) {
                    if (p.paymentFormId == paymentFormId) {
                        pmt = p;
                        break;
                    }
                }
                if (pmt == null) {
                    pmt = new TPmt(paymentFormId);
                    paymentForms.add(pmt);
                }
                pmt.addValues(value, valueInCurrency, change, changeInCurrency);
            }

            /**
             * One struct per currency with its forms nested as a PaymentForms table. A
             * UdrException is rethrown as EDatabaseException with the original as cause.
             */
            UdrStruct toUdr() throws EDatabaseException {
                ArrayList<UdrStruct> l = new ArrayList<>();
                TBasicUdrStruct s = new TBasicUdrStruct();
                s.addIntegerValue("CurrencyId", currencyId);
                for (TPmt pmt : paymentForms) {
                    l.add(pmt.toUdr());
                }
                try {
                    s.addTableValue("PaymentForms", UdrFactory.collection2UdrTable(l));
                } catch (UdrException ex) {
                    throw new EDatabaseException(ex.getMessage(), ex);
                }
                return s;
            }

        }
        private final ArrayList<TCurr> currencies = new ArrayList<>();

        /**
         * Seeds a zero entry for every currency and payment form pair, so the output lists each
         * pair even if no values are added later. Order follows the two lists.
         */
        private TPaymentTree(TCurrencyList currencies, TPaymentFormList paymentForms) {
            for (TCurrency curr : currencies.getElements()) {
                for (TPaymentForm pf : paymentForms.getElements()) {
                    addValues(curr.getCurrencyId(),
                            pf.getPaymentFormId(),
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO);
                }
            }
        }

        /**
         * Finds the currency by id with a linear scan and creates it on first use. Ids missing
         * from the constructor lists are appended after the seeded ones. Repeated calls for the
         * same pair add to the same sums.
         */
        void addValues(int currencyId,
                int paymentFormId,
                INumber value,
                INumber valueInCurrency,
                INumber change,
                INumber changeInCurrency) {
            TCurr curr = null;
            for (TCurr c : currencies) {
                if (c.currencyId == currencyId) {
                    curr = c;
                    break;
                }
            }
            if (curr == null) {
                curr = new TCurr(currencyId);
                currencies.add(curr);
            }
            curr.addValues(paymentFormId, value, valueInCurrency, change, changeInCurrency);
        }

        /**
         * One row per currency in insertion order, each carrying its own payment form table.
         */
        UdrTable toUdrTable() throws EDatabaseException {
            ArrayList<UdrStruct> l = new ArrayList<>();
            for (TCurr curr : currencies) {
                l.add(curr.toUdr());
            }
            try {
                return UdrFactory.collection2UdrTable(l);
            } catch (UdrException ex) {
                throw new EDatabaseException(ex.getMessage(), ex);
            }
        }

    }

}
