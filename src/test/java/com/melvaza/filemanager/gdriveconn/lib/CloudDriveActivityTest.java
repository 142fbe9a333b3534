/*
 * Robolectric tests of CloudDriveActivity in three states: signed out (login screen), signed in
 * (account email and a drive card), and offline. open() sets the active network's capabilities
 * before building the activity. signIn() stores a real Google Sign-In account by driving the
 * library's hub activity, so the activity sees that account when it is created. Started intents
 * and toasts are read through Robolectric shadows, and tearDown signs out so that an account does
 * not carry into the next test.
 */
package com.melvaza.filemanager.gdriveconn.lib;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.melvaza.filemanager.R;
import com.melvaza.filemanager.TestSupport;
import com.melvaza.filemanager.lib.GDriveDebugViewActivity;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudDriveActivityTest {
    /**
     * Exact toast text expected for every action while offline.
     */
    private static final String OFFLINE = "Your network seems off! Please check it and try again.";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears any account stored by signIn() or the login flow; idling the main looper lets
        // work that signOut posts there run before TestSupport.reset().
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.reset();
    }

    @Test
    public void signedOutShowsLoginAndHandlesSignInResult() {
        CloudDriveActivity activity = open(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlLoginScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cvGdrive).getVisibility());

        activity.findViewById(R.id.btnLogin).performClick();
        // The login button starts Google's sign-in hub for a result with request code 100.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Empties the started-intent queue so that assertDriveViewStarted reads the intent started
        // in response to the result below, not the sign-in request.
        shadowOf(activity).clearNextStartedActivities();

        // RESULT_OK opens the drive view even with empty data; RESULT_CANCELED with null data only
        // toasts and starts nothing.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertDriveViewStarted(activity);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("login required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInShowsEmailOpensDriveAndDeleteSignsOut() throws Exception {
        // Signs in before the activity is built, so the activity shows the account from its first
        // layout.
        signIn("ann@example.com");
        ActivityController<CloudDriveActivity> controller = open(true);
        CloudDriveActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoginScreen).getVisibility());
        assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        activity.findViewById(R.id.cvGdrive).performClick();
        assertDriveViewStarted(activity);

        activity.findViewById(R.id.ivDelete).performClick();
        // The delete icon signs out and recreates the activity, so the controller ends up holding
        // a new instance; the wait covers the time until that happens.
        TestSupport.waitUntil(() -> controller.get() != activity);
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        CloudDriveActivity recreated = controller.get();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.rlLoginScreen).getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.cvGdrive).getVisibility());
    }

    @Test
    public void offlineActionsOnlyToast() {
        CloudDriveActivity activity = open(false).get();
        // The toast record is reset for each button, so the latest toast comes from that click
        // alone.
        for (int id : new int[] {R.id.cvGdrive, R.id.ivDelete, R.id.btnLogin}) {
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    private ActivityController<CloudDriveActivity> open(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = null;
        if (online) {
            caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
            shadowOf(caps).addCapability(NET_CAPABILITY_NOT_SUSPENDED);
        }
        // Null capabilities on the active network model offline; online adds internet, validated
        // and not-suspended.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return Robolectric.buildActivity(CloudDriveActivity.class).setup();
    }

    private static void assertDriveViewStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // If nothing was started, started is null and the check fails with a NullPointerException.
        assertEquals(GDriveDebugViewActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Signs in through the library's own hub activity, as Google Play services would answer it. */
    private void signIn(String email) throws Exception {
        Intent intent = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent()
                .setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, intent).setup().get();
        // The hub asks for a result on the request's behalf; the test captures that request and
        // answers it as Play services would.
        IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        // SignInAccount's constructor is not public, so reflection builds one that carries the
        // email and an account made from it.
        Constructor<SignInAccount> ctor = SignInAccount.class
                .getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        ctor.setAccessible(true);
        SignInAccount account = ctor.newInstance(email, GoogleSignInAccount.fromAccount(new Account(email, "com.google")), "id");
        // The hub reads the account from the "signInAccount" extra and stores it; the wait below
        // covers that being stored asynchronously.
        shadowOf(hub).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("signInAccount", account));
        TestSupport.waitUntil(() -> GoogleSignIn.getLastSignedInAccount(app) != null);
        assertEquals(email, GoogleSignIn.getLastSignedInAccount(app).getEmail());
    }
}
