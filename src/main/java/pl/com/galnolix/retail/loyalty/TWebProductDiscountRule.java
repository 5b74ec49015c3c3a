/*
 * Holds one product entry of a loyalty rule: identifier, code, record type, quantity, price and
 * Param1. Type, quantity and price have setters so that separate quantity and price records for
 * one product can be merged into a single entry. The two compare methods decide whether two
 * entries name the same product.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public class TWebProductDiscountRule {
  private UdrIdentifier productId;
  private String productCode;
  private Integer type;
  private INumber quantity;
  private INumber price;
  private INumber param1;

  public TWebProductDiscountRule(UdrIdentifier productId, String productCode, Integer type, INumber quantity, INumber price, INumber param1) {
      this.productId = productId;
      this.productCode = productCode;
      this.type = type;
      this.quantity = quantity;
      this.price = price;
      this.param1 = param1;
  }
  
  public UdrIdentifier getProductId(){
    return productId;
  }
  
  public String getProductCode(){
    return productCode;
  }
  
  public Integer getType(){
    return type;
  }
  
  public void setType( Integer type){
    this.type = type;
  }
  
  public INumber getQuantity(){
    return quantity;
  }

  public void setQuantity( INumber quantity){
    this.quantity = quantity;
  }  
  
  public INumber getPrice(){
    return price;
  }  
  
  public void setPrice( INumber price){
    this.price = price;
  }  
  
  public INumber getParam1(){
    return param1;
  }
  
  /**
   * Two entries match when compareUdr returns 0; this entry's productId must be non-null.
   */
  public boolean compareByProductId( TWebProductDiscountRule pdr) throws UdrException{
    return productId.compareUdr(pdr.getProductId()) == 0;
  } 
  
  /**
   * Codes match regardless of letter case, so "abc1" and "ABC1" count as the same product.
   */
  public boolean compareByProductCode( TWebProductDiscountRule pdr) throws UdrException{
    if( productCode.equalsIgnoreCase( pdr.getProductCode())){
      return true;
    }else
      return false;    
  } 
}
