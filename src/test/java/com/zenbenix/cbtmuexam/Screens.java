/*
 * Test helpers that walk the app's screens in Robolectric the way a user would: each new activity
 * is built from the intent the previous one started. They also read what the screens show, what
 * the store holds and what the preferences hold. Every action ends by running the paused main
 * looper until it is idle, so posted work, listeners and dialogs have finished before the caller
 * checks anything, and pause moves the looper's clock on for delayed work. The helpers build on
 * each other: launch and next give single screens, and register, logIn and dashboard chain them
 * into whole flows.
 */
package com.zenbenix.cbtmuexam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/** Drives the app as a user does: from the launcher, each screen opened by the one before it. */
final class Screens {

    private Screens() {
    }

    /**
     * Builds the activity that the package manager lists as the launcher entry, which is the first
     * screen a user sees.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens the screen that the given one started last, with the intent it was started with. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each started screen is opened
        // once, and a second call sees the screen started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // The intent must name its component explicitly, because the target class is loaded by
        // that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and the visible step, so the screen is fully shown
        // before idle() runs what it posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span, which covers work the app posts with a delay.
     */
    static void pause(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String newUsername() {
        // A random eight-character suffix gives each test its own teacher document, so tests that
        // share the store never meet a name another test has taken.
        return "teacher" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Launches the app and taps the teacher card: gives the login screen, or the dashboard of a teacher logged in. */
    static Activity teacherCard() throws Exception {
        Activity role = launch();
        click(role, R.id.cv_choosing_teacher);
        return next(role);
    }

    /** Registers a teacher from the launcher: role screen, login screen, register screen; gives the login screen it opens. */
    static Activity register(String username, String password, String url) throws Exception {
        Activity login = teacherCard();
        click(login, R.id.bt_register);
        Activity register = next(login);
        type(register, R.id.et_username, username);
        // Gives the register screen's delayed check of the typed username time to run before the
        // other fields are filled in.
        pause(500);
        type(register, R.id.et_password, password);
        type(register, R.id.et_pass_verif, password);
        type(register, R.id.et_school_name, "SMA Negeri 1");
        type(register, R.id.et_nama_guru, "Budi");
        type(register, R.id.et_link, url);
        click(register, R.id.bt_login);
        return next(register);
    }

    static Activity logIn(Activity login, String username, String password) throws Exception {
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        return next(login);
    }

    /** A new teacher, registered and logged in: gives the dashboard. */
    static Activity dashboard(String username) throws Exception {
        return logIn(register(username, "secret123", "exam.example.org"), username, "secret123");
    }

    /** The teacher's document as the store holds it now. */
    static DocumentSnapshot stored(String username) {
        // The one-element array lets the lambda hand its snapshot back. The listener stays
        // registered, and the result is the latest value delivered by the time idle() returns, or
        // null if none arrived.
        final DocumentSnapshot[] found = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection("users").document(username)
                .addSnapshotListener((value, error) -> found[0] = value);
        idle();
        return found[0];
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
    }

    static void loseNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once there is no active network info, DetectConnection.isNetworkStatusAvialable returns
        // false for the rest of the test.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Opens the student entry from the launcher; the system shows Dexter's screen, which asks for the camera. */
    static Activity studentEntry(boolean grantCamera) throws Exception {
        Activity role = launch();
        click(role, R.id.cv_choosing_student);
        Activity entry = next(role);
        // The entry screen at once starts the permission screen, and that screen's recorded
        // request supplies the code and the permissions to answer with.
        Activity ask = next(entry);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Only one answer is sent, which fits a request for the camera alone.
        int answer = grantCamera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        // Clears the permission screen's started intents so they do not linger; the tests carry on
        // with the entry screen.
        shadowOf(ask).clearNextStartedActivities();
        idle();
        return entry;
    }

    /** Shows the dashboard's QR code and gives its image. */
    static Bitmap qrCode(Activity dashboard) {
        click(dashboard, R.id.show_barcode);
        // The code's ImageView is looked for inside the window of the latest dialog.
        return ((BitmapDrawable) find(dialog().getWindow().getDecorView(), ImageView.class).getDrawable()).getBitmap();
    }

    /** The first view of the given type that is shown in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order. A matching view that is not shown is skipped, but
        // its children are still searched, and null comes back when nothing matches.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        // Presses the latest dialog's positive button, then lets its effects run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
