/*
 * Lets a user edit the school name, teacher name and URL in their Firestore document under users,
 * and optionally change the password. On create it wires the views, listens to the document named
 * by the saved username, and fills the fields from each snapshot, keeping the stored password in a
 * field. Two text watchers on the new-password fields keep isPasswordVerif in step with the length
 * and match rules while the change-password box is checked. The update button validates the fields
 * in order and sends one partial update. The shared progress dialog is shown before each remote
 * call and hidden in its callbacks, and onDestroy detaches the listener.
 */
package com.zenbenix.cbtmuexam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

public class UpdateActivity extends AppCompatActivity {
    private FirebaseFirestore remoteDB;
    private EditText username, pass_old, pass, pass_verif, nama_sek, nama_gur, link;
    /**
     * True only when, on the last keystroke in either new-password field with the box checked,
     * that field held more than 6 characters and both fields were equal. The update button
     * requires it before writing a new password.
     */
    private boolean isPasswordVerif = false;
    private Button bt_update;
    /**
     * Encoded password from the latest snapshot. It stays null until a snapshot with an existing
     * document arrives, so until then the old-password check always fails.
     */
    private String password;
    private CheckBox cb_ubah_pass;
    private TextView tv_ubah_pass;
    /**
     * Kept so onDestroy can detach the snapshot listener; without that, the listener would go on
     * calling back into this activity's views after it is destroyed.
     */
    private ListenerRegistration userListener;

    SharedPreferences sp;
    SharedPreferences.Editor spEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The "username" entry in MyPref names the users document that every read and write on
        // this screen targets.
        sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        spEditor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();

        bt_update = findViewById(R.id.bt_update);
        username = findViewById(R.id.et_username);
        pass_old = findViewById(R.id.et_pass_old);
        pass = findViewById(R.id.et_pass);
        pass_verif = findViewById(R.id.et_pass_verif);
        nama_sek = findViewById(R.id.et_school_name);
        nama_gur = findViewById(R.id.et_nama_guru);
        link = findViewById(R.id.et_link);
        cb_ubah_pass = findViewById(R.id.cb_ubah_password);
        tv_ubah_pass = findViewById(R.id.tv_ubah_password);

        remoteDB = FirebaseFirestore.getInstance();

        // The checkbox only enables or disables the three password fields. Unchecking it leaves
        // their text in place, and the update path then ignores them.
        cb_ubah_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_ubah_pass.isChecked()){
                    pass_verif.setEnabled(true);
                    pass_old.setEnabled(true);
                    pass.setEnabled(true);
                }else{
                    pass_verif.setEnabled(false);
                    pass_old.setEnabled(false);
                    pass.setEnabled(false);
                }
            }
        });


        // Loading needs a connection. When the check fails, only a toast appears, the fields stay
        // empty and password stays null, so a password change is refused while this activity
        // lives, because Load runs only here.
        if (DetectConnection.isNetworkStatusAvialable(this)) {
            Load();
        } else {
            Toast.makeText(this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
        }

        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(cb_ubah_pass.isChecked()) {
                    // Lengths up to 6 are rejected, so a new password needs at least 7 characters:
                    // "secret" (6) fails and "secret1" (7) passes. Both icons switch to errors
                    // because the pair is no longer valid.
                    if (s.toString().length() <= 6) {
                        pass.setError(getString(R.string.must_greater_than_six));
                        isPasswordVerif = false;
                        pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    } else {
                        pass.setCompoundDrawables(null, null, null, null);
                        // Only this field's length was checked, but equal strings have equal
                        // length, so a match here also means the other field exceeds 6.
                        if (pass.getText().toString().equals(pass_verif.getText().toString())) {
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                            pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                            isPasswordVerif = true;
                        } else {
                            isPasswordVerif = false;
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                            pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Mirrors the pass watcher with the roles swapped, so whichever field is edited last
        // decides isPasswordVerif.
        pass_verif.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(cb_ubah_pass.isChecked()) {
                    if (s.toString().length() <= 6) {
                        pass_verif.setError(getString(R.string.must_greater_than_six));
                        isPasswordVerif = false;
                        pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    } else {
                        pass_verif.setCompoundDrawables(null, null, null, null);
                        if (pass_verif.getText().toString().equals(pass.getText().toString())) {
                            pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                            isPasswordVerif = true;
                        } else {
                            isPasswordVerif = false;
                            pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                            pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Validation runs top to bottom and stops at the first failure, putting the error and the
        // focus on that field. Only when every check passes is the dialog shown and a single
        // update sent.
        bt_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DetectConnection.isNetworkStatusAvialable(UpdateActivity.this)) {
                    // With the box unchecked, the password fields are ignored and the update
                    // carries only the three profile keys.
                    if (!cb_ubah_pass.isChecked()){
                        if (nama_sek.getText().toString().equals("")) {
                            nama_sek.setError(getString(R.string.school_name_required));
                            nama_sek.requestFocus();
                        } else if (nama_gur.getText().toString().equals("")) {
                            nama_gur.setError(getString(R.string.teacher_name_required));
                            nama_gur.requestFocus();
                        } else if (link.getText().toString().equals("")) {
                            link.setError(getString(R.string.url_required));
                            link.requestFocus();
                        } else {
                            progressDialogModel.showProgressDialog(UpdateActivity.this);
                            Map<String, Object> data = new HashMap<>();
                            data.put("url", link.getText().toString());
                            data.put("teacherName", nama_gur.getText().toString());
                            data.put("schoolName", nama_sek.getText().toString());

                            // update() changes only the listed keys and fails when the document
                            // does not exist, which leads to onFailure. On success, the snapshot
                            // listener from Load also fires with the new values.
                            remoteDB.collection("users").document(sp.getString("username", "")).update(data).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    progressDialogModel.hideProgressDialog();
                                    Toast.makeText(UpdateActivity.this, R.string.success, Toast.LENGTH_LONG).show();
                                    // Empties, clears errors on and disables the password inputs,
                                    // and then opens AdminActivity.
                                    pass_old.setText("");
                                    pass.setText("");
                                    pass_verif.setText("");
                                    pass.setError(null);
                                    pass_verif.setError(null);
                                    pass_verif.setEnabled(false);
                                    pass_old.setEnabled(false);
                                    pass.setEnabled(false);
                                    startActivity(new Intent(UpdateActivity.this, AdminActivity.class));
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    progressDialogModel.hideProgressDialog();
                                    Toast.makeText(UpdateActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }else {
                        // the stored password may not have been loaded yet
                        if (password != null && password.equals(setBase64(pass_old.getText().toString()))) {

                            // Reached only when the Base64 of the typed old password equals the
                            // stored value. An empty old password encodes to null, never matches,
                            // and falls through to the error branch at the end. A stale
                            // isPasswordVerif puts error icons and messages on both fields and
                            // focuses the confirmation.
                            if (!isPasswordVerif) {
                                pass_verif.setError(getString(R.string.pass_not_match));
                                pass.setError(getString(R.string.pass_not_match));
                                pass.setCompoundDrawables(null, null, null, null);
                                pass_verif.setCompoundDrawables(null, null, null, null);
                                pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                pass_verif.requestFocus();
                            } else if (nama_sek.getText().toString().equals("")) {
                                nama_sek.setError(getString(R.string.school_name_required));
                                nama_sek.requestFocus();
                            } else if (nama_gur.getText().toString().equals("")) {
                                nama_gur.setError(getString(R.string.teacher_name_required));
                                nama_gur.requestFocus();
                            } else if (link.getText().toString().equals("")) {
                                link.setError(getString(R.string.url_required));
                                link.requestFocus();
                            } else {
                                progressDialogModel.showProgressDialog(UpdateActivity.this);
                                Map<String, Object> data = new HashMap<>();
                                // The confirmation text is encoded; it equals pass because
                                // isPasswordVerif required a match. The password is stored in the
                                // same form that the old-password check compares against.
                                data.put("password", setBase64(pass_verif.getText().toString()));
                                data.put("url", link.getText().toString());
                                data.put("teacherName", nama_gur.getText().toString());
                                data.put("schoolName", nama_sek.getText().toString());

                                remoteDB.collection("users").document(sp.getString("username", "")).update(data).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        progressDialogModel.hideProgressDialog();
                                        Toast.makeText(UpdateActivity.this, R.string.success, Toast.LENGTH_LONG).show();
                                        pass_old.setText("");
                                        pass.setText("");
                                        pass_verif.setText("");
                                        pass.setError(null);
                                        pass_verif.setError(null);
                                        pass_verif.setEnabled(false);
                                        pass_old.setEnabled(false);
                                        pass.setEnabled(false);
                                        startActivity(new Intent(UpdateActivity.this, AdminActivity.class));
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        progressDialogModel.hideProgressDialog();
                                        Toast.makeText(UpdateActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } else {

                            // Shown both when the typed old password differs and when password was
                            // never loaded.
                            pass_old.setError(getString(R.string.password_invalid_database));
                            pass_old.requestFocus();

                        }
                    }
                }else{
                    // Closes any dialog left from an earlier call. hideProgressDialog does nothing
                    // when none is showing.
                    progressDialogModel.hideProgressDialog();
                    Toast.makeText(UpdateActivity.this,getString(R.string.connection_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registers a snapshot listener rather than making a one-time read. The first callback fills
     * the form and hides the dialog. Every later change to the document, including this screen's
     * own update, refills the fields and password and overwrites anything typed.
     */
    private void Load() {

        progressDialogModel.showProgressDialog(this);
        userListener = remoteDB.collection("users").document(sp.getString("username", "")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot dp, FirebaseFirestoreException e) {
                // the snapshot is null when the listener reports an error
                if(dp != null && dp.exists()){
                    // The username field shows the preference value, because that value is the
                    // document id rather than a document field.
                    username.setText(sp.getString("username", ""));
                    nama_sek.setText(dp.getString("schoolName"));
                    nama_gur.setText(dp.getString("teacherName"));
                    password = dp.getString("password");
                    link.setText(dp.getString("url"));
                    progressDialogModel.hideProgressDialog();
                } else {
                    // Reached for a missing document and for a listener error alike. After an
                    // error, Firestore delivers no further events to this listener.
                    progressDialogModel.hideProgressDialog();
                    Toast.makeText(UpdateActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Null when Load never ran because the connection check failed.
        if (userListener != null) {
            userListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Returns null for null or empty input, which no stored string can equal. Otherwise it returns
     * the Base64 of the string's default-charset bytes, with a trailing line break added by
     * Base64.DEFAULT; for example, "abc" gives "YWJj" followed by a newline, so a stored value
     * matches only if it carries that line break too.
     */
    public String setBase64(String word) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        return Base64.encodeToString(word.getBytes(), Base64.DEFAULT);
    }
}
