/*
 * Robolectric tests of the teacher side, run through the Screens flows against the Firestore store
 * and the MyPref preferences. They cover the role screen, registering, logging in, the dashboard
 * with its tokens, QR code and menu, and the settings screen. Each test makes a fresh random
 * username, so documents from other tests never interfere. The saved "username" preference decides
 * where the teacher card leads: to the login screen when it is absent, to the dashboard when it is
 * present. Several tests rely on this to open a second dashboard or to reach the settings screen.
 * Each flow writes to screens, the store and the preferences, so the tests check all three.
 */
package com.zenbenix.cbtmuexam;

import static com.zenbenix.cbtmuexam.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.cardview.widget.CardView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

    @Test
    public void roleScreenOpensLoginDashboardOrStudentEntryAndBackFinishes() throws Exception {
        Activity role = launch();
        // The launcher entry is the role screen, and both of its cards are shown.
        assertTrue(role instanceof ChoosingRoleActivity);
        assertTrue(((CardView) role.findViewById(R.id.cv_choosing_teacher)).isShown());
        assertTrue(((CardView) role.findViewById(R.id.cv_choosing_student)).isShown());

        click(role, R.id.cv_choosing_teacher);
        assertTrue(next(role) instanceof AdminLoginActivity);
        // With a saved username, the same card skips login and opens the dashboard.
        prefs().edit().putString("username", "someone").commit();
        click(role, R.id.cv_choosing_teacher);
        assertTrue(next(role) instanceof AdminActivity);
        click(role, R.id.cv_choosing_student);
        // The student card's intent is only inspected, not opened, so no permission screen comes
        // into play.
        assertEquals(InputURLActivity.class.getName(), shadowOf(role).getNextStartedActivity().getComponent().getClassName());

        // Back on the role screen finishes it.
        role.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(role.isFinishing());
    }

    @Test
    public void registerWritesTheTeacherAndOpensLogin() throws Exception {
        String username = newUsername();
        // Gives the login screen that a successful registration opens.
        Activity login = register(username, "secret123", "exam.example.org");

        assertTrue(login instanceof AdminLoginActivity);
        // Registration confirms with a fixed English toast rather than a string resource.
        assertEquals("Registered", toast());
        DocumentSnapshot user = stored(username);
        assertTrue(user.exists());
        // The password is stored Base64-encoded, so decoding it gives back the typed text.
        assertEquals("secret123", new String(Base64.decode(user.getString("password"), Base64.DEFAULT)));
        // Registration generates a 5-character id, which the student types or scans, plus
        // 6-character entry and exit tokens.
        assertEquals(5, user.getString("id").length());
        assertEquals("SMA Negeri 1", user.getString("schoolName"));
        assertEquals("Budi", user.getString("teacherName"));
        assertEquals("exam.example.org", user.getString("url"));
        assertEquals(6, user.getString("in_token").length());
        assertEquals(6, user.getString("out_token").length());
    }

    @Test
    public void registerRefusesShortOrTakenNamesBadPasswordsAndMissingFields() throws Exception {
        String taken = newUsername();
        // The first registration takes the name, and the same name is then tried on a fresh
        // register screen.
        register(taken, "secret123", "exam.example.org");
        Activity login = teacherCard();
        click(login, R.id.bt_register);
        Activity register = next(login);
        type(register, R.id.et_username, taken);
        pause(500);
        // After the delayed check, a taken name shows ic_error as the field's end icon.
        assertEquals(R.drawable.ic_error, endIcon(register, R.id.et_username));
        fillAndSubmit(register, "secret123", "secret123", "School", "Teacher", "url");
        // Submitting with a taken name starts no screen.
        assertNull(shadowOf(register).getNextStartedActivity());

        String free = newUsername();
        type(register, R.id.et_username, free);
        pause(500);
        // A free name shows ic_check_circle after the check.
        assertEquals(R.drawable.ic_check_circle, endIcon(register, R.id.et_username));
        // a taken name typed over a free one, submitted before it is checked, does not overwrite its teacher
        type(register, R.id.et_username, taken);
        fillAndSubmit(register, "secret999", "secret999", "School", "Teacher", "url");
        assertNull(shadowOf(register).getNextStartedActivity());
        // The taken teacher keeps its original school name, so nothing was written over it.
        assertEquals("SMA Negeri 1", stored(taken).getString("schoolName"));

        type(register, R.id.et_username, "teacher/" + free);
        pause(500);
        // A name that contains a slash is marked with ic_error too, even though its last part is
        // free.
        assertEquals(R.drawable.ic_error, endIcon(register, R.id.et_username));

        type(register, R.id.et_username, "short");
        pause(500);
        // Five characters bring the must_greater_than_six error, and submitting then does nothing.
        assertEquals(register.getString(R.string.must_greater_than_six), error(register, R.id.et_username));
        click(register, R.id.bt_login);
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.et_username, free);
        pause(500);
        fillAndSubmit(register, "secret", "secret", "School", "Teacher", "url");
        // A six-character password is refused with pass_not_match even when both fields agree, so
        // six characters are too few.
        assertEquals(register.getString(R.string.pass_not_match), error(register, R.id.et_pass_verif));
        fillAndSubmit(register, "secret123", "secret124", "School", "Teacher", "url");
        assertEquals(register.getString(R.string.pass_not_match), error(register, R.id.et_pass_verif));
        fillAndSubmit(register, "secret123", "secret123", " ", "Teacher", "url");
        // A school name made only of a space counts as missing.
        assertEquals(register.getString(R.string.school_name_required), error(register, R.id.et_school_name));
        fillAndSubmit(register, "secret123", "secret123", "School", "", "url");
        assertEquals(register.getString(R.string.teacher_name_required), error(register, R.id.et_nama_guru));
        fillAndSubmit(register, "secret123", "secret123", "School", "Teacher", "");
        // Each field gets its own message, so every one of these fields is checked on submit.
        assertEquals(register.getString(R.string.url_required), error(register, R.id.et_link));
        assertNull(shadowOf(register).getNextStartedActivity());
        // None of the refused submits wrote a document for the free name.
        assertFalse(stored(free).exists());
    }

    @Test
    public void loginSavesTheTeacherAndOpensDashboard() throws Exception {
        String username = newUsername();
        // Register and log in as the same new teacher, which lands on the dashboard.
        Activity dashboard = logIn(register(username, "secret123", "exam.example.org"), username, "secret123");

        assertTrue(dashboard instanceof AdminActivity);
        DocumentSnapshot user = stored(username);
        // Login copies the teacher's profile and both tokens into MyPref under these keys, and
        // later screens read them from there.
        assertEquals(username, prefs().getString("username", null));
        assertEquals("Budi", prefs().getString("nama_guru", null));
        assertEquals("SMA Negeri 1", prefs().getString("nama_sekolah", null));
        assertEquals("exam.example.org", prefs().getString("url", null));
        assertEquals(user.getString("id"), prefs().getString("id", null));
        assertEquals(user.getString("in_token"), prefs().getString("in_token", null));
        assertEquals(user.getString("out_token"), prefs().getString("out_token", null));
    }

    @Test
    public void loginMarksEmptyFieldsAndRefusesUnknownUserOrWrongPassword() throws Exception {
        String username = newUsername();
        // The test stays on the login screen that registering opens.
        Activity login = register(username, "secret123", "exam.example.org");

        click(login, R.id.bt_login);
        // An empty username is flagged first; the password is checked only once a username has
        // been typed.
        assertEquals(login.getString(R.string.required), error(login, R.id.et_username));
        type(login, R.id.et_username, username);
        click(login, R.id.bt_login);
        assertEquals(login.getString(R.string.required), error(login, R.id.et_password));

        type(login, R.id.et_password, "secret124");
        click(login, R.id.bt_login);
        // A wrong password reuses the pass_not_match text, shown as a toast rather than as a field
        // error.
        assertEquals(login.getString(R.string.pass_not_match), toast());
        type(login, R.id.et_username, newUsername());
        type(login, R.id.et_password, "secret123");
        click(login, R.id.bt_login);
        assertEquals(login.getString(R.string.user_not_found), toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Failed logins save no username, so the teacher card would still lead to the login
        // screen.
        assertNull(prefs().getString("username", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardShowsTheStoredTeacherAndReloadsOnSwipe() throws Exception {
        // Real draw traversals let the dashboard's views be laid out and drawn, so the swipe below
        // meets a layout with a real width.
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        String username = newUsername();
        Activity dashboard = dashboard(username);
        DocumentSnapshot user = stored(username);

        // The action bar title is the teacher's school name.
        assertEquals("SMA Negeri 1", ((AdminActivity) dashboard).getSupportActionBar().getTitle());
        assertEquals(user.getString("id"), text(dashboard, R.id.tv_id));
        assertEquals("exam.example.org", text(dashboard, R.id.tv_url));
        assertEquals("Budi", text(dashboard, R.id.tv_nama_guru));
        // pw_sign_in shows the entry token and pw_sign_out shows the exit token.
        assertEquals(user.getString("in_token"), text(dashboard, R.id.pw_sign_in));
        assertEquals(user.getString("out_token"), text(dashboard, R.id.pw_sign_out));

        // a second dashboard of the same teacher renews the token; the first one shows it after a swipe down
        Activity other = teacherCard();
        // Because the username is saved, teacherCard opens a second dashboard, and its entry-token
        // button writes a new token to the store.
        click(other, R.id.btn_token_masuk);
        String renewed = stored(username).getString("in_token");
        // The first dashboard does not follow the store live; only the swipe reloads it.
        assertNotEquals(renewed, text(dashboard, R.id.pw_sign_in));
        swipeDown(dashboard);
        assertEquals(renewed, text(dashboard, R.id.pw_sign_in));

        loseNetwork();
        // Opening a dashboard without a network shows the connection_not_found toast.
        teacherCard();
        assertEquals(dashboard.getString(R.string.connection_not_found), toast());
    }

    @Test
    public void entryTokenButtonRenewsTheStoredToken() throws Exception {
        assertTokenRenewed(R.id.btn_token_masuk, R.id.pw_sign_in, "in_token");
    }

    @Test
    public void exitTokenButtonRenewsTheStoredToken() throws Exception {
        assertTokenRenewed(R.id.btn_token_keluar, R.id.pw_sign_out, "out_token");
    }

    @Test
    public void qrCodeShowsUrlAndIdWithLoweredBrightness() throws Exception {
        // Sets the system screen brightness to 200 of 255, so that restoring it can be checked.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        String username = newUsername();
        Activity dashboard = dashboard(username);

        Bitmap code = qrCode(dashboard);
        assertTrue(dialog().isShowing());
        // While the code is shown, the window's brightness is 90/255, about 0.353.
        assertEquals(90f / 255, dashboard.getWindow().getAttributes().screenBrightness, 0.001);
        // The code holds the url and the id joined by a semicolon: "exam.example.org;" followed by
        // the 5-character id.
        assertEquals("exam.example.org;" + stored(username).getString("id"), decode(code));

        dialog().dismiss();
        idle();
        // Dismissing the dialog puts the window back to the system's 200/255, about 0.784.
        assertEquals(200f / 255, dashboard.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void menuOpensSettingsExamPageOrLogsOut() throws Exception {
        String username = newUsername();
        Activity dashboard = dashboard(username);
        shadowOf(dashboard).clickMenuItem(R.id.setelan);
        // The settings item opens UpdateActivity.
        assertTrue(next(dashboard) instanceof UpdateActivity);

        shadowOf(dashboard).clickMenuItem(R.id.go_to_web);
        // The exam item asks first. Confirming starts MainActivity with the saved url and finishes
        // the dashboard.
        confirm();
        Intent exam = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("exam.example.org", exam.getStringExtra("url"));
        assertTrue(dashboard.isFinishing());

        // The first dashboard is finishing, so a new one is opened through the saved login.
        dashboard = teacherCard();
        shadowOf(dashboard).clickMenuItem(R.id.action_exit);
        confirm();
        // Logout opens the login screen only after a delay, and this second of looper time covers
        // it.
        pause(1000);
        Activity login = next(dashboard);
        assertTrue(login instanceof AdminLoginActivity);
        // Exactly these two flags are set, so the login screen starts a new task in place of the
        // old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getIntent().getFlags());
        // Logout removes every key that login saved.
        for (String key : new String[]{"id", "nama_sekolah", "nama_guru", "in_token", "out_token", "username", "url"}) {
            assertFalse(key, prefs().contains(key));
        }

        // the login screen now roots its task: Back there leads to the role screen
        login.onBackPressed();
        assertTrue(next(login) instanceof ChoosingRoleActivity);
    }

    @Test
    public void updateStoresTheProfileAndANewPasswordThatLogsIn() throws Exception {
        String username = newUsername();
        dashboard(username);
        Activity update = openUpdate();
        // The settings screen is filled in from the saved teacher.
        assertEquals(username, text(update, R.id.et_username));
        assertEquals("SMA Negeri 1", text(update, R.id.et_school_name));

        type(update, R.id.et_school_name, "SMA Negeri 2");
        type(update, R.id.et_nama_guru, "Siti");
        type(update, R.id.et_link, "forms.example.org");
        // Saving the profile writes the three fields and returns to the dashboard.
        click(update, R.id.bt_update);
        assertTrue(next(update) instanceof AdminActivity);
        DocumentSnapshot user = stored(username);
        assertEquals("SMA Negeri 2", user.getString("schoolName"));
        assertEquals("Siti", user.getString("teacherName"));
        assertEquals("forms.example.org", user.getString("url"));

        // changePassword opens the settings screen again from a new dashboard.
        update = changePassword("secret123", "newsecret1", "newsecret1");
        assertTrue(next(update) instanceof AdminActivity);
        assertEquals("newsecret1", new String(Base64.decode(stored(username).getString("password"), Base64.DEFAULT)));
        // With the preferences cleared, the teacher card opens the login screen, where only the
        // new password is tried.
        prefs().edit().clear().commit();
        assertTrue(logIn(teacherCard(), username, "newsecret1") instanceof AdminActivity);
    }

    @Test
    public void updateRefusesWrongOldPasswordUnequalNewOnesAndEmptyFields() throws Exception {
        String username = newUsername();
        dashboard(username);
        Activity update = changePassword("secret124", "newsecret1", "newsecret1");
        // A wrong old password is flagged on the old-password field.
        assertEquals(update.getString(R.string.password_invalid_database), error(update, R.id.et_pass_old));

        update = changePassword("secret123", "newsecret1", "newsecret2");
        // Unequal new passwords are flagged on the repeat field.
        assertEquals(update.getString(R.string.pass_not_match), error(update, R.id.et_pass_verif));
        // the first field edited last must still match the repeat
        type(update, R.id.et_pass_verif, "newsecret1");
        type(update, R.id.et_pass, "newsecret3");
        click(update, R.id.bt_update);
        assertEquals(update.getString(R.string.pass_not_match), error(update, R.id.et_pass_verif));
        assertNull(shadowOf(update).getNextStartedActivity());

        type(update, R.id.et_pass, "newsecret1");
        // Once the passwords match, an empty url is flagged.
        type(update, R.id.et_link, "");
        click(update, R.id.bt_update);
        assertEquals(update.getString(R.string.url_required), error(update, R.id.et_link));
        ((android.widget.CheckBox) update.findViewById(R.id.cb_ubah_password)).performClick();
        type(update, R.id.et_school_name, "");
        click(update, R.id.bt_update);
        assertEquals(update.getString(R.string.school_name_required), error(update, R.id.et_school_name));
        type(update, R.id.et_school_name, "SMA");
        type(update, R.id.et_nama_guru, "");
        click(update, R.id.bt_update);
        assertEquals(update.getString(R.string.teacher_name_required), error(update, R.id.et_nama_guru));
        assertNull(shadowOf(update).getNextStartedActivity());
        // None of the refused saves changed the stored password.
        assertEquals("secret123", new String(Base64.decode(stored(username).getString("password"), Base64.DEFAULT)));
    }

    /**
     * Checks that one button renews one token everywhere it is kept: a new 6-character value in
     * the store, in the given dashboard view and in the preferences under the same key, along with
     * a success toast.
     */
    private static void assertTokenRenewed(int button, int shown, String key) throws Exception {
        String username = newUsername();
        Activity dashboard = dashboard(username);
        String old = stored(username).getString(key);

        click(dashboard, button);
        String renewed = stored(username).getString(key);
        assertEquals(6, renewed.length());
        assertNotEquals(old, renewed);
        assertEquals(renewed, text(dashboard, shown));
        assertEquals(renewed, prefs().getString(key, null));
        assertEquals(dashboard.getString(R.string.success), toast());
    }

    /** The settings screen, from the dashboard of the teacher who is logged in. */
    private static Activity openUpdate() throws Exception {
        // Relies on a saved username, so that the teacher card leads to the dashboard.
        Activity dashboard = teacherCard();
        shadowOf(dashboard).clickMenuItem(R.id.setelan);
        return next(dashboard);
    }

    /**
     * Opens a new settings screen, ticks the change-password box, fills the three password fields
     * and submits. It gives back the screen, either for its errors or for the next screen it
     * started.
     */
    private static Activity changePassword(String old, String password, String repeat) throws Exception {
        Activity update = openUpdate();
        update.findViewById(R.id.cb_ubah_password).performClick();
        type(update, R.id.et_pass_old, old);
        type(update, R.id.et_pass, password);
        type(update, R.id.et_pass_verif, repeat);
        click(update, R.id.bt_update);
        return update;
    }

    /**
     * Fills every field except the username and submits with bt_login, which is the register
     * screen's submit button.
     */
    private static void fillAndSubmit(Activity register, String password, String repeat, String school, String teacher, String url) {
        type(register, R.id.et_password, password);
        type(register, R.id.et_pass_verif, repeat);
        type(register, R.id.et_school_name, school);
        type(register, R.id.et_nama_guru, teacher);
        type(register, R.id.et_link, url);
        click(register, R.id.bt_login);
    }

    private static int endIcon(Activity activity, int id) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the end
        // icon in a left-to-right layout. The shadow tells which resource the icon was created
        // from.
        Drawable icon = ((EditText) activity.findViewById(id)).getCompoundDrawables()[2];
        return shadowOf(icon).getCreatedFromResId();
    }

    /**
     * Fakes a downward drag on srefresh from y 10 to 800 in 20-pixel steps, all with one
     * timestamp, then lets 1.5 s of looper time pass for the reload.
     */
    private static void swipeDown(Activity activity) {
        android.view.View layout = activity.findViewById(R.id.srefresh);
        long time = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 800, 0));
        pause(1500);
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into brightness values. HybridBinarizer turns
        // those into black and white before the QR reader decodes them.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
