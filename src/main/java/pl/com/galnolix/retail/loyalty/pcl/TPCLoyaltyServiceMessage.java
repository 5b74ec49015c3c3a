/*
 * Builds Polish-language warning texts about loyalty coupons and hands each one to the supplied
 * user interface as a single info message titled "Uwaga". One method reports coupons that the
 * online service left unused. The other merges three separately built sections for invalid,
 * rejected and outweighed coupons. Both stay silent when there is nothing to report, and coupons
 * are joined with ", " in HashSet iteration order, so the listed order is not fixed.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import java.util.HashSet;

import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.stela.tools.TTools;

public class TPCLoyaltyServiceMessage {
    public static void showNotUsedCouponsInfo(HashSet<String> coupons, ILoyaltyUserInterface userInterface){
        String couponsText = "";
        for(String coupon: coupons){
            // Only the first 12 characters go to calculateEAN13Sum and its result is listed; a
            // code shorter than 12 characters throws StringIndexOutOfBoundsException, and a longer
            // one is cut down to 12 first.
            couponsText += TTools.calculateEAN13Sum(coupon.substring(0, 12)) + ", ";
        }
        // Drops the trailing ", " left by the loop, so for two coupons "x, y, " becomes "x, y".
        if(couponsText.length() > 0)
            couponsText = couponsText.substring(0, couponsText.length() - 2);
            
        int messageIndex = 1;
        // One coupon picks the singular wording; two or more pick the plural.
        if(coupons.size() > 1)
            messageIndex = 2;
        String message = (messageIndex == 1? 
                "Serwis lojalnościowy PC-Loyalty online nie wykorzystał następującego kuponu: ": 
                "Serwis lojalnościowy PC-Loyalty online nie wykorzystał następujących kuponów: ");
        message += couponsText + ".";
        // An empty set leaves couponsText empty, so no message is shown.
        if(couponsText.length() > 0)
            userInterface.showInfoMessage("Uwaga", message);
    }
    public static void showInvalidCouponsInfo(HashSet<String> invalidCoupons, HashSet<String> rejectedCoupons, HashSet<String> outweighedCoupons, ILoyaltyUserInterface userInterface){
        String invalidCouponsText = "";
        String invalidCouponsMessage = "";
        for(String coupon: invalidCoupons){
            invalidCouponsText += coupon + ", ";
        }
        if(invalidCouponsText.length() > 0){
            invalidCouponsText = invalidCouponsText.substring(0, invalidCouponsText.length() - 2);
            invalidCouponsMessage = "Wprowadzono nieprawidłowe numery kuponów: " + invalidCouponsText + ".";
        }

        String rejectedCouponsText = "";
        String rejectedCouponsMessage = "";
        for(String coupon: rejectedCoupons){
            rejectedCouponsText += coupon + ", ";
        }
        if(rejectedCouponsText.length() > 0){
            rejectedCouponsText = rejectedCouponsText.substring(0, rejectedCouponsText.length() - 2);
            rejectedCouponsMessage = "Serwis lojalnościowy PC-L nie zaakceptował nastepujących kuponów: " + rejectedCouponsText + ". ";
            if(rejectedCoupons.size() == 1){
                rejectedCouponsMessage += "Kupon został już zrealizowany lub przeterminowany.\n";
            } else 
                rejectedCouponsMessage += "Kupony zostały już zrealizowane lub są przeterminowane. \n";
        }
        
        String outweighedCouponsText = "";
        String outweighedCouponsMessage = "";
        for(String coupon: outweighedCoupons){
            outweighedCouponsText += coupon + ", ";
        }
        if(outweighedCouponsText.length() > 0){
            outweighedCouponsText = outweighedCouponsText.substring(0, outweighedCouponsText.length() - 2);
            outweighedCouponsMessage = "W oparciu o kryterium priorytetu, odrzucone zostaną następujące kupony: " + outweighedCouponsText + ".";
        }
        
        // Sections are concatenated only when at least one is non-empty, and a newline follows
        // each non-empty invalid or rejected section so the parts land on separate lines.
        if(invalidCouponsMessage.length() > 0 || rejectedCouponsMessage.length() > 0 || outweighedCouponsMessage.length() > 0){
            String message = invalidCouponsMessage;
            if(invalidCouponsMessage.length() > 0)
                message += "\n";
            message += rejectedCouponsMessage;
            if(rejectedCouponsMessage.length() > 0)
                message += "\n";
            message += outweighedCouponsMessage;

            userInterface.showInfoMessage("Uwaga", message);
        }
    
    }
}
