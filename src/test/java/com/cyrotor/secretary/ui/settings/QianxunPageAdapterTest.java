package com.cyrotor.secretary.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Only the merchant's own https page is opened as a checkout: another scheme, host, port or user info is refused. */
@RunWith(RobolectricTestRunner.class)
public class QianxunPageAdapterTest {
    @Test
    public void onlyTheMerchantsHttpsPageIsTrusted() {
        assertTrue(QianxunPageAdapter.trusted("https://www.qianxun1688.com/links/SO1"));
        for (String url : new String[]{null, "http://www.qianxun1688.com/links/SO1", "https://qianxun1688.com/links/SO1",
                "https://www.qianxun1688.com:443/links/SO1", "https://a@www.qianxun1688.com/links/SO1"}) {
            assertFalse(url, QianxunPageAdapter.trusted(url));
        }
    }
}
