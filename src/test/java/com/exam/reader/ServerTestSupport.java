package com.exam.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.exam.reader.db.UserDataBaseHelper;
import com.exam.reader.module.Product;
import com.exam.reader.module.RegisterInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stub.ReaderServer;

/**
 * Starts the server stand-in of stubs/ for the tests of a class, and sets the app up as a user's
 * earlier steps would have.
 */
public abstract class ServerTestSupport {
    private static ReaderServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReaderServer(new File("stubs/data"));
        server.start(ReaderServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The stand-in's catalogue, stored as ProductActivity stores it. */
    protected static void storeCatalogue() throws Exception {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/subjects/elvavia.json").toPath()), StandardCharsets.UTF_8));
        ArrayList<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            products.add(new Product(array.getJSONObject(i)));
        }
        new UserDataBaseHelper(context()).updateSubjects(products, new ArrayList<Product>());
    }

    /** A registration valid from yesterday for a year, stored as a successful register would. */
    protected static void storeRegistration(long productId) {
        RegisterInfo info = new RegisterInfo();
        info.productID = productId;
        info.imei = "imei";
        info.card = "card-" + productId;
        info.createTime = new Date(System.currentTimeMillis() - 86400000L);
        info.validTime = info.createTime;
        info.expireTime = new Date(System.currentTimeMillis() + 365 * 86400000L);
        new UserDataBaseHelper(context()).insertRegisterInfo(info);
    }

    /** HomeActivity's start from the loading screen, with the subject chosen earlier. */
    protected static Intent homeIntent(long productId, String version, boolean checkedToday) {
        context().getSharedPreferences(Const.CURRENT_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(Const.CURRENT_PRODUCT, productId)
                .putLong(Const.LAST_CHECK_UPDATE_TIME, checkedToday ? System.currentTimeMillis() : 0)
                .putBoolean(Const.NOT_FIRST, true).commit();
        return new Intent(context(), HomeActivity.class).putExtra(Const.APP_NAME, "考试阅读器")
                .putExtra(Const.APP_VERSION, version);
    }
}
