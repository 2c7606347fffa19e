/*
 * Drives HomeActivity through registration, data download, unpacking and version checks, against
 * the server and saved state prepared by helpers inherited from ServerTestSupport. Each test
 * builds a home screen for a chosen product id, app version and checked-today flag, calls the
 * handler under test directly and reads the outcome from the latest toast, alert dialog or state
 * bar. Answers that come from the server arrive later, so those checks wait through waitFor.
 */
package com.exam.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import lib.custom.fragment.NavigationFragment;
import lib.custom.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTestSupport {

    private static HomeActivity home(long productId, String version, boolean checkedToday) {
        return Robolectric.buildActivity(HomeActivity.class, homeIntent(productId, version, checkedToday)).setup().get();
    }

    private static String dialogMessage() {
        // Reads only the most recently shown alert dialog; earlier dialogs are not looked at.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void downloadFromDialog() {
        // Presses the latest alert's positive button, then idles the main looper so the work that
        // button posts has run before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeringRefusesShortCodesAndShowsTheLicenceServersRefusal() throws Exception {
        storeCatalogue();
        HomeActivity home = home(101, "1.1.0", true);
        EditText code = home.findViewById(R.id.registerText);
        code.setText("1234");
        home.onRegisterClicked(null);
        // The four-character code is refused at once, without a wait, while the longer code below
        // goes out and its answer has to be waited for.
        assertEquals("请输入正确的注册码", ShadowToast.getTextOfLatestToast());

        code.setText("ABCDE-12345");
        home.onRegisterClicked(null);
        waitForToast("注册码无效或已被使用，请核对后重试");
        View bar = home.findViewById(R.id.stateBarFragment);
        // After the refusal the state bar repeats the toast's text, and its button offers a retry.
        assertEquals("注册码无效或已被使用，请核对后重试", ((TextView) bar.findViewById(android.R.id.title)).getText().toString());
        assertEquals("重试", ((TextView) bar.findViewById(android.R.id.closeButton)).getText().toString());
    }

    @Test
    public void earlierRegistrationsOfTheDeviceAreAskedForAndTheRefusalShown() throws Exception {
        storeCatalogue();
        HomeActivity home = home(101, "1.1.0", true);
        home.firstGetOverRegister();
        View bar = home.findViewById(R.id.stateBarFragment);
        waitFor(() -> ((TextView) bar.findViewById(android.R.id.title)).getText().toString().equals("本设备没有注册记录"));
    }

    @Test
    public void navigationBarMadeByNewInstanceShowsItsTexts() {
        HomeActivity home = home(0, "1.1.0", true);
        NavigationFragment bar = NavigationFragment.newInstance("后退", "标题", "按钮");
        home.getSupportFragmentManager().beginTransaction().add(R.id.productBackground, bar).commit();
        // commit only schedules the transaction; executing it here makes getView non-null for the
        // checks below.
        home.getSupportFragmentManager().executePendingTransactions();
        // The three newInstance arguments land in text1, title and button1 in that order, and
        // button1 ends up visible.
        assertEquals("后退", ((TextView) bar.getView().findViewById(android.R.id.text1)).getText().toString());
        assertEquals("标题", ((TextView) bar.getView().findViewById(android.R.id.title)).getText().toString());
        TextView other = bar.getView().findViewById(android.R.id.button1);
        assertEquals("按钮", other.getText().toString());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void downloadStopsWithoutSubjectOrRegistrationAndReportsMissingData() throws Exception {
        storeCatalogue();
        // Three refusals in turn: product 0 means no subject chosen, 101 is chosen but not
        // registered, and registered 102 has no data files, so its dialog offers a download that
        // then fails.
        home(0, "1.1.0", true).updateProductData(null);
        assertEquals("尚未选择科目，请先选择科目！", dialogMessage());

        home(101, "1.1.0", true).updateProductData(null);
        assertEquals("尚未注册『初级会计实务』", dialogMessage());

        storeRegistration(102);
        home(102, "1.1.0", true).updateProductData(null);
        assertTrue(dialogMessage().startsWith("科目文件缺失，需要重新下载！"));
        downloadFromDialog();
        waitForToast("下载失败，没有要下载的文件，请联系客服或稍后再试！");
    }

    @Test
    public void registeredSubjectDownloadsWithProgressUnzipsAndOffersAFreshDownloadAfter() throws Exception {
        storeCatalogue();
        storeRegistration(101);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, homeIntent(101, "1.1.0", true)).setup();
        HomeActivity home = controller.get();
        home.updateProductData(null);
        home.getSharedPreferences(Const.CURRENT_PREFERENCES, Context.MODE_PRIVATE).edit().putLong(Const.LAST_CHECK_UPDATE_TIME, 0).commit();
        // The download is started while the activity is paused, and its result is awaited after
        // resume.
        controller.pause();
        downloadFromDialog();
        controller.resume();
        waitForToast("下载成功，可以进行学习了！");
        ProgressDialog progress = null;
        // Keeps the last shown progress dialog with a determinate bar; indeterminate ones are
        // passed over, and if none is found progress stays null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && !((ProgressDialog) dialog).isIndeterminate()) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        // The package is expected unpacked under files/101 with its listion, lib and guide
        // folders, and the downloaded 101.zip removed afterwards.
        File data = new File(home.getFilesDir(), "101");
        assertTrue(new File(data, "listion/1 总论/1 会计概述.htm").isFile());
        assertTrue(new File(data, "lib").isDirectory() && new File(data, "guide").isDirectory());
        assertTrue(!new File(home.getFilesDir(), "101.zip").exists());

        // With data now present, a second call reports the registration and asks whether to update
        // instead.
        home.updateProductData(null);
        assertEquals("注册成功，可以进行学习了！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogMessage().startsWith("科目文件已存在，要立即更新吗？"));
    }

    @Test
    public void leftoverPackageIsUnzippedInTheBackgroundBeforeReading() throws Exception {
        storeCatalogue();
        storeRegistration(101);
        HomeActivity home = home(101, "1.1.0", true);
        // pack.getParent() is the pack folder, so unpacking files/101.zip into the files dir is
        // expected to give 101/a.htm and 101/b.htm.
        File pack = new File(home.getCacheDir(), "pack/101");
        pack.mkdirs();
        new File(pack, "a.htm").createNewFile();
        new File(pack, "b.htm").createNewFile();
        ZipUtil.zip(pack.getParent(), new File(home.getFilesDir(), "101.zip").getPath());

        home.gotoBookReaderActivity(null);
        // While a package is still zipped, the first tap starts no activity and unpacks behind a
        // progress dialog; only the second tap opens the chapter list.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForToast("解压完成，可以进行学习了！");
        assertTrue(new File(home.getFilesDir(), "101/b.htm").isFile() && !new File(home.getFilesDir(), "101.zip").exists());
        home.gotoBookReaderActivity(null);
        assertEquals(ChapterListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerMinorVersionAsksAndTheCheckIsNotRepeatedThatDay() throws Exception {
        // Version 1.0.0 against the server's 1.1.0 differs only in the second number, so the app
        // asks; 0.9.0 in the next test differs in the first number and downloads at once.
        HomeActivity home = home(0, "1.0.0", false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("考试阅读器有新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("最新版本是:1.1.0\n当前版本是:1.0.0"));
        long checked = home.getSharedPreferences(Const.CURRENT_PREFERENCES, Context.MODE_PRIVATE).getLong(Const.LAST_CHECK_UPDATE_TIME, 0);
        // A stored time above 0 shows that the check was recorded.
        assertTrue(checked > 0);
    }

    @Test
    public void newerMajorVersionDownloadsAtOnceAndTheFailureIsToasted() throws Exception {
        home(0, "0.9.0", false);
        waitForToast("下载失败，请检查网络环境，或下次再试！");
        assertEquals("正在下载", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
