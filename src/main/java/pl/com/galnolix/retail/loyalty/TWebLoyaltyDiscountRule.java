/*
 * Builds one web loyalty discount rule from a UdrStruct record, copying each scalar field only
 * when the struct has it and its value is non-null. The Products table is then turned into product
 * entries and key sets, with the branch chosen by the rule type read earlier. The Params table
 * becomes assortment sets, a time window, allowed weekdays and a list of remaining parameters.
 * Product keys are either product codes or identifier hash codes, as useCode() decides, and the
 * same choice is used when matching repeated product records.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.HashSet;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TWebLoyaltyDiscountRule extends AWebLoyaltyDiscountRule{
  /**
   * Factory that hides the package-private constructor behind the IWebLoyaltyDiscountRule
   * interface; any UdrException from reading the struct reaches the caller.
   */
  public static IWebLoyaltyDiscountRule createWebRule( UdrStruct struct) throws UdrException {
    return new TWebLoyaltyDiscountRule( struct);
  }

  /**
   * A field whose struct entry is absent or null is left untouched, so it keeps whatever value it
   * held before this constructor ran.
   */
  TWebLoyaltyDiscountRule( UdrStruct struct) throws UdrException{
    if ( struct.hasField( "RuleId") && struct.getFieldIdentifierValue( "RuleId") != null)
      locRuleId = struct.getFieldIdentifierValue( "RuleId");
    if ( struct.hasField( "CardType") && struct.getFieldIntegerValue( "CardType") != null)
      locCardType = struct.getFieldIntegerValue( "CardType");
    if ( struct.hasField( "Data1") && struct.getFieldDateValue( "Data1") != null)
      locDate1 = TDateTimeFactory.createDateTime( struct.getFieldDateValue( "Data1"));
    if ( struct.hasField( "Data2") && struct.getFieldDateValue( "Data2") != null)
      locDate2 = TDateTimeFactory.createDateTime( struct.getFieldDateValue( "Data2"));
    if ( struct.hasField( "Int1") && struct.getFieldIntegerValue( "Int1") != null)
      locInt1 = struct.getFieldIntegerValue( "Int1");
    if ( struct.hasField( "Int2") && struct.getFieldIntegerValue( "Int2") != null)
      locInt2 = struct.getFieldIntegerValue( "Int2");
    if ( struct.hasField( "Int3") && struct.getFieldIntegerValue( "Int3") != null)
      locInt3 = struct.getFieldIntegerValue( "Int3");    
    if ( struct.hasField( "Int4") && struct.getFieldIntegerValue( "Int4") != null)
      locInt4 = struct.getFieldIntegerValue( "Int4");
    if ( struct.hasField( "Int5") && struct.getFieldIntegerValue( "Int5") != null)
      locInt5 = struct.getFieldIntegerValue( "Int5");
    if ( struct.hasField( "Name") && struct.getFieldStringValue( "Name") != null)
      locName = struct.getFieldStringValue( "Name");
    if ( struct.hasField( "Number1") && struct.getFieldBigDecimalValue( "Number1") != null)
      locNumber1 = TNumbersFactory.createNumber( struct.getFieldBigDecimalValue( "Number1"));
    if ( struct.hasField( "Number2") && struct.getFieldBigDecimalValue( "Number2") != null)
      locNumber2 = TNumbersFactory.createNumber( struct.getFieldBigDecimalValue( "Number2"));
    if ( struct.hasField( "Number3") && struct.getFieldBigDecimalValue( "Number3") != null)
      locNumber3 = TNumbersFactory.createNumber( struct.getFieldBigDecimalValue( "Number3"));
    if ( struct.hasField( "Number4") && struct.getFieldBigDecimalValue( "Number4") != null)
      locNumber4 = TNumbersFactory.createNumber( struct.getFieldBigDecimalValue( "Number4"));
    if ( struct.hasField( "Priority") && struct.getFieldIntegerValue( "Priority") != null)
      locPriority = struct.getFieldIntegerValue( "Priority");
    if ( struct.hasField( "Str1") && struct.getFieldStringValue( "Str1") != null)
      locStr1 = struct.getFieldStringValue( "Str1");
    if ( struct.hasField( "Str2") && struct.getFieldStringValue( "Str2") != null)
      locStr2 = struct.getFieldStringValue( "Str2");
    // Type must be read before the Products table below, because locType selects how product
    // records are handled and whether type 2 records count as release products.
    if ( struct.hasField( "Type") && struct.getFieldIntegerValue( "Type") != null)
      locType = convertToType(struct.getFieldIntegerValue( "Type").intValue());      
    if ( struct.hasField( "IsActive") && struct.getFieldIntegerValue( "IsActive") != null)
      locIsActive = struct.getFieldIntegerValue( "IsActive");
    // The raw identifier is kept in locExternalIdOrg, while locExternalId is set only when the
    // value starts with P or L: "L154" becomes "154" and "P7" becomes "7", and any other value
    // leaves locExternalId unassigned here.
    if ( struct.hasField( "ExternalId") && struct.getFieldStringValue( "ExternalId") != null) {
      locExternalIdOrg = struct.getFieldStringValue( "ExternalId");
      
      // usuwamy przedrostek P lub L z identyfikatora zewnetrznego
      if (locExternalIdOrg.startsWith("P")) {
        locExternalId = locExternalIdOrg.replaceFirst("P", "");
      } else if (locExternalIdOrg.startsWith("L")) {
        locExternalId = locExternalIdOrg.replaceFirst("L", ""); //np. L154
      }
    }
    if ( struct.hasField( "lastUpdate") && struct.getFieldDateValue( "lastUpdate") != null)
      locLastUpdate = TDateTimeFactory.createDateTime( struct.getFieldDateValue( "lastUpdate"));           

    //--- obsluga produktow
    
    if ( struct.hasField( "Products") && struct.getFieldTableValue( "Products") != null) {
      UdrTable table = struct.getFieldTableValue( "Products");
      
      // For this rule type only records of type 0 become products and records of type 2 become
      // release keys, and any other type is skipped. These products carry no quantity, price or
      // Param1, and repeated records are not merged.
      if( locType == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatOdWartosciPar){
         for( int j = 0; j < table.getCount(); ++j) {
           UdrStruct onefield = ( UdrStruct)table.getValue( j);
           UdrIdentifier productId = onefield.getFieldIdentifierValue( "ProductId");
           String productCode = onefield.getFieldStringValue( "productcode");
           String itemParamKey; // klucz produktu: kod lub hashcode identyfikatora
           if( useCode())
                    itemParamKey = productCode;
           else
                    itemParamKey = productId.getHashCode();

           Integer prodtyp = onefield.getFieldIntegerValue( "Type");
           // Each record must carry Type, because the switch unboxes it.
           switch (prodtyp) {
           case 0:  
              productKeySet.add(itemParamKey);
               productList.add(new TWebProductDiscountRule( productId, productCode, prodtyp, null, null, null)); //dodajemy produkty poszczegolne do listy 
             break;    
           // Case 2 falls through to the empty default, which only ends the switch.
           case 2:
             releaseProductKeySet.add(itemParamKey);
           default: 
              break;
          }
        }
      }else{
        for( int j = 0; j < table.getCount(); ++j) {
           UdrStruct onefield = ( UdrStruct)table.getValue( j);
           UdrIdentifier productId = onefield.getFieldIdentifierValue( "ProductId");
           String productCode = onefield.getFieldStringValue( "productcode");
           Integer prodtyp = onefield.getFieldIntegerValue( "Type");
           // Type 2 records become release keys only for rule types accepted by
           // isRuleUseReleaseProduct; for other rule types they are handled as ordinary products
           // below.
           if ( prodtyp == 2 && isRuleUseReleaseProduct(locType))
             releaseProductKeySet.add(useCode() ? productCode : productId.getHashCode()); //dodajemy produkty zwalniajace do listy
           else {
             // A missing quantity, price or Param1 stays null rather than zero.
             INumber quantity = (onefield.getFieldBigDecimalValue( "quantity") != null ? TNumbersFactory.createNumber( onefield.getFieldBigDecimalValue( "quantity")) : null);
             INumber price = (onefield.getFieldBigDecimalValue( "price") != null ? TNumbersFactory.createNumber( onefield.getFieldBigDecimalValue( "price")) : null);
             INumber param1 = (onefield.getFieldIntegerValue( "Param1") != null ? TNumbersFactory.createNumber( onefield.getFieldIntegerValue( "Param1").intValue()) : null);
             TWebProductDiscountRule item = new TWebProductDiscountRule(productId, productCode, prodtyp, quantity, price, param1);
             boolean isItemOnList = false;
             // One product can arrive as separate records, one for quantity and one for price, and
             // a later record for the same product fills the other value into the stored entry.
             // Example: a type 1 record with quantity 3 is stored first, then a type 0 record with
             // price 10 for the same code sets price 10 on it and changes its type to 2, leaving
             // one entry with quantity 3 and price 10.
             for(TWebProductDiscountRule cur:productList){
                if (useCode() ? cur.compareByProductCode(item) : cur.compareByProductId(item)){ //produkt jest juz na liscie
                  if(cur.getType()==1){ //jezeli typ poprzedniego rekordu to byla ilosc(1)
                    cur.setPrice(item.getPrice()); // to ustawiamy wartosc ceny
                  } else { //w przeciwnym razie typ wartosc (0)
                    cur.setQuantity(item.getQuantity());// ustawiamy wartosc ilosci
                  }
                  cur.setType( 2); //zmieniamy na typ oba (2)
                  isItemOnList = true; // znalezlismy na liscie
                  break;
                }
              } 
            if( !isItemOnList) //jesli go nie znaleziono to dodajemy na liste
               productList.add(item); 
            productKeySet.add(useCode() ? productCode : productId.getHashCode()); //dodajemy produkty do zbioru
          }
        }
      }
    }
    // All seven weekdays are allowed by default, and a type 32 parameter below replaces this set.
    for(int i=1; i<=7;i++){
      locDayOfWeek.add(i);
    }
    if ( struct.hasField( "Params") && struct.getFieldTableValue( "Params") != null) {
      UdrTable table = struct.getFieldTableValue( "Params");
      for( int j = 0; j < table.getCount(); ++j) {
        UdrStruct onefield = ( UdrStruct)table.getValue( j);

        // ParamType is unboxed here, so every Params record must carry it.
        switch( onefield.getFieldIntegerValue( "ParamType").intValue()) {
          case 0: 
            // Param1 is stored as its decimal string, so 15 becomes "15".
            assortSet.add(String.valueOf(onefield.getFieldIntegerValue( "Param1")));
            break;
          case 1: 
            assortReleaseSet.add(String.valueOf(onefield.getFieldIntegerValue( "Param1")));
            break;
          // Param2 is read as HH:MM, so "10:30" gives hour 10 and minute 30, set on the date part
          // of a newly created IDateTime. A string shorter than five characters or with
          // non-numeric parts throws, the stack trace is printed, and locTimeFrom keeps its
          // previous value.
          case 30: //10:30 czas od           
            if( onefield.getFieldStringValue( "Param2") != null){ //jezeli zdefiniowano czas od
              try{
                String hour = onefield.getFieldStringValue( "Param2").substring( 0, 2); //wyodrebnij z Param2 godzine 
                String min = onefield.getFieldStringValue( "Param2").substring( 3, 5); //wyodrebnij z Param2 minuty 
                IDateTime timeFrom = TDateTimeFactory.createDateTime().asDateOnly();
                timeFrom.setTime(Integer.valueOf(hour), Integer.valueOf(min), 0);
                locTimeFrom = timeFrom;
              }catch( Exception ex){ex.printStackTrace();} //jesli parsowanie nie udalo sie pomin blad
            }
            break;
          // Same HH:MM parsing as type 30, applied to locTimeTo.
          case 31: //10:00 czas do
            if( onefield.getFieldStringValue( "Param2") != null){ //jezeli zdefiniowano czas do
              try{
                String hour = onefield.getFieldStringValue( "Param2").substring( 0, 2); //wyodrebnij z Param2 godzine 
                String min = onefield.getFieldStringValue( "Param2").substring( 3, 5); //wyodrebnij z Param2 minuty 
                IDateTime timeTo = TDateTimeFactory.createDateTime().asDateOnly();
                timeTo.setTime(Integer.valueOf(hour), Integer.valueOf(min), 0);
                locTimeTo = timeTo;
              }catch( Exception ex){ex.printStackTrace();} //jesli parsowanie nie udalo sie pomin blad
            }
            break;
          // Each character position maps to a weekday number counted from 1, and only '1'
          // characters count, so "1111100" gives {1,2,3,4,5}. A null or empty string keeps the
          // current set, and a later type 32 record replaces an earlier one.
          case 32: //1111111 dni tygodnia
            String day = onefield.getFieldStringValue( "Param2");
            if( day != null && !day.equals( "")){//jesli Param2 jest okreslone i nie jest puste
              locDayOfWeek = new HashSet<>(); //nowy zbior
              for( int i=0; i<day.length(); i++){ //dla kazdego znaku
                if( day.substring( i, i+1).equals( "1")) //jesli znak to 1, dodaj dzien tygodnia
                  locDayOfWeek.add( i+1);
              }
            }
            break;
          // Every other parameter type is kept as a TWebParamDiscountRule holding its raw Param1
          // and Param2.
          default:
            paramList.add( new TWebParamDiscountRule(
                    onefield.getFieldIntegerValue( "ParamType").intValue(), 
                    onefield.getFieldIntegerValue( "Param1"), 
                    onefield.getFieldStringValue( "Param2"))); //dodajemy pozostale parametry do listy
        }
      }    
    }
  }
  
  /**
   * Returns true for the six rule types whose type 2 product records are release products; every
   * other rule type returns false.
   */
  private boolean isRuleUseReleaseProduct(IWebLoyaltyDiscountRule.WebLoyaltyRuleType rule){
    switch (rule) {
      case Regula_RabatOdIlosciTow :
      case Regula_KomunikatDlaKasjera:
      case Regula_KuponKwotowyEmisja:
      case Regula_KuponKwotowyRealizacja:
      case Regula_KuponProcentowyEmisja:
      case Regula_KuponProcentowyRealizacja:
        return true;
      default:
        return false;
      }  
  }  
}
