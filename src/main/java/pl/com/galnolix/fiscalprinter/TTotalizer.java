/*
 * Holds the gross and VAT totals for one VAT rate, along with that rate and its tax-free flag.
 * addValues adds to the two totals, and isVatRateConsistent checks whether a product may be
 * counted here. Every getter returns a number built anew by createNumber.
 */
package pl.com.galnolix.fiscalprinter;

import java.math.BigDecimal;

import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Implementacja interfejsu IFPTotalizer
 */
class TTotalizer implements IFiscalPrinter.IFPTotalizer {
    /**
     * These initial values are replaced in the constructor.
     */
    private boolean locIsTaxFree = false;
    private INumber locVatRateValue = TNumbersFactory.ZERO;
    private INumber locTotalBrutto = TNumbersFactory.ZERO;
    private INumber locTotalVat = TNumbersFactory.ZERO;
    
    TTotalizer(BigDecimal aTotalBrutto, BigDecimal aTotalVat, BigDecimal aVatRateValue, boolean aIsTaxFree) {
        locTotalBrutto = TNumbersFactory.createNumber(aTotalBrutto);
        locTotalVat = TNumbersFactory.createNumber(aTotalVat);
        locVatRateValue = TNumbersFactory.createNumber(aVatRateValue);
        locIsTaxFree = aIsTaxFree;
    }
    
    @Override
    public INumber getTotalBrutto() {
        return TNumbersFactory.createNumber(locTotalBrutto);
    }

    @Override
    public INumber getTotalVat() {
        return TNumbersFactory.createNumber(locTotalVat);
    }

    @Override
    public IFiscalPrinter.IFPVatRate getVatRate() {
        return new IFiscalPrinter.IFPVatRate() {
            @Override
            public INumber getValue() {
                return TNumbersFactory.createNumber(locVatRateValue);
            }

            @Override
            public boolean isTaxFree() {
                return locIsTaxFree;
            }

            @Override
            public char getLetter() {
                // Always '-'; the totalizer holds no letter of its own.
                return '-';
            }
        };
    }     

    /**
     * Both totals grow together. Callers should check isVatRateConsistent first so that amounts
     * from different rates are not mixed.
     */
    void addValues(INumber aTotalBrutto, INumber aTotalVat) {
        locTotalBrutto = locTotalBrutto.add(aTotalBrutto);
        locTotalVat = locTotalVat.add(aTotalVat);
    }

    boolean isVatRateConsistent(INumber aProductVatRate, boolean aProductIsTaxFree) {
        // A tax-free totalizer accepts only tax-free products, whatever their rate. Otherwise the
        // product must not be tax-free, and its rate must compare equal by compareTo.
        return (locIsTaxFree && aProductIsTaxFree) || (!locIsTaxFree && !aProductIsTaxFree && locVatRateValue.compareTo(aProductVatRate) == 0);
    }
}
