/*
 * Implements the PC-Loyalty coupon payment service: each createTransaction call hands out a new
 * TPCLCpTransaction, fixed flags report its capabilities, issuing and balance checks are refused,
 * and the icon images load on first request. The two cached images are its only state.
 */
package pl.com.galnolix.coupons.pcl;

import java.io.IOException;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.androshared.TAndroSharedTools;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtService;
import pl.com.galnolix.coupons.ICouponsPmtTransaction;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Serwis obsługi bonów PC-Loyalty.
 *
 *
 */
public class TPCLService implements ICouponsPmtService {

    /**
     * Returned by getName and equal to the unique name in TPCLCpConfigurableDevice.
     */
    public static final String serviceName = "PCLCouponsPmtService"; //$NON-NLS-1$

    @Override
    public void dispose() {
    }

    @Override
    public ICouponsPmtTransaction createTransaction(String transactionId) {
        // Each call yields a separate, empty transaction holding a reference to this service.
        return new TPCLCpTransaction(this);
    }

    @Override
    public ICouponsPmtCoupon issueCoupon(String cuponNameId, INumber amount, String scPin, String serviceDescription)
            throws ECouponsException {
        // Issuing is not supported: every call throws with the localized unsupported-function
        // message.
        throw new ECouponsException(Messages.getInstance().getString("TPCLService.Funkcja_nieobslugiwana"), false); //$NON-NLS-1$
    }

    @Override
    public INumber checkCouponBalance(String couponId, String scPin) throws ECouponsException {
        // Balance checks are refused the same way, with the same message.
        throw new ECouponsException(Messages.getInstance().getString("TPCLService.Funkcja_nieobslugiwana"), false); //$NON-NLS-1$
    }

    @Override
    public String getDescription() {
        return "PC-Loyalty"; //$NON-NLS-1$
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isValueOfCouponNeeded() {
        return false;
    }

    @Override
    public boolean isKeyboardEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return serviceName;
    }

    /**
     * Cached images, null until the first successful read.
     */
    private JavaAwt_Image img64 = null;
    private JavaAwt_Image img200 = null;

    @Override
    public JavaAwt_Image getImageIcon64x64() {
        // A failed read prints the stack trace and returns null; the field stays null, so the next
        // call tries again.
        if (img64 == null) {
            try {
                img64 = TAndroSharedTools.readImage(TPCLService.class, "/pl/com/galnolix/coupons/pcl/CpBonyDemo_64x64.png"); //$NON-NLS-1$
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return img64;
    }

    @Override
    public JavaAwt_Image getImageLogo200x200() {
        // Same lazy loading and retry after a failed read as the 64x64 icon.
        if (img200 == null) {
            try {
                img200 = TAndroSharedTools.readImage(TPCLService.class, "/pl/com/galnolix/coupons/pcl/CpBonyDemo_200x200.png"); //$NON-NLS-1$
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return img200;
    }

}
