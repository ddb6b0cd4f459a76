package com.fenvidex.businesscardreader;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between the tests of one sandbox, and the app keeps its
 * shared state in statics that only their first construction sets. Each test clears them when
 * it ends, so that the next test's Application sets them up afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetAppState() throws Exception {
        setStatic(CrmData.class, "instance", null);
        setStatic(CrmData.class, "context", null);
        setStatic(CrmData.class, "curCrmLogInfo", null);
        setStatic(DBManager.class, "instance", null);
        setStatic(AmazonUtil.class, "syncManager", null);
        setStatic(GoogleHelper.class, "instance", null);
        setStatic(GoogleHelper.class, "emailAccount", "");
        setStatic(Billing.class, "billingPtr", null);
        setStatic(Billing.class, "totalCount", -1);
        setStatic(Billing.class, "usedCount", -1);
        // FileProvider keeps each authority's roots, and so the folders of the test that first used it
        setStatic(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        GlobalVariables.isHubspotOwnerIdRequest = false;
        GlobalVariables.amoCrmCustomField = "";
        GlobalVariables.bitrix24FolderIdNumber = -1;
        GlobalVariables.lastReklamaShowItem = -1;
        setStatic(MainBaseActivity.class, "fileNameReklama", "");
        ErrorLog.Clear();
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
