/*
 * Copies shop details from an IShopInfo into a string map under keys made of the section prefix
 * plus an underscore field name; prefix "hdr" gives "hdr_uf_ShopName". Newlines in the shop name
 * become spaces.
 */
package pl.com.galnolix.documentprinting.templates;

import java.util.HashMap;

import pl.com.galnolix.retail.shopinfo.IShopInfo;

public class TShopInfoFormat {

    static public void fillFields(String sectionPrefix, HashMap<String, String> map, IShopInfo shopInfo) {
        map.put(sectionPrefix + "_uf_ShopName", shopInfo.getName().replace("\n", " "));
        map.put(sectionPrefix + "_uf_ShopPostalCode", shopInfo.getZIPCode());
        map.put(sectionPrefix + "_uf_ShopNip", shopInfo.getNip());
        map.put(sectionPrefix + "_uf_ShopBankName", shopInfo.getBankName());
        map.put(sectionPrefix + "_uf_ShopBankAccountNo", shopInfo.getBankAccount());
        map.put(sectionPrefix + "_uf_ShopPhone", shopInfo.getPhoneNumber());

        // Two combined keys join street with city and bank name with account, separated by a comma
        // and a space.
        map.put(sectionPrefix + "_uf_ShopAddress", shopInfo.getUlicaDomLokal() + ", " + shopInfo.getMiastoPoczta());
        map.put(sectionPrefix + "_uf_ShopBankAccount", shopInfo.getBankName() + ", " + shopInfo.getBankAccount());
    }
}
