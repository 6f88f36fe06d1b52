package com.huawei.fusionhome.solarmate.activity.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.testutil.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import standin.http.HttpStandIn;

/**
 * The app-version check the start makes off the inverter's Wi-Fi (Robolectric's default: a mobile network), against the
 * HTTP stand-in; the saved server address (url.txt in the app's files) points it at the stand-in's port.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePresenterTest {
    @Rule public TemporaryFolder root = new TemporaryFolder();
    /**
     * Set by serve or directly by a test; it stays null when a test starts no server, hence the
     * null check in stop.
     */
    private HttpStandIn server;
    private LoadingActivity loading;

    @After public void stop() {
        if (server != null) server.stop();
    }

    /** Launcher → LoadingActivity with storage granted. */
    private LoadingActivity start() {
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Feeds the storage request (request code 1) back as granted, in place of the user's
        // answer to the system dialog.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private void check(String latest, String mustUpgrade) throws Exception {
        AppDriver.saveUpdateServer(serve(latest, mustUpgrade) + "/na/appversion");
        loading = start();
    }

    /** Serves the latest version at /na/appversion; returns the stand-in's address. */
    private String serve(String latest, String mustUpgrade) throws Exception {
        server = new HttpStandIn(root.getRoot(), "127.0.0.1", 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        // One download entry pointing at /apk/app.apk with the given version; the answer lists it
        // twice.
        String dl = "{\"url\":\"" + base + "/apk/app.apk\",\"version\":\"" + latest + "\"}";
        root.newFolder("na");
        // mustUpgrade is spliced in right after the downLoadUrl array, so an empty string adds no
        // must-upgrade list, and callers pass a leading comma plus the JSON member to add one.
        Files.write(new File(root.getRoot(), "na/appversion").toPath(), ("{\"interfaceVersion\":1,\"appLatestVersionInfo\":[{\"downLoadUrl\":["
                + dl + "," + dl + "]" + mustUpgrade + "}],\n}\n").getBytes("UTF-8"));
        // The download is saved under external storage, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return base;
    }

    @Test
    public void newerVersionIsOfferedAndItsDownloadProgressShowsInTheDialog() throws Exception {
        // 50000 bytes with one non-zero byte, so the later byte comparison also fails on a file of
        // the right size that is all zeros.
        byte[] apk = new byte[50000];
        apk[7] = 42;
        root.newFolder("apk");
        Files.write(new File(root.getRoot(), "apk/app.apk").toPath(), apk);
        check("3.1.00.006", "");
        AppDriver.waitFor("the update offer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        // A visible "later" button marks the offer as optional.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.rl_later).getVisibility());
        assertEquals(loading.getString(R.string.update_tips, "3.1.00.006"),
                ((TextView) offer.findViewById(R.id.tv_content)).getText().toString());
        offer.findViewById(R.id.rl_update).performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        TextView percent = progress.findViewById(R.id.tv_progress);
        // The download is expected at FusionHome/Apk/FusionHome_<version>.apk on external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "FusionHome/Apk/FusionHome_3.1.00.006.apk");
        // The install path ends by killing the app's own process, so that kill is the signal that
        // the download and install step are done.
        AppDriver.waitFor("the install", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        AppDriver.idle();
        // Idling first lets the last progress update reach the dialog before 100% is checked.
        assertEquals("100%", percent.getText().toString());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The install is started as an activity whose intent carries the apk MIME type.
        Intent install = shadowOf(loading).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aFailedDownloadGoesOnToTheMainScreen() throws Exception {
        check("3.1.00.006", "");                       // no apk/app.apk: the download answers 404
        AppDriver.waitFor("the update offer", () -> ShadowDialog.getLatestDialog() != null);
        // Accepting the offer starts the download, and its failure must still lead on to
        // GateActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_update).performClick();
        AppDriver.waitFor("the main screen", () -> loading.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstCheckSavesTheServerAddressForLaterStarts() throws Exception {
        server = new HttpStandIn(root.getRoot(), "127.0.0.1", 0);
        server.start();
        String address = "http://127.0.0.1:" + server.getPort() + "/na/appversion";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "url.txt");
        saved.delete();                                 // a first start: nothing saved yet
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        UpdatePresenter presenter = new UpdatePresenter();
        // The presenter is attached to the running screen and called directly, outside the
        // start-up flow.
        presenter.attach(loading);
        presenter.getAppVer(address);
        // Read right after getAppVer returns, so the address must already be in url.txt when the
        // call ends.
        assertEquals(address, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void anAddressOnSharedStorageIsNotAsked() throws Exception {
        String base = serve("3.1.00.006", "");
        AppDriver.saveUpdateServer(base + "/none/appversion");  // the app's own setting: no answer there
        File shared = new File(Environment.getExternalStorageDirectory(), "FusionHome/url.txt"); // any app may write here
        shared.getParentFile().mkdirs();
        // The shared file names the working address. The test passes only if the app keeps its own
        // /none setting, gets no answer and moves on to the main screen.
        Files.write(shared.toPath(), (base + "/na/appversion").getBytes("UTF-8"));
        loading = start();
        AppDriver.waitFor("the main screen", () -> loading.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedVersionInsideTheMustUpgradeRangeForcesTheUpdate() throws Exception {
        check("3.1.00.006", ",\"mustUpgradeVersionList\":[{\"minVersion\":\"3.1.00.004\",\"maxVersion\":\"3.1.00.005\"}]");
        AppDriver.waitFor("the update offer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The later button is gone and the text is the enforce tip, which leaves update as the
        // only choice.
        assertEquals(View.GONE, offer.findViewById(R.id.rl_later).getVisibility());
        assertEquals(loading.getString(R.string.update_enforce_tips),
                ((TextView) offer.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void noNewerVersionOrNoAnswerGoesOnToTheMainScreen() throws Exception {
        // Not newer than the installed version, so there is no offer.
        check("3.1.00.005", "");
        AppDriver.waitFor("the main screen", () -> loading.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        new File(root.getRoot(), "na/appversion").delete(); // no answer
        LoadingActivity second = start();
        AppDriver.waitFor("the main screen", () -> second.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
