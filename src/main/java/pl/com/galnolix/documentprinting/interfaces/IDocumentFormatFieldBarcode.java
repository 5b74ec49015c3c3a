package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentFormatFieldBarcode extends IDocumentFormatFieldBase {

    public enum Rotation {
        rot0, rot90, rot180, rot270
    }

    public enum BcdType {
        EAN8, EAN13, CODE39, CODE128
    }

     BcdType getBcdType();

     /**
      * Wysokość paska w pikselach
      * @return wysokość paska
      */
     int getHeight();

     /**
      * Wielkość najwęższej kreski paska kodu w pikselach
      * @return wielkość najwęższej kreski w pikselach
      */
     double getStrapWidth();

     Rotation getRotation();

     /**
      * Czy opis kodu ma być drukowany pod linią kodu
      * @return true - opis drukowany jest pod linią kodu
      */
     boolean isEanDescriptionUnder();
}
