/*
 * Holds one product record and converts it between forms: a UdrStruct row read by setVariables,
 * SQL insert and update text with matching parameters, and a UdrStruct for server export. The
 * database constructor also resolves the VAT rate and loads descriptions, gastro attributes and
 * set elements by productId. Each SQL text must be paired with its own binder: toSQLInsert and
 * toSQLUpdate with toSQLInsertParams, and the ForStatement texts with bindValues using the same
 * update and autoKey flags. validate checks name, descriptions, default barcode and prices, and
 * the image and additional barcodes are loaded lazily and cached.
 */
package pl.com.galnolix.android.db.product;

import static pl.com.galnolix.android.application.TApp.getContext;
import static pl.com.galnolix.sqldb.TSqlDbNamedFactory.createParam;
import static pl.com.galnolix.stela.tools.TTools.strSplit;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.ZERO;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.createNumber;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.dataexchange.IScserverExportable;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.IDatabase.EItemsFields;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.stela.tools.TListOfIntegers;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Obiekt opisujący towar i usługę
 */
public class TProductItem implements IScserverExportable {

  /**
   * 0 marks a product with no stored row, so getAdditionalBarcodes returns an empty list without
   * querying when productId is null or 0.
   */
  private Integer productId = 0;                // identyfikator towaru
  private boolean isActive = true;              // czy towar jest aktywny
  private String name = "";                     // nazwa
  private String nameAbbrev = "";               // nazwa skrócona
  /**
   * Integer so setVariables can leave it null when the struct lacks GroupId; bindValues unboxes it
   * through getGroupId and needs it set.
   */
  private Integer groupId;                      // identyfikator grupy towarów
  /**
   * Null means no linked product; getPackageId maps null to 0 and setPackageId maps 0 or negative
   * ids back to null.
   */
  private Integer packageId;                    // identyfikator powiązanego towaru
  /**
   * setVariables keeps prices to two decimal places and sets them null when the struct lacks the
   * field; validate, bindValues and toUdrScserver call methods on all four, so they must be set
   * first.
   */
  private INumber price1;                       // cena 1
  private INumber price2;                       // cena 2
  private INumber price3;                       // cena 3
  private INumber price4;                       // cena 4
  private String description1;                  // 1 linia opisu
  private String description2;                  // 2 linia opisu
  private String description3;                  // 3 linia opisu
  private String description4;                  // 4 linia opisu
  private String description5;                  // 5 linia opisu
  private String pkwiu = "";                    // pkwiu
  /**
   * Set null by setVariables when the struct has no ProductType, while productTypeValued then
   * keeps its previous value.
   */
  private EProductType productType = EProductType.v00_ARTICLE; // typ
  /**
   * Raw ProductType code. It stays separate from productType so an unknown code is written back
   * unchanged.
   */
  private int productTypeValued = EProductType.v00_ARTICLE.getValue();
  /**
   * The database constructor leaves it null when VatRateId is absent or the lookup fails;
   * toSQLInsertParams, bindValues and toUdrScserver call methods on it.
   */
  private TVatRate vatRate;
  private Integer unitNameId;
  private String defaultBarcode = "";           // kod kreskowy towaru
  private String tangoBarcode = "";             // drugi kod kreskowy

  /**
   * With pml0_Closed, validate rejects a zero price1 unless the product is v06_GASTROSET.
   */
  private EPriceModifyLevel priceModifyLevel =EPriceModifyLevel.pml0_Closed;  // poziomy korekty cen

  private int favorite = 0;
  private String imageLink = "";
  /**
   * -999 is the value both the new-product constructor and setVariables use when no Precission is
   * given.
   */
  private int precission = -999;      // precyzja
  /**
   * Read from the struct but not written back: the insert texts put literal 0 into SoldAmount and
   * SoldValue and the updates leave both columns out.
   */
  private INumber soldAmount = ZERO;  // sprzedana ilość
  private INumber soldValue = ZERO;   // wartość sprzedaży
  private INumber stockAmount = ZERO; // stan magazynowy
  /**
   * Cache filled by getImage on first successful decode and cleared by setImageLink when the link
   * changes.
   */
  private Bitmap imageBitmap = null;
  private boolean isHideOnPos;
  private String externalId;
  private boolean isExisable = false;

  /**
   * Built from one stored string split on '|' when it contains one, otherwise on newlines;
   * toUdrScserver iterates it, so it must be non-null there.
   */
  private String[] gastroAttribs;                         // lista komentarzy do produktu

  /**
   * Evaluated once at class load: 999999 when TApp reports isK17, else 99999; validate rejects any
   * price above it, so 100000 fails unless isK17 holds.
   */
  private final static INumber MAX_PRICE =                // max cena
      createNumber(TApp.getInstance().isK17() ? 999999 : 99999);

  /**
   * Null until getAdditionalBarcodes(IDatabase) loads it or setAdditionalBarcodes assigns it; the
   * no-argument getter can therefore return null.
   */
  private TAdditionalBarcodeList additionalBarcodes = null;

  // elementy receptury, zestawu i wzorca
  private TGastroSetList gastroSetList = null;

  // tablica z drukarkami kuchennymi
  private final TListOfIntegers kitchenPrinterNumber = new TListOfIntegers();

  /**
   * Raw flag string from the ifZestawJakoReceptura field: in the database constructor a '1' at
   * index 0 calls setReceptura and a '1' at index 2 calls setStalaCena on the loaded set list, so
   * "1x1" sets both.
   */
  private String zestawJakoRec;  // czy zestaw jako receptura

  /**
   * Konstruktor dla nowego towaru
   * @param groupId
   * @param unitNameId
   * @param vatRate
   */
  public TProductItem(int groupId, int unitNameId, TVatRate vatRate) {
    // Starts an unsaved product: productId 0, empty texts, zero prices and counters, no linked
    // package and empty attribute and set lists.
    this.groupId = groupId;
    this.packageId = null;
    this.price1 = ZERO;
    this.price2 = ZERO;
    this.price3 = ZERO;
    this.price4 = ZERO;
    this.description1 = "";
    this.description2 = "";
    this.description3 = "";
    this.description4 = "";
    this.description5 = "";
    this.productType = EProductType.v00_ARTICLE;
    this.vatRate = vatRate;
    this.unitNameId = unitNameId;
    this.priceModifyLevel = EPriceModifyLevel.pml0_Closed;
    this.favorite = 0;
    this.imageLink = "";
    this.precission = -999;
    this.soldAmount = ZERO;
    this.soldValue = ZERO;
    this.stockAmount = ZERO;
    this.gastroAttribs = new String[0];
    this.gastroSetList = new TGastroSetList();
    this.externalId = "";
    this.isExisable = false;
    this.zestawJakoRec = "";
  }

  // konstruktory dla istniejącego towaru

    /**
     * Konstruktor dla pobranej struktury
     * @param struct
     * @throws UdrException
     */
    public TProductItem(UdrStruct struct) throws UdrException {
      // Only struct fields are set here, so descriptions, gastroAttribs, vatRate and zestawJakoRec
      // stay null until setItemFields, setVatRate or setGastroAttribs fill them; validate
      // lowercases each description and would need them non-null.
      setVariables(struct);
      this.gastroSetList = new TGastroSetList();
    }

    /**
     * @param struct struktura z zestawem atrybutow towaru
     * @param database baza danych
     * @throws UdrException
     */
    public TProductItem(UdrStruct struct, IDatabase database) throws UdrException {
      // Must run first because the productId it sets is the key for the description and
      // set-element queries below.
      setVariables(struct);

      // Stays null when VatRateId is absent or the lookup throws; the exception is swallowed
      // without logging.
      vatRate = null;
      if (struct.hasField("VatRateId")) {
        try {
          vatRate = database.getVatRateList(true, true, true)
              .getById(struct.getFieldIntegerValue("VatRateId"));
        } catch (EDatabaseException e) {
          // brak stawki VAT
        }
      }
  
      // zapamiętujemy czy towar miał opisy i czy produkt jest gastro
      String descr1 = "";
      String descr2 = "";
      String descr3 = "";
      String descr4 = "";
      String descr5 = "";
      String gastroStr = "";
      String recStr = "";
      
      TGastroSetList elements = null;
      
      // A nonzero DescCount or GastroSetCount triggers the extra query below; zero skips it and
      // leaves the defaults.
      int descCount = struct.getFieldIntegerValue("DescCount");
      int gastroSetCount = struct.getFieldIntegerValue("GastroSetCount");

      // A database error in either query is only printed; values collected before it are kept, so
      // descriptions loaded before a failing set-element query survive and the set list falls back
      // to empty.
      try{
        if (descCount!=0) {
          // pobranie strukturki z opisami
          HashMap<EItemsFields, String> productItemInternalFields =
                 database.getProductItemInternalFields(this.productId);
          // Only the seven listed keys are used; any other key is ignored and a missing key leaves
          // its value as "".
          for (EItemsFields fields : productItemInternalFields.keySet()) {
            switch (fields) {
              case ifDescription1: {
                descr1 = productItemInternalFields.get(EItemsFields.ifDescription1);
                break;
              }
              case ifDescription2: {
                descr2 = productItemInternalFields.get(EItemsFields.ifDescription2);
                break;
              }
              case ifDescription3: {
                descr3 = productItemInternalFields.get(EItemsFields.ifDescription3);
                break;
              }
              case ifDescription4: {
                descr4 = productItemInternalFields.get(EItemsFields.ifDescription4);
                break;
              }
              case ifDescription5: {
                descr5 = productItemInternalFields.get(EItemsFields.ifDescription5);
                break;
              }
              case ifGastroAttribs: {
                gastroStr = productItemInternalFields.get(EItemsFields.ifGastroAttribs);
                break;
              }
              case ifZestawJakoReceptura: {
                recStr = productItemInternalFields.get(EItemsFields.ifZestawJakoReceptura);
                break;
              }
            }
          }
        }
        // The flags come from recStr, which only the description query fills, so with DescCount 0
        // no receptura or fixed-price flag is set even when elements load.
        if (gastroSetCount!=0) {
          elements = database.getProductItemGastroSetElementList(this.productId, this);
  
          // flaga zestaw jako receptura
          if (recStr.length() >= 1) {
            // recStr is checked by length first so a one-character string such as "1" sets
            // receptura without reading index 2.
            if (recStr.substring(0, 1).equalsIgnoreCase("1"))
              elements.setReceptura(true);
          }
          // zestaw o stałej cenie
          if (recStr.length() >= 3) {
            if (recStr.substring(2, 3).equalsIgnoreCase("1"))
              elements.setStalaCena(true);
          }
        }
      } catch (EDatabaseException e2) {
        e2.printStackTrace();
      }
      // Assigned after the try so a failed query still replaces the null fields left by
      // setVariables with the collected values.
      this.description1 = descr1;
      this.description2 = descr2;
      this.description3 = descr3;
      this.description4 = descr4;
      this.description5 = descr5;
      this.zestawJakoRec = recStr;
      // An empty list replaces null when GastroSetCount is 0 or the query failed, so
      // getGastroSetList never returns null from this constructor.
      this.gastroSetList = elements == null? new TGastroSetList() : elements;
      // Null gives an empty array; "a|b" splits on '|', while "a\nb" has no '|' and splits on the
      // newline, each giving two entries.
      this.gastroAttribs = gastroStr == null?  new String[0] :
          gastroStr.contains("|") ? strSplit(gastroStr, "[|]") :
          strSplit(gastroStr, "\n");
    }

    /**
     * ustawia zmienne obiektu
     * @param struct
     * @throws UdrException
     */
    private void setVariables (UdrStruct struct) throws UdrException {
      // Each block takes the struct value when the field exists, else a default; note that names,
      // ids, prices and productType default to null while barcodes and imageLink default to "".
      if (struct.hasField("ProductId"))
        productId = struct.getFieldIntegerValue("ProductId");
      else
        productId = 0;
      if (struct.hasField("IsActive"))
        isActive = struct.getFieldBooleanValue("IsActive");
      else
        isActive = true;
      if (struct.hasField("Name"))
        name = struct.getFieldStringValue("Name");
      else
        name = null;
      if (struct.hasField("AbbrevName"))
        nameAbbrev = struct.getFieldStringValue("AbbrevName");
      else
        nameAbbrev = null;
      if (struct.hasField("GroupId"))
        groupId = struct.getFieldIntegerValue("GroupId");
      else
        groupId = null;
      if (struct.hasField("PackageId"))
        packageId = struct.getFieldIntegerValue("PackageId");
      else
        packageId = null;
      if (struct.hasField("UnitNameId"))
        unitNameId = struct.getFieldIntegerValue("UnitNameId");
      else
        unitNameId= null;
      // productTypeValued keeps the raw code even when createEnum finds no constant, so an unknown
      // type is written back unchanged.
      if (struct.hasField("ProductType")) {
        productTypeValued = struct.getFieldIntegerValue("ProductType");
        productType = EProductType.createEnum(productTypeValued);
      } else
        productType = null;

      if (struct.hasField("Price1"))
        price1 = createNumber(struct.getFieldBigDecimalValue("Price1")).round(2);
      else
        price1 = null;
      if (struct.hasField("Price2"))
        price2 = createNumber(struct.getFieldBigDecimalValue("Price2")).round(2);
      else
        price2 = null;
      if (struct.hasField("Price3"))
        price3 = createNumber(struct.getFieldBigDecimalValue("Price3")).round(2);
      else
        price3 = null;
      if (struct.hasField("Price4"))
        price4 = createNumber(struct.getFieldBigDecimalValue("Price4")).round(2);
      else
        price4 = null;

      // A present but null barcode is stored as "" so validate can call isEmpty on defaultBarcode.
      if (struct.hasField("Barcode_DefaultBarcode")) {
        String barcode = struct.getFieldStringValue("Barcode_DefaultBarcode");
        defaultBarcode = barcode == null ? "" : barcode;
      } else
        defaultBarcode = "";

      if (struct.hasField("Barcode_TangoBarcode")) {
        String barcode = struct.getFieldStringValue("Barcode_TangoBarcode");
        tangoBarcode = barcode == null ? "" : barcode;
      } else
        tangoBarcode = "";
      // tablica drukarek kuchennych
      if (struct.hasField("KitchenPrinterNumbers")) {
        // Entries are appended to kitchenPrinterNumber without clearing it; setVariables is only
        // called from constructors, where the list starts empty.
        String strWithNumbers = struct.getFieldStringValue("KitchenPrinterNumbers");
        kitchenPrinterNumber.addAll(strWithNumbers);
    }
      // zgodność wsteczna: pojedyncza drukarka, gdy brak tablicy; 0 oznacza brak drukarki
      if (struct.hasField("KitchenPrinterNumber") && kitchenPrinterNumber.size()==0) {
        Integer value = struct.getFieldIntegerValue("KitchenPrinterNumber");
        if (value != null && value != 0)
          kitchenPrinterNumber.add(value);
      }
      // A missing level falls back to pml0_Closed, which makes validate require a nonzero price1.
      if (struct.hasField("PriceModifyLevel"))
        priceModifyLevel = EPriceModifyLevel.createEnum(struct.getFieldIntegerValue("PriceModifyLevel"));
      else
        priceModifyLevel = EPriceModifyLevel.pml0_Closed;

      if (struct.hasField("Favorite"))
        favorite = struct.getFieldIntegerValue("Favorite");
      else
        favorite = 0;
      //external id
      if (struct.hasField("ExternalId"))
        externalId = struct.getFieldStringValue("ExternalId");
      else
        externalId = "";

      if (struct.hasField("ImageLink")) {
        String link = struct.getFieldStringValue("ImageLink");
        imageLink = link == null ? "" : link;
      } else
        imageLink = "";

      if (struct.hasField("Precission"))
        precission = struct.getFieldIntegerValue("Precission");
      else
        precission = -999;

      if (struct.hasField("SoldAmount"))
        soldAmount = createNumber(struct.getFieldBigDecimalValue("SoldAmount"));
      else
        soldAmount = ZERO;

      if (struct.hasField("SoldValue"))
        soldValue = createNumber(struct.getFieldBigDecimalValue("SoldValue"));
      else
        soldValue = ZERO;

      if (struct.hasField("StockAmount"))
        stockAmount = createNumber(struct.getFieldBigDecimalValue("StockAmount"));
      else
        stockAmount = ZERO;

      // Unlike the other fields, a missing Pkwiu keeps the current value, and a null one becomes
      // "".
      if (struct.hasField("Pkwiu"))
        pkwiu = struct.getFieldStringValue("Pkwiu");
      if (pkwiu == null)
        pkwiu = "";

      // A null boolean from the struct is treated as false here and for hideonpos below.
      if (struct.hasField("IsExisable")){
        Boolean isPortion = struct.getFieldBooleanValue("IsExisable");
        isExisable = isPortion == null ? false : isPortion;
      } else
        isExisable = false;
    
      if (struct.hasField("hideonpos")){
        Boolean hideOnPos =  struct.getFieldBooleanValue("hideonpos");
        isHideOnPos = hideOnPos == null ? false : hideOnPos;
      } else 
        isHideOnPos = false;
    }

    public Integer getProductId() {
            return productId;
    }
    public boolean getIsActive() {
        return isActive;
    }
    public String getName() {
        return name;
    }
    /**
     * Private; only bindValues uses it, binding AbbrevName as a string, so nameAbbrev must be
     * non-null there.
     */
    private String getNameAbbrev() {
        return nameAbbrev;
    }
    public Integer getUnitNameId() {
        return unitNameId;
    }
    public Integer getGroupId() {
        return groupId;
    }
    /**
     * Maps no linked product to 0, which bindValues writes into PackageId.
     */
    public int getPackageId() {
        return packageId == null ? 0 : packageId;
    }
    public EPriceModifyLevel getPriceModifyLevel() {
        return priceModifyLevel;
    }
    public INumber getPrice1() {
        return price1;
    }
    public INumber getPrice2() {
        return price2;
    }
    public INumber getPrice3() {
        return price3;
    }
    public INumber getPrice4() {
        return price4;
    }
    public String getDescription1() {
        return description1;
    }
    public String getDescription2() {
        return description2;
    }
    public String getDescription3() {
        return description3;
    }
    public String getDescription4() {
        return description4;
    }
    public String getDescription5() {
        return description5;
    }
    public String getPkwiu() {
        return pkwiu;
    }
    public TVatRate getVatRate() {
        return vatRate;
    }
    public EProductType getProductType() {
        return productType;
    }
    /**
     * Raw stored type code, which may differ from productType.getValue() after setVariables read
     * an unknown or missing type.
     */
    public int getProductTypeValued() {
        return productTypeValued;
    }
    public String getDefaultBarcode() {
        return defaultBarcode;
    }
    public String getTangoBarcode() {
      return tangoBarcode;
    }
    public String[] getGastroAttribs() {
      return gastroAttribs;
    }
    /**
     * Returns the backing list itself, so changes through it alter what is saved and exported.
     */
    public List<Integer> getKitchenPrinterNo() {
     return this.kitchenPrinterNumber;
    }
    /**
     * Replaces the contents rather than the list, keeping the final field shared with earlier
     * getKitchenPrinterNo callers.
     */
    public void setKitchenPrinterNo(List<Integer> kitchenPrinterNo) {
      this.kitchenPrinterNumber.clear();
      this.kitchenPrinterNumber.addAll(kitchenPrinterNo);
    }

    public Integer getFavorite() {
      return favorite;
    }

    public String getImageLink() {
      return imageLink;
    }

    public int getPrecission() {
      return precission;
    }

    public INumber getSoldAmount() {
      return soldAmount;
    }

    public INumber getSoldValue() {
      return soldValue;
    }

    public INumber getStockAmount() {
      return stockAmount;
    }

    public void setStockAmount(INumber stockAmount) {
      this.stockAmount = stockAmount;
    }

    public Bitmap getImage() {
      if (imageBitmap == null && !imageLink.isEmpty() && imageLink.startsWith("file://")) {
      // obrazek z pliku lokalnego, wczytywany przy pierwszym użyciu
      imageBitmap = BitmapFactory.decodeFile(imageLink.substring(7));
        if (imageBitmap == null) {
          String msg = String.format("Brak pliku obrazka: %s, towaru %s o kodzie %s.",
              getImageLink(), getName(), getDefaultBarcode());
          TApp.getEventJournal().logEvent(Level.WARNING, msg);
        }
      }
      return imageBitmap;
    }

    public String getExternalId() {
      return externalId;
    }

    public boolean getIsExisable() {
      return isExisable;
    }

    public void setExisable(boolean exisable) {
      isExisable = exisable;
    }

    /**
     * Loads once and caches; later calls return the cached list even if the database changed.
     */
    public TAdditionalBarcodeList getAdditionalBarcodes(IDatabase database) throws EDatabaseException {
      if (this.additionalBarcodes == null) {
        if (this.productId == null || this.productId==0)
          this.additionalBarcodes = new TAdditionalBarcodeList();
        else  
          this.additionalBarcodes = database.getAdditionalBarcodeList(productId, false);
      }
      return this.additionalBarcodes;
    }

    /**
     * Zwraca wczytaną wcześniej listę kodów dodatkowych
     * @return lista kodów dodatkowych lub null
     */
    public TAdditionalBarcodeList getAdditionalBarcodes() {
                return additionalBarcodes;
            }

    /**
     * Ustawia listę kodów dodatkowych
     * @param additionalBarcodes
     */
    public void setAdditionalBarcodes(TAdditionalBarcodeList additionalBarcodes) {
                this.additionalBarcodes = additionalBarcodes;
            }

    public void setProductId (int id) {
        productId = id;
    }

    public void setActive (boolean active) {
      isActive = active;
    }

    public void setName (String nam) {
      name = nam;
    }
    
    public void setNameAbbrev (String nam) {
      nameAbbrev = nam;
    }

    public void setPrice1 (INumber price) {
      price1 = price;
    }
    public void setPrice2 (INumber price) {
      price2 = price;
    }
    public void setPrice3 (INumber price) {
      price3 = price;
    }
    public void setPrice4 (INumber price) {
      price4 = price;
    }
    public void setGroupId(int grpId) {
      groupId = grpId;
    }
    /**
     * Values of 0 or below clear the link, matching getPackageId's use of 0 for none.
     */
    public void setPackageId(int id) {
      if (id<=0)
        packageId = null;
      else
        packageId = id;
    }

  /**
   * Parses the same keys as the database constructor: descriptions missing from the map become "",
   * and gastroAttribs is split the same way; it does not touch gastroSetList or apply the
   * receptura flags.
   */
  public void setItemFields(HashMap<EItemsFields, String> itemFields) {

    // zapamiętujemy czy towar miał opisy i czy produkt jest gastro
    String descr1 = "";
    String descr2 = "";
    String descr3 = "";
    String descr4 = "";
    String descr5 = "";
    String gastroStr = "";
    String recStr = "";
    for (EItemsFields key: itemFields.keySet()){
      switch (key){
        case ifDescription1:{
          descr1 = itemFields.get(EItemsFields.ifDescription1) ;
          break;
        }
        case ifDescription2:{
          descr2 = itemFields.get(EItemsFields.ifDescription2) ;
          break;
        }
        case ifDescription3:{
          descr3 = itemFields.get(EItemsFields.ifDescription3) ;
          break;
        }
        case ifDescription4:{
          descr4 = itemFields.get(EItemsFields.ifDescription4) ;
          break;
        }
        case ifDescription5:{
          descr5 = itemFields.get(EItemsFields.ifDescription5) ;
          break;
        }
        case ifGastroAttribs:{
          gastroStr = itemFields.get(EItemsFields.ifGastroAttribs) ;
          break;
        }
        case ifZestawJakoReceptura: {
          recStr = itemFields.get(EItemsFields.ifZestawJakoReceptura);
          break;
        }
      }
    }
    this.description1 = descr1;
    this.description2 = descr2;
    this.description3 = descr3;
    this.description4 = descr4;
    this.description5 = descr5;
    this.zestawJakoRec = recStr;
    
    this.gastroAttribs = gastroStr == null?  new String[0] :
      gastroStr.contains("|") ? strSplit(gastroStr, "[|]") :
      strSplit(gastroStr, "\n");
    
  }

    public void setDescription1 (String descr) {
        description1 = descr;
    }
    public void setDescription2 (String descr) {
            description2 = descr;
        }
    public void setDescription3 (String descr) {
            description3 = descr;
        }
    public void setDescription4 (String descr) {
            description4 = descr;
        }
    public void setDescription5 (String descr) {
            description5 = descr;
        }
    public void setPkwiu (String pkwiuStr) {
        pkwiu = pkwiuStr;
    }
    /**
     * Keeps the raw code in step with the enum; type must be non-null because getValue is called
     * on it.
     */
    public void setProductType(EProductType type) {
    productType = type;
    productTypeValued = type.getValue();
    }
    public void setVatRate(TVatRate rate) {
        vatRate = rate;
    }
    public void setUnitNameId(int id) {
        unitNameId = id;
    }
    /**
     * Only a default barcode is stored; with isDefault false the call changes nothing.
     */
    public void setBarcode (String barcode, boolean isDefault) {
      if (isDefault)
        defaultBarcode = barcode;
    }
    public void setTangoBarcode (String barcode) {
      this.tangoBarcode = barcode;
    }
    public void setPriceModifyLevel(EPriceModifyLevel level) {
      priceModifyLevel = level;
    }

    public void setFavorite(int favorite) {
      this.favorite = favorite;
    }

    /**
     * The cached bitmap is dropped only when the link changes, so the next getImage decodes the
     * new file; link must be non-null because getImage calls isEmpty on it.
     */
    public void setImageLink(String link) {
      if (!imageLink.equals(link))
        imageBitmap = null;
      imageLink = link;
    }

    public void setPrecission(int precission) {
      this.precission = precission;
    }
    
    public void setExternalId (String s) {
      externalId = s;
    }

    public TGastroSetList getGastroSetList() {
      return gastroSetList;
    }
    
    public void setGastroSetList (TGastroSetList elements) {
      gastroSetList = elements;
    }

    public void setGastroAttribs(String[] attribs) {
      this.gastroAttribs = attribs;
    }

    public boolean isHideOnPos() {
      return isHideOnPos;
    }

  /**
   * Zwraca zapytanie wstawiające nowy rekord
   * @param autoKey
   * @return
   */
  public String toSQLInsert(boolean autoKey) {

    String fields = "IsActive, %sGroupId, PackageId, UnitNameId, VatRateId, Name, AbbrevName, " +
        "Price1, Price2, Price3, Price4, ProductType, Pkwiu, KitchenPrinterNumber, KitchenPrinterNumbers, PriceModifyLevel, " +
        "IsExisable, Creation, LastUpdate, Favorite, ImageLink, Precission, SoldAmount, SoldValue, " +
        "StockAmount, StockBlocked, HideOnPos, ExternalId";
    String values = ":IsActive, %s:GroupId, :PackageId, :UnitNameId, :VatRateId, :Name, :AbbrevName, "  +
      ":Price1, :Price2, :Price3, :Price4, :ProductType, :Pkwiu, :KitchenPrinterNumber, :KitchenPrinterNumbers, :PriceModifyLevel, " +
      ":IsExisable, GETDATE(), GETDATE(), :Favorite, :ImageLink, :Precission, 0, 0, " +
      ":StockAmount, 0, :HideOnPos, :ExternalId";
    return String.format("INSERT INTO Product (" + fields + ") VALUES (" + values + ")",
      autoKey ? "ProductId, ": "", autoKey ? ":ProductId, " :"");
  }
  /**
   * The four %s slots take the optional ProductId column, its "?, " placeholder and the two
   * strftime expressions; passing strftime as an argument keeps its %Y, %m and the like from being
   * read as format specifiers.
   */
  public String toSQLInsertForStatement(boolean autoKey) {

    String fields =  "IsActive, %sGroupId, PackageId, UnitNameId, VatRateId, Name, AbbrevName, " +
        "Price1, Price2, Price3, Price4, ProductType, Pkwiu, KitchenPrinterNumber, KitchenPrinterNumbers, " +
        "PriceModifyLevel, IsExisable, Creation, LastUpdate, Favorite, ImageLink, Precission, SoldAmount, " +
        "SoldValue, StockAmount, StockBlocked, HideOnPos, ExternalId";
    // 23 placeholders, or 24 with autoKey, in the order bindValues binds them; literal 0 fills
    // SoldAmount, SoldValue and StockBlocked.
    String values = "?, %s?, ?, ?, ?, ?, ?, "  +
            "?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, %s, %s, ?, ?, ?, 0, 0, " +
            "?, 0, ?, ?";
    String creationDate = "strftime('%Y-%m-%d %H:%M:%f', 'now')";
    String lastUpdateDate = "strftime('%Y-%m-%d %H:%M:%f', 'now')";
    return String.format("INSERT INTO Product (" + fields + ") VALUES (" + values + ")",
        autoKey ? "ProductId, ": "", autoKey ? "?, " :"", creationDate, lastUpdateDate);
  }

  /**
   * The same list serves insert and update. ProductId feeds either the autoKey insert or the
   * update's WHERE clause. vatRate and priceModifyLevel must be non-null.
   */
  public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams() {
    ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

    params.add(createParam("ProductId", productId));
    params.add(createParam("IsActive", isActive ? 1 : 0));
    params.add(createParam("GroupId", groupId));
    params.add(createParam("PackageId", packageId));
    params.add(createParam("UnitNameId", unitNameId));
    // Calls getId on vatRate, so a product whose VAT lookup failed cannot produce parameters.
    params.add(createParam("VatRateId", vatRate.getId()));
    params.add(createParam("Name", name));
    params.add(createParam("AbbrevName", nameAbbrev));
    params.add(createParam("Price1", price1));
    params.add(createParam("Price2", price2));
    params.add(createParam("Price3", price3));
    params.add(createParam("Price4", price4));
    params.add(createParam("ProductType", productTypeValued));
    params.add(createParam("Pkwiu", pkwiu));
    // Legacy single-printer column gets the first printer or 0 when the list is empty; the full
    // list follows as text in KitchenPrinterNumbers.
    params.add(createParam("KitchenPrinterNumber", kitchenPrinterNumber.size() == 0 ? 0
        : kitchenPrinterNumber.get(0)));
    params.add(createParam("KitchenPrinterNumbers", kitchenPrinterNumber.toString()));
    params.add(createParam("PriceModifyLevel", priceModifyLevel.getValue()));
    params.add(createParam("IsExisable", isExisable ? 1 : 0));
    params.add(createParam("Favorite", favorite));
    params.add(createParam("ImageLink", imageLink));
    params.add(createParam("Precission", precission));
    // SoldAmount and SoldValue are supplied although neither the insert, which writes 0, nor the
    // update text names them.
    params.add(createParam("SoldAmount", soldAmount));
    params.add(createParam("SoldValue", soldValue));
    params.add(createParam("StockAmount", stockAmount));
    params.add(createParam("HideOnPos", isHideOnPos ? 1 : 0));
    params.add(createParam("ExternalId", externalId));

    return params;
  }
  
  /**
   * Binds one row for toSQLInsertForStatement or toSQLUpdateForStatement. The index counts from 1
   * and advances only for fields that have a placeholder. Group, unit, VAT rate, name,
   * abbreviation, prices, price modify level, pkwiu, image link and external id must
   * all be non-null here, because they are unboxed or bound as strings.
   */
  public void bindValues (SQLiteStatement stmt, boolean update, boolean autoKey) {
    // Clears values left from a previous row so the reused statement binds only this product.
    stmt.clearBindings();
    int i = 1;
    // isActive
    stmt.bindLong(i++, getIsActive() ? 1 : 0);                    //IsActive
    // The id slot exists only in the autoKey insert text, so update and autoKey must match the
    // text the statement was compiled from.
    if (!update && autoKey) { stmt.bindLong(i++, getProductId()); } //ProductId
    stmt.bindLong(i++, getGroupId());                           //GroupId
    stmt.bindLong(i++, getPackageId());                         //PackageId
    stmt.bindLong(i++, getUnitNameId());                        //UnitNameId
    stmt.bindLong(i++, getVatRate().getId());                   //VatRateId
    stmt.bindString(i++, getName());                            //Name
    stmt.bindString(i++, getNameAbbrev());                      //AbbrevName
    stmt.bindDouble(i++, getPrice1().asDouble());               //Price1
    stmt.bindDouble(i++, getPrice2().asDouble());               //Price2
    stmt.bindDouble(i++, getPrice3().asDouble());               //Price3
    stmt.bindDouble(i++, getPrice4().asDouble());               //Price4
    // Raw code rather than productType, so an unknown type survives the save.
    stmt.bindLong(i++, productTypeValued);                      //ProductType
    stmt.bindString(i++, getPkwiu());                           //Pkwiu
    stmt.bindLong(i++, kitchenPrinterNumber.size()== 0 ? 0 : kitchenPrinterNumber.get(0)); //KitchenPrinterNumber
    stmt.bindString(i++, kitchenPrinterNumber.toString());      //KitchenPrinterNumbers
    stmt.bindLong(i++, getPriceModifyLevel().getValue());       //PriceModifyLevel
    stmt.bindLong(i++, getIsExisable() ? 1 : 0);                //IsExisable
    stmt.bindLong(i++, getFavorite());                          //Favorite
    stmt.bindString(i++, getImageLink());                       //ImageLink
    stmt.bindLong(i++, getPrecission());                        //Precission
    stmt.bindDouble(i++, getStockAmount().asDouble());          //StockAmount
    stmt.bindLong(i++, isHideOnPos() ? 1 : 0);                  //HideOnPos
    stmt.bindString(i++, getExternalId());                      //ExternalId
    // After the 23 field binds i is 24, the WHERE placeholder of toSQLUpdateForStatement; with
    // update true the autoKey flag has no effect.
    if (update) { stmt.bindLong(i, getProductId()); }              //ProductId for WHERE ProductId = .?.
  }

  public ArrayList<ISqlDbStatementNamedParam> toSQLUpdateParams() {
    // The same list serves the update because it carries ProductId for the WHERE clause and every
    // column named in toSQLUpdate.
    return toSQLInsertParams();
  }

  /**
   * Pobiera zbiór pól wraz z typami potrzebnych dla zapytania
   * @return mapa parametrów wraz z typami
   */
  public static HashMap<String, FieldType> getFields() {
    HashMap<String, FieldType> result = new HashMap<>();

    result.put("ProductId", FieldType.INTEGER);
    result.put("IsActive", FieldType.BOOLEAN);
    result.put("Name", FieldType.STRING);
    result.put("AbbrevName", FieldType.STRING);
    result.put("UnitNameId", FieldType.INTEGER);
    result.put("GroupId", FieldType.INTEGER);
    result.put("PackageId", FieldType.INTEGER);
    result.put("ProductType", FieldType.INTEGER);
    result.put("Pkwiu", FieldType.STRING);
    result.put("VatRateId", FieldType.INTEGER);

    result.put("Price1", FieldType.BIGDECIMAL);
    result.put("Price2", FieldType.BIGDECIMAL);
    result.put("Price3", FieldType.BIGDECIMAL);
    result.put("Price4", FieldType.BIGDECIMAL);

    result.put("Barcode_DefaultBarcode", FieldType.STRING);
    result.put("Barcode_TangoBarcode", FieldType.STRING);
    result.put("KitchenPrinterNumber", FieldType.INTEGER);
    result.put("KitchenPrinterNumbers", FieldType.STRING);

    result.put("PriceModifyLevel", FieldType.INTEGER);
    result.put("IsExisable", FieldType.BOOLEAN);

    result.put("DescCount", FieldType.INTEGER);
    result.put("GastroSetCount", FieldType.INTEGER);
    result.put("Favorite", FieldType.INTEGER);
    result.put("ImageLink", FieldType.STRING);
    result.put("Precission", FieldType.INTEGER);
    result.put("SoldAmount", FieldType.BIGDECIMAL);
    result.put("SoldValue", FieldType.BIGDECIMAL);
    result.put("StockAmount", FieldType.BIGDECIMAL);
    result.put("HideOnPos", FieldType.BOOLEAN);
    result.put("ExternalId", FieldType.STRING);

    return result;
  }

  /**
   * Parameters for toSQLInsertDefaultBarcode; ProductId must already hold the saved product's id
   * for the barcode row to point at it.
   */
  public ArrayList<ISqlDbStatementNamedParam> toSQLInsertParamsDefaultBarcode() {
    ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

    params.add(createParam("ProductId", productId));
    params.add(createParam("Code",  defaultBarcode));
    params.add(createParam("CodeTango",  tangoBarcode));
    return params;
  }

  /**
   * Binding order Code, ProductId, CodeTango follows the placeholder order of
   * toSQLInsertDefaultBarcodeForStatement; all three slots are rebound on each call, so no
   * clearing is needed.
   */
  public void bindValuesDefaultBarcode(SQLiteStatement stmt) {

    int i = 1;
    stmt.bindString(i++, getDefaultBarcode());
    stmt.bindLong(i++, getProductId());
    stmt.bindString(i++, getTangoBarcode());
  }

  /**
   * Checks run in a fixed order and the first failure is thrown with a localized message and a tag
   * naming the failing field; name and all descriptions must be non-null because they are read
   * with isEmpty and toLowerCase.
   */
  public void validate() throws EValidateException {

    if (name.isEmpty()) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_nameCannotBeEmpty),
      EValidateTagProduct.vt0_Name.getValue());
    }
    // The empty-message exception from validateVulgarisms is replaced here with a message and tag
    // for the specific field.
    try {
      validateVulgarisms(name);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_nameContainsVulgarisms),
      EValidateTagProduct.vt0_Name.getValue());
    }
    try {
      validateVulgarisms(description1);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_fieldContainsVulgarisms),
       EValidateTagProduct.vt0_Description1.getValue());
    }
    try {
      validateVulgarisms(description2);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_fieldContainsVulgarisms),
          EValidateTagProduct.vt0_Description2.getValue());
    }
    try {
      validateVulgarisms(description3);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_fieldContainsVulgarisms),
         EValidateTagProduct.vt0_Description3.getValue());
    }
    try {
      validateVulgarisms(description4);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_fieldContainsVulgarisms),
       EValidateTagProduct.vt0_Description4.getValue());
    }
    try {
      validateVulgarisms(description5);
    } catch (EValidateException ev) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_fieldContainsVulgarisms),
          EValidateTagProduct.vt0_Description5.getValue());
    }
    // nie sprawdzamy tangoBarcode bo on może być pusty
    if (defaultBarcode.isEmpty()) {
      throw new EValidateException(getContext().getString(R.string.pitem_ver_barcodeCannotBeEmpty),
      EValidateTagProduct.vt0_Barcode.getValue());
    }

    // A zero price1 is allowed only for gastro sets or when the price may be corrected at sale: a
    // zero-priced article with pml0_Closed fails, the same article with any other level passes.
    if ((this.productType != EProductType.v06_GASTROSET)
      && price1.isZero() && priceModifyLevel==EPriceModifyLevel.pml0_Closed) {
        throw new EValidateException(getContext().getString(R.string.pitem_ver_price1CannotBeZero),
       EValidateTagProduct.vt0_Price1.getValue());
      }

    // Uses compareTo greater than zero, so a price exactly equal to MAX_PRICE is accepted.
    if (price1.compareTo(MAX_PRICE)>0)
      throw new EValidateException(getContext().getString(R.string.pitem_ver_priceTooBig),
          EValidateTagProduct.vt0_Price1.getValue());

    if (price2.compareTo(MAX_PRICE)>0)
      throw new EValidateException(getContext().getString(R.string.pitem_ver_priceTooBig),
          EValidateTagProduct.vt0_Price2.getValue());

    if (price3.compareTo(MAX_PRICE)>0)
      throw new EValidateException(getContext().getString(R.string.pitem_ver_priceTooBig),
         EValidateTagProduct.vt0_Price3.getValue());

    if (price4.compareTo(MAX_PRICE)>0)
      throw new EValidateException(getContext().getString(R.string.pitem_ver_priceTooBig),
      EValidateTagProduct.vt0_Price4.getValue());

  }

  /**
   * Sprawdza, czy tekst nie zawiera niedozwolonych słów
   * @param s
   * @throws EValidateException
   */
  @SuppressLint("DefaultLocale")
  private void validateVulgarisms(String s) throws EValidateException  {

    final String[] prohibitedWords = {"chuj", "cipa", "jeba", "dupa", "kurw", "pierdo",
        "pizd", "pi\u017ad\u017a", "skurw", "wyjeb", "zajeb", "zapierd", "fuck", " ass"};

    s = s.toLowerCase();
    for (String item : prohibitedWords) {
      if (s.contains(item))
        throw new EValidateException("");      // powód ustala wywołujący
    }
  }

    @Override
    public String toString() {
        // Returns the name, which is null when the loaded struct had no Name field.
        return name;
    }

    @Override
    public UdrStruct toUdrScserver(IDatabase db) throws UdrException, EDatabaseException {
        TBasicUdrStruct result = new TBasicUdrStruct();

        result.addIdentifierValue("ProductId", TUdrIdFactory.createIdFactory().createFromInt(productId));
        TProductGroup groupItem = db.getProductGroupList(true,false,true, true, false).getById(groupId);
        result.addStringValue("AsortymentId", groupItem != null ? groupItem.getExternalId() : "");

        TUnitName unit = db.getUnitNameList(true, true, true).getById(unitNameId);
        TBasicUdrStruct unitName = new TBasicUdrStruct();
        unitName.addStringValue("ExternalId", unit != null ? unit.getExternalId() : "");
        result.addStructValue("UnitName", unitName);


      // VAT is exported as the rate's integer value in text form, not as its database id; vatRate
      // must be non-null here.
      result.addStringValue("VatRateExternalId", String.valueOf(vatRate.asIntValue()));

      // towar powiązany
      if (packageId!=null && packageId> 0) {
        try {
          TProductItem pack = db.getProductItem(packageId,
                  new EItemsFields[]{EItemsFields.ifExternalId});
          String packageExtId = pack.getExternalId();
          result.addStringValue("PackageExternalId", packageExtId);
        } catch (EDatabaseException e1) {
          e1.printStackTrace();
        }
      }

      result.addStringValue("Name", name);
        result.addStringValue("AbbrevName", nameAbbrev);
        // The raw type code is exported, and isFuel is true only for v04_FUEL; IsDeleted is the
        // inverse of isActive.
        result.addIntegerValue("Type", productTypeValued);

        result.addBooleanValue("isFuel", productType == EProductType.v04_FUEL);
        result.addBooleanValue("IsDeleted", !isActive);
        result.addStringValue("Description1", description1);
        result.addStringValue("Description2", description2);
        result.addStringValue("Description3", description3);
        result.addStringValue("Description4", description4);
        result.addStringValue("Description5", description5);
        result.addStringValue("PKWIU", pkwiu);

        // All four prices must be non-null, since asBigDecimal is called on each.
        result.addBigDecimalValue("Price1Brutto", price1.asBigDecimal());
        result.addBigDecimalValue("Price2Brutto", price2.asBigDecimal());
        result.addBigDecimalValue("Price3Brutto", price3.asBigDecimal());
        result.addBigDecimalValue("Price4Brutto", price4.asBigDecimal());

        result.addIntegerValue("IsExisable", isExisable ? 1: 0);
        // The categories table is always exported empty, and isWeightRequired and
        // isQuantityRequired are always false.
        result.addTableValue("categories", new TBaseUdrTable(FieldType.STRING));
        result.addIntegerValue("KitchenPrinterNumber", kitchenPrinterNumber.size()== 0 ? 0 : kitchenPrinterNumber.get(0));

        result.addIntegerValue("PriceModifyLevel", priceModifyLevel.getValue());
        result.addBooleanValue("isWeightRequired", false);
        result.addBooleanValue("isQuantityRequired", false);
        result.addStringValue("DefaultBarcode", defaultBarcode);

        TBaseUdrTable barcodes = new TBaseUdrTable(FieldType.STRUCT);
        // Queried fresh from the database on every export; each barcode converts itself with a
        // null database argument.
        TAdditionalBarcodeList barcodeList = db.getAdditionalBarcodeList(productId,true);
        for (TAdditionalBarcode item : barcodeList.getElements()) {
            barcodes.addElement(item.toUdrScserver(null));
        }
        result.addTableValue("Barcodes", barcodes);

      TBaseUdrTable gastroComments = new TBaseUdrTable(FieldType.STRING);
      // Throws if gastroAttribs is null, as after the struct-only constructor without
      // setItemFields or setGastroAttribs.
      for (String str : gastroAttribs) gastroComments.addElement(str);
      result.addTableValue("GastroComments", gastroComments);


      // składniki wzorca zestawu
      if (getProductType() == EProductType.v06_GASTROSET && !getExternalId().isEmpty()) {
        TBaseUdrTable skladniki = new TBaseUdrTable(FieldType.STRUCT);
        for (TGastroSetElement el : getGastroSetList().getElements()) {
          TBasicUdrStruct skladnik = new TBasicUdrStruct();
          skladnik.addIntegerValue("TowIdWzorca", Integer.parseInt(getExternalId()) );
          skladnik.addIntegerValue("Kolejnosc", el.getOrdinal());
          skladnik.addBigDecimalValue("Cena", el.getPrice().round(2).asBigDecimal());
          skladnik.addIntegerValue("Aktywny", 1);
          skladnik.addIntegerValue("WyborWielu", el.isMultiSelected() ? 1 : 0);
          // Each component is stamped with the current time at export, not a stored change time.
          skladnik.addDateValue("Zmiana", TDateTimeFactory.createDateTime().getTime());
          skladnik.addIntegerValue("CzyDodatek", 0);
          skladnik.addBigDecimalValue("Ilosc", el.getQuantity().asBigDecimal());
          skladnik.addStringValue("Nazwa", el.getName());
          skladnik.addIntegerValue("Obowiazkowy", el.isObligatory() ? 1 : 0);
          skladnik.addIntegerValue("RozneCeny", el.isDifferentPrice() ? 1 : 0);

          TBaseUdrTable towarySkladnik = new TBaseUdrTable(FieldType.STRUCT);
          for (TGastroSetProduct prod: el.getGastroSetProducts().getElements()){
            TBasicUdrStruct product = new TBasicUdrStruct();
            // Each product in a component is loaded only for its external id, which is likewise
            // parsed as an integer for TowIdProduktu.
            TProductItem prodItem = db.getProductItem(prod.getProductId(),
                    new EItemsFields[]{EItemsFields.ifExternalId});

            product.addIntegerValue("CenaZKartyTow", prod.isPriceFromProduct() ? 1 : 0);
            product.addBigDecimalValue("Ilosc", prod.getQuantity().asBigDecimal());
            product.addIntegerValue("Kolejnosc", prod.getListOrdinal());
            product.addBigDecimalValue("Cena", prod.getPrice().round(2).asBigDecimal());
            product.addIntegerValue("TowIdProduktu",Integer.parseInt(prodItem.getExternalId()));
            product.addIntegerValue("Domyslny", prod.isDefault() ? 1 : 0);

            towarySkladnik.addElement(product);
          }
          skladnik.addTableValue("TowarySkladnika", towarySkladnik);
          skladniki.addElement(skladnik);
        }
    
        result.addTableValue("SkladnikiWzorca", skladniki);
      }

      // Unlike the single KitchenPrinterNumber field above, this table carries every assigned
      // printer in list order.
      TBaseUdrTable printerTable = new TBaseUdrTable(FieldType.INTEGER);
      for (Integer number: kitchenPrinterNumber){
        printerTable.addElement(number);
      }
      result.addTableValue("KitchenPrinterNumberTab", printerTable);

      return result;
    }

  public String getZestawJakoRec () {
    return zestawJakoRec;
  }
  
  public String toSQLInsertDefaultBarcode() {
    // Named-parameter text filled by toSQLInsertParamsDefaultBarcode; IsDefault, Multiplier,
    // ProductName and PriceLevel are fixed literals.
    return "INSERT INTO Barcode(Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango" +
        ") VALUES (:Code, :ProductId, 1, 1.0000, '', 1, :CodeTango)";
  }
  public String toSQLInsertDefaultBarcodeForStatement() {
    // Positional twin of the text above, bound by bindValuesDefaultBarcode in Code, ProductId,
    // CodeTango order.
    return "INSERT INTO Barcode(Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel,CodeTango" +
        ") VALUES (?, ?, 1, 1.0000, '', 1, ?)";
  }

  public String toSQLUpdate() {
    // Uses toSQLUpdateParams; LastUpdate is set by GETDATE() while Creation, SoldAmount, SoldValue
    // and StockBlocked are left unchanged.
    return "UPDATE Product SET IsActive = :IsActive, GroupId = :GroupId, PackageId = :PackageId, " +
        "UnitNameId = :UnitNameId, VatRateId = :VatRateId, Name = :Name, AbbrevName = :AbbrevName, " +
        "Price1 = :Price1, Price2 = :Price2, Price3 = :Price3, Price4 = :Price4, ProductType = :ProductType, " +
        "Pkwiu = :Pkwiu, KitchenPrinterNumber = :KitchenPrinterNumber, KitchenPrinterNumbers = :KitchenPrinterNumbers, " +
        "PriceModifyLevel = :PriceModifyLevel, IsExisable = :IsExisable, " +
        "LastUpdate = GETDATE(), Favorite = :Favorite, ImageLink = :ImageLink, Precission = :Precission, " +
        "StockAmount = :StockAmount, HideOnPos = :HideOnPos, ExternalId = :ExternalId " +
        "WHERE ProductId = :ProductId";
  }

  public String toSQLUpdateForStatement() {
    // 24 placeholders with ProductId last for the WHERE clause, bound by bindValues(stmt, true,
    // autoKey); the strftime literal is safe here because no String.format is applied.
    return "UPDATE Product SET IsActive = ?, GroupId = ?, PackageId = ?, " +
        "UnitNameId = ?, VatRateId = ?, Name = ?, AbbrevName = ?, " +
        "Price1 = ?, Price2 = ?, Price3 = ?, Price4 = ?, ProductType = ?, " +
        "Pkwiu = ?, KitchenPrinterNumber = ?, KitchenPrinterNumbers = ?, " +
        "PriceModifyLevel = ?, IsExisable = ?, " +
        "LastUpdate = strftime('%Y-%m-%d %H:%M:%f', 'now'), Favorite = ?, ImageLink = ?, Precission = ?, " +
        "StockAmount = ?, HideOnPos = ?, ExternalId = ? " +
        "WHERE ProductId = ?";
  }
}
