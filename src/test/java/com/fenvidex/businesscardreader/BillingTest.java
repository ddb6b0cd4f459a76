/*
 * Opens the buy screen for a new email whose account on the socket server starts with 10 credits.
 * It checks that the screen lists every store product and that the first is priced at $10.00. An
 * item click with no store reply leaves the pending count at 0 and the server total at 10. A
 * successful purchase response raises the pending count by the product's value. Once it is
 * reported, the server total grows by that amount and the pending count returns to 0.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.socket.SocketStandIn;

/** The buy screen: the store's products; an unpaid purchase changes nothing, a paid one is recorded and reported. */
public class BillingTest extends AppTestBase {

    private Context ctx;
    private SocketStandIn server;
    private String email;
    private BillingActivity screen;
    private ListView products;

    @Before
    public void openTheBuyScreen() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = SocketStandIn.get();
        // The app reaches the socket server through this saved address, so it must be set before
        // the screen opens.
        Crm.savePrefsByKey(ctx, "loc_ip0", server.address());
        // A unique email keeps each test's server account apart from those of other tests.
        email = "buyer." + System.nanoTime() + "@example.com";
        server.setCredits(email, 10);
        GoogleHelper.getInstance().initialGoogleHelper(email);
        screen = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Idling the main looper lets the product list fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        products = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Billing.skusBiz.length, products.getCount());
        assertTrue(String.valueOf(products.getItemAtPosition(0)).contains("$10.00"));
    }

    @Test
    public void anUnpaidPurchaseLeavesTheCreditsAsTheyWere() throws Exception {
        products.performItemClick(products, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Billing.getBuyCount());
        assertEquals(10, server.account(email).total);
    }

    @Test
    public void aPaidPurchaseIsRecordedAndReportedToTheServer() throws Exception {
        // the store is paid here, by test code alone
        PurchasingService.getListener().onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL,
                new UserData("standin-user", "US"), new Receipt("receipt-1", Billing.skusBiz[0], ProductType.CONSUMABLE, false)));
        // The purchase is counted locally at once, by the value that belongs to the bought
        // product.
        assertEquals(Billing.skusValues[0], Billing.getBuyCount());
        // Reporting to the server runs in the background, so the new total and the cleared count
        // are both polled.
        MainScreenTest.waitFor(() -> server.account(email).total == 10 + Billing.skusValues[0]);
        MainScreenTest.waitFor(() -> Billing.getBuyCount() == 0);
    }
}
