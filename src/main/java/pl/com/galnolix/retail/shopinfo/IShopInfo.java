/*
 * Declares read and write access to a shop's descriptive data, mostly strings, plus an integer
 * role and shop number. asUdr exports the data as a UdrStruct and duplicate returns another
 * IShopInfo. Every getter has a setter except getUlicaDomLokal and getMiastoPoczta. setRola takes
 * a boxed Integer while getRola returns an int, so handling of null is left to implementations.
 */
package pl.com.galnolix.retail.shopinfo;

import pl.com.galnolix.udr.UdrStruct;

public interface IShopInfo {
    UdrStruct asUdr();
    IShopInfo duplicate();
    String getName();
    String getShortName();
    String getStreet();
    String getHouse();
    String getApartment();
    String getUlicaDomLokal();
    String getCity();
    String getZIPCode();
    String getPoczta();
    String getMiastoPoczta();
    String getGmina();
    String getPowiat();
    String getWojewodztwo();
    String getPhoneNumber();
    String getFax();
    String getNip();
    String getBankName();
    String getBankAccount();
    int getRola();
    String getEmail();
    int getShopNumber();

    void setName(String name);
    void setShortName(String name);
    void setStreet(String street);
    void setHouse(String house);
    void setApartment(String apartment);
    void setCity(String city);
    void setZIPCode(String zipCode);
    void setPoczta(String poczta);
    void setGmina(String gmina);
    void setPowiat(String powiat);
    void setWojewodztwo(String wojewodztwo);
    void setPhoneNumber(String phoneNumber);
    void setFax(String fax);
    void setNip(String nip);
    void setBankName(String bankName);
    void setBankAccount(String bankAccount);
    void setRola(Integer rola);
    void setEmail(String email);
    void setShopNumber(int shopNumber);
}
