/*
 * Plain JUnit tests of RegisterInfo.isValid, of Product's validity and expiry text, and of
 * Product's JSON parsing. RegisterInfo.serverTimeValue is static, so resetServerTime puts it back
 * to 0 after each test; otherwise the value set in one test would carry into the next.
 */
package com.exam.reader.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class ProductTest {
    /**
     * Only the two times the validity checks read are set.
     */
    private static RegisterInfo registration(long valid, long expire) {
        RegisterInfo info = new RegisterInfo();
        info.validTime = new Date(valid);
        info.expireTime = new Date(expire);
        return info;
    }

    @After
    public void resetServerTime() {
        RegisterInfo.serverTimeValue = 0;
    }

    @Test
    public void registrationCoversFromAfterItsStartUpToItsEnd() {
        // The valid time itself is excluded and the expire time included, so (1000, 2000] counts
        // as covered.
        RegisterInfo info = registration(1000, 2000);
        assertFalse(info.isValid(1000));
        assertTrue(info.isValid(1001));
        assertTrue(info.isValid(2000));
        assertFalse(info.isValid(2001));
    }

    @Test
    public void productIsValidWhileAnyRegistrationCoversTheServerTime() {
        // With no registrations, the product is invalid and its expiry text is a fixed fallback.
        Product product = new Product();
        assertFalse(product.isValid());
        assertEquals("未知", product.getExpireString());

        long now = System.currentTimeMillis();
        // One registration ended a day ago and one ends in a day, so the product is valid at
        // serverTimeValue 0. A value of two days turns that into false. The expiry text still
        // shows the later expiry date as yyyy-MM-dd.
        product.infos = new ArrayList<>(Arrays.asList(registration(0, now - 86400000L), registration(0, now + 86400000L)));
        assertTrue(product.isValid());
        RegisterInfo.serverTimeValue = 2 * 86400000L;
        assertFalse(product.isValid());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(now + 86400000L)), product.getExpireString());
    }

    @Test
    public void catalogueEntryReadsItsTypeAndUpdateTime() throws Exception {
        // subject_type 1 gives PRODUCT, a missing subject_pid gives -1, and update_time is parsed
        // into a Date. An unparsable update_time does not throw, and no subject_type gives
        // CATEGORY.
        Product subject = new Product(new JSONObject("{subject_id:5, subject_type:1, update_time:'2026-09-01 08:00:00.0'}"));
        assertEquals(Product.Type.PRODUCT, subject.type);
        assertEquals(-1, subject.pid);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-09-01 08:00"), subject.updateTime);
        assertEquals(Product.Type.CATEGORY, new Product(new JSONObject("{update_time:'bad'}")).type);
    }
}
