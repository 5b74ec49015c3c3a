/*
 * Checks, under a plain Robolectric Application, that the supplier and shop customer types resolve
 * to the strings "Dostawca" and "Sklep".
 */
package pl.com.galnolix.android.db.product;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ECustomerTypeTest {

    @Test
    public void supplierAndShopShowTheirOwnNames() {
        // The application context turns each constant's resource id into its text.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Dostawca", context.getString(ECustomerType.v03_SUPPLIER.getNameResId()));
        assertEquals("Sklep", context.getString(ECustomerType.V04_SHOP.getNameResId()));
    }
}
