package pl.com.galnolix.retail.loyalty.def;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ELoyaltyFiscalPresentException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDefaultLoyaltyFunctions {
	
	/**
	 * Wynik obsługi prezentu fiskalnego.
	 * 	. BRAK_NIE_ZAAKCEPTOWANY_PREZENT - prezent nie został zaakceptowany (np. brak karty lojalnościowej). 
	 * 	. BRAK_ZAAKCEPTOWANY_PREZENT - prezent zaakceptowany w zadanej ilości, na karcie było wystarczająco punktów.
	 * 	. ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO - ilość nie była liczbą całkowitą. Program ją zaokrąglił (poniżej 1 w górę, w pozostałych przypadkach w dół)
	 * 	. ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO - ilość nie była liczbą całkowitą i została zaokrąglona, a następnie obniżona z powodu zbyt małej liczby punktów
	 * 	. ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL - Program zmniejszył ilość produktów, ponieważ nie było na koncie wystarczającej liczby punktów lojalnościowych
	 * 	. ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE - nie wystarczała liczba punktów do wydania prezentu w zadanej ilości. Wykorzystano dopłatę do sztuki.
	 * 	. ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO - nie wystarczała liczba punktów do wydania prezentu w zadanej ilości. Wykorzystano dopłatę do sztuki. Ponadto ilość nie była całkowita i została zaokrąglona
	 */
	public enum FiscalPresentChanged { BRAK_NIE_ZAAKCEPTOWANY_PREZENT, BRAK_ZAAKCEPTOWANY_PREZENT, ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO, ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO, ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL, ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE, ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO }; 

	/**
	 * Sprawdza czy jest wykupywany prezent fiskalny zgodnie z regułami.
	 * @param locSetter - dostęp do pozycji transakcji
	 * @param locRegulyFiskalnyPrezent - reguły związane z wydawaniem prezentów fiskalnych
	 * @param locRuleUsed - lista użytych reguł w programie
	 * @param locDocId - identyfikator dokumentu
	 * @param locEventLog - dziennik zdarzeń
	 * 
	 * @return przekazuje czy nastąpiła zamiana ilości lub ceny dla końcowej pozycji transakcji.  
	 * @throws ELoyaltyException 
	 */
	public static FiscalPresentChanged obslugaRegulDlaWydaniaPrezentuFiskalnego( ILoyaltyDiscountSetter locSetter,
																			   ArrayList< IWebLoyaltyDiscountRule > locRegulyFiskalnyPrezent, 
																			   ArrayList<IPCLRuleUsed> locRuleUsed,
																			   UdrIdentifier locDocId,
																			   IEventJournal locEventLog
																			 ) throws ELoyaltyException {
		// Every rule is checked against every item, and each match overwrites retVal, so the last
		// match decides the result. A rule with an empty product list applies to every item,
		// storno items included.
		FiscalPresentChanged retVal = FiscalPresentChanged.BRAK_NIE_ZAAKCEPTOWANY_PREZENT;
		boolean isProductList = false; 
		for ( int i = 0; i < locSetter.getItemsCount( ); i++ ) {
            for ( IWebLoyaltyDiscountRule locRule : locRegulyFiskalnyPrezent ) {
            	if ( locRule.getProductList( ).size( ) == 0 ) {
            		retVal = obsluzPrezentFiskalny( locSetter, locRuleUsed, i, locRule, locDocId, locEventLog );
            		isProductList = true;
            	} else {
	                for ( TWebProductDiscountRule locProduct : locRule.getProductList( ) ) {
	                    try {
	                        if ( !locSetter.isItemStorno( i ) ) {
	                            if ( locSetter.getItemProductCode( i ).compareUdr( locProduct.getProductId( ) ) == 0 ) {
	                            	retVal = obsluzPrezentFiskalny( locSetter, locRuleUsed, i, locRule, locDocId, locEventLog );
	                            	isProductList = true;
	                            }
	                        }
	                    }
	                    catch ( UdrException eUdr ) {
	                        // A comparison failure skips only that product.
	                        eUdr.printStackTrace( );
	                    }
	                }
            	}
            }
        }
		//Przekazanie błędu podczas wykupowania produktu prezentowego, którego nie ma na liście produktów.
		if ( !isProductList && locSetter.getItemsCount( ) != 0 ) { 
    		// Thrown when items exist but no rule matched any of them. An empty transaction
    		// returns BRAK_NIE_ZAAKCEPTOWANY_PREZENT.
    		throw new ELoyaltyFiscalPresentException( Messages.getInstance( ).getString( "TDefaultLoyaltyFunctions.Wybrany_produkt_nie_znajduje_sie_na_liscie_produktow_dostepny_dla_reguly_fiskalnego_wydania_prezentu" ) );
        }
		return retVal;
	}
	
	
	/**
	 * Obsługa prezentu fiskalnego.
	 * 
	 * @param locItemId - numer pozycji transakcji
	 * @param locRule - reguła wydania prezentu fiskalnego
	 * 
	 * @return przekazuje czy nastąpiła zamiana ceny lub ilości
	 * @throws ELoyaltyException - wyjątek z przypisanym opisem
	 */
	private static FiscalPresentChanged obsluzPrezentFiskalny ( ILoyaltyDiscountSetter locSetter, 
			                                					ArrayList< IPCLRuleUsed > locRuleUsed,
															    int locItemId, 
															    IWebLoyaltyDiscountRule locRule,
															    UdrIdentifier locDocId,
															    IEventJournal locEventLog
															  ) throws ELoyaltyException  {
		boolean isPriceOrQuantityChanged = true;
		// Int1 equal to 1 enables the surcharge path when points are short.
		boolean addPaymentToPrice = ( locRule.getInt1( ) == 1 ? true : false )  ;
		INumber locUsedPoints = null;
		INumber locQuantity = TNumbersFactory.createNumber( locSetter.getItemQuantity( locItemId ) );
		FiscalPresentChanged retVal = FiscalPresentChanged.BRAK_NIE_ZAAKCEPTOWANY_PREZENT;
		// Non-integral quantity below 1 rounds up, otherwise down: 0.4 gives 1 and 2.7 gives 2.
		// The rounded value is written to the item only on the branches below that call
		// setQuanatity.
		if ( !locSetter.getItemQuantity( locItemId ).isIntegral( ) ) {
			if ( locQuantity.compareTo( TNumbersFactory.ONE  ) == -1 )
				locQuantity = TNumbersFactory.createNumber( locQuantity.round( 0, INumber.ROUNDING_MODE.UP ) );
			else 
				locQuantity = TNumbersFactory.createNumber( locQuantity.round( 0, INumber.ROUNDING_MODE.DOWN ) );
			retVal = FiscalPresentChanged.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO;
		}
		INumber newFiscalPrice = locRule.getNumber2( );
		// A zero or negative rule price is clamped to 0.01.
		if ( newFiscalPrice.isZero( ) || newFiscalPrice.isNegative( ) )
			newFiscalPrice = TNumbersFactory.createNumber( "0.01" );
		// The present's price must be above the rule price, otherwise the else branch at the end
		// throws.
		INumber locPriceDiff = locSetter.getItemBasePrice( locItemId ).subtract( newFiscalPrice );
		if ( locPriceDiff.compareTo(  TNumbersFactory.ZERO ) == 1  ) {
			if ( locSetter.getLoyaltyCardCode( ).length( ) > 0 ) {
				INumber pointPerPriceConv = locRule.getNumber1( );
				INumber locCurrentPointsAmount = locSetter.getLoyaltyCardPoints( );
				// Per-unit points round up on their own, while the total rounds once. Base 10.00,
				// price 0.01, 2 points per unit: per unit 19.98 gives 20, and for quantity 3,
				// 59.94 gives 60.
				INumber pointsForUnitRoundUp = locPriceDiff.multiply( pointPerPriceConv ).round( 0, INumber.ROUNDING_MODE.UP );
				locUsedPoints =  locPriceDiff.multiply( pointPerPriceConv ).multiply( locQuantity ).round( 0, INumber.ROUNDING_MODE.UP );
				if ( locCurrentPointsAmount.compareTo(  locUsedPoints ) == -1 ) { //Jeżeli jest za mało punktów 
					if ( addPaymentToPrice ) {
						INumber maxPriceToPayment = locRule.getNumber3( );
						// Surcharge needs base price above Number3, at least Number1 × Number3
						// points, and a quantity of exactly 1 after rounding.
						if ( locSetter.getItemBasePrice( locItemId ).compareTo( maxPriceToPayment ) < 1 ) 
							throw new ELoyaltyFiscalPresentException ( "Dopłata do jednej sztuki jest niemożliwa, cena detaliczna prezentu jest niższa od ceny pozwalającej na dopłate." );
						if ( locCurrentPointsAmount.compareTo( pointPerPriceConv.multiply( maxPriceToPayment ) ) < 0 )
							throw new ELoyaltyFiscalPresentException ( "Na karcie jest zbyt mało punktów lojalnościowych do dokonania dopłaty." );
						if ( locQuantity.compareTo( TNumbersFactory.ONE ) != 0 )
							throw new ELoyaltyFiscalPresentException ( "Dopłata do fiskalnego wydania prezentu możliwa jest tylko wtedy gdy prezent wydawany jest w ilości równej 1." );
						// New price is base minus points divided by the rate. Base 10, rate 2, 15
						// points: (20 − 15) / 2 = 2.50, and used points are (10 − 2.50) × 2 = 15.
						newFiscalPrice = ( pointPerPriceConv.multiply( locSetter.getItemBasePrice( locItemId ) ).subtract( locCurrentPointsAmount ) ).divide( pointPerPriceConv, 2, INumber.ROUNDING_MODE.HALF_DOWN );
						// Rejects a result that would not lower the price, for example with zero
						// or negative points on the card.
						if ( newFiscalPrice.compareTo( locSetter.getItemBasePrice( locItemId ) ) >= 0 )
							throw new ELoyaltyFiscalPresentException ( "Cena prezentu fiskalnego jest nieprawidłowa." );
						locUsedPoints = TNumbersFactory.createNumber( ( locSetter.getItemBasePrice( locItemId ).subtract( newFiscalPrice ) ).multiply( pointPerPriceConv ) );
						//Zmiana ilości
						if ( retVal == FiscalPresentChanged.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO  ) { 
							locSetter.setQuanatity( locItemId, locQuantity );
							retVal = FiscalPresentChanged.ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO;
						} else retVal = FiscalPresentChanged.ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE;
					}
					//Zmniejszenie ilości z powodu zbyt małej liczby punktów
					else { 
						// Fewer points than one unit needs: logged, then rejected.
						if ( locCurrentPointsAmount.compareTo(  pointsForUnitRoundUp ) < 0  ) {
							locEventLog.logEvent( Level.WARNING, "Prezent fiskalny " + locSetter.getItemProductName( locItemId ) + " wymaga " + locUsedPoints.toString( ) +" punktów lojalnościowych. Na karcie jest zbyt mało punktów lojalnościowych" );
							throw new ELoyaltyFiscalPresentException( "Na karcie kliencia jest niewystarczająca ilość do wydania tego prezentu." );
						}
						//Zmiana ilości z powodu braku na karcie wystarczającej ilości punktów.
						else {
							INumber ceilPriceDiff = locPriceDiff.multiply( pointPerPriceConv ).round( 0, INumber.ROUNDING_MODE.UP );
							// Quantity lowered to whole units the points cover. 45 points at 20
							// per unit gives 2 units and 40 used points.
							INumber newQuantity = locCurrentPointsAmount.divide( ceilPriceDiff , 0, INumber.ROUNDING_MODE.DOWN );
							locSetter.setQuanatity( locItemId, newQuantity );
							locUsedPoints = ( ceilPriceDiff.multiply( newQuantity ) );
							if ( retVal == FiscalPresentChanged.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO  ) { 
								retVal = FiscalPresentChanged.ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO;
							} else retVal = FiscalPresentChanged.ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL;
						}
					}
				} else {
						// Enough points: the quantity is written back only when it was rounded.
						if ( retVal == FiscalPresentChanged.BRAK_NIE_ZAAKCEPTOWANY_PREZENT  ) retVal = FiscalPresentChanged.BRAK_ZAAKCEPTOWANY_PREZENT;
						else if ( retVal == FiscalPresentChanged.ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO ) locSetter.setQuanatity( locItemId, locQuantity );
				}
			} else isPriceOrQuantityChanged = false;
			//Ewentualny dopisek do paragonu
			if ( isPriceOrQuantityChanged ) {
	    		// Used points are recorded negated and rounded to an integer. Without a card
	    		// nothing is changed or recorded.
	    		locSetter.setPrice( locItemId, newFiscalPrice );
	    		locRuleUsed.add( TWebLoyaltyFactory.createRuleDescFiscalPresent( locRule.getRuleId( ), locUsedPoints.round( 0 ).negate( ), IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_FiskalneWydaniePrezentu, locDocId ) );
			}
		} else throw new ELoyaltyFiscalPresentException ( Messages.getInstance( ).getString( "TDefaultLoyaltyFunctions.Jako_prezent_moze_zostac_wybrany_produkt_o_cenie_wyszej_badz_rownej" ) + locRule.getNumber2( ).toStringFormattedNoTrailingZeros( 2 ) );
		return retVal;
	}
}
