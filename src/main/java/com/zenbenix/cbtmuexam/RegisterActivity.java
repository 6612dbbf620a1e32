/*
 * Teacher sign-up form that creates a document in the users collection, named after the chosen
 * username. Availability is checked live: each edit marks the name as taken, and after a
 * half-second pause a snapshot listener on that document clears the flag only if no document
 * exists. The password watchers keep isPasswordVerif in step from either field. The register
 * button reads isUsernameExist, isPasswordVerif and loading before writing a User with random
 * codes and the Base64 form of the password. The username watcher and the register button are
 * wired only if a connection is present when the screen opens.
 */
package com.zenbenix.cbtmuexam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zenbenix.cbtmuexam.Model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.UUID;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Main-thread handler that delays the username lookup; workRunnable is the single pending
     * lookup it may hold.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable workRunnable;
    private Button bt_login;
    private EditText username;
    private EditText pass;
    private EditText pass_verif;
    private EditText nama_sek;
    private EditText nama_gur;
    private EditText link;
    private FirebaseFirestore remoteDB;
    /**
     * True while a username lookup is outstanding; the register button will not proceed until it
     * is false again.
     */
    private boolean loading = false;
    /**
     * Starts false, but every username edit sets it to true, so only a finished lookup that finds
     * no document can clear it.
     */
    private boolean isUsernameExist;
    /**
     * Set only by the two password watchers. True means both fields are longer than six characters
     * and equal.
     */
    private boolean isPasswordVerif;
    private User user;
    /**
     * Live listener on the username looked up last; it is kept so it can be removed when a newer
     * name is checked.
     */
    private ListenerRegistration usernameCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        bt_login = findViewById(R.id.bt_login);
        username = findViewById(R.id.et_username);
        pass = findViewById(R.id.et_password);
        pass_verif = findViewById(R.id.et_pass_verif);
        nama_sek = findViewById(R.id.et_school_name);
        nama_gur = findViewById(R.id.et_nama_guru);
        link = findViewById(R.id.et_link);
        remoteDB = FirebaseFirestore.getInstance();

        // Checked once at creation. With no connection, neither the username check nor the
        // register button is wired, while the password watchers below are still attached.
        if (DetectConnection.isNetworkStatusAvialable(RegisterActivity.this)) {
            username.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An emptied field shows the error icon at once; the delayed check still runs
                    // on it and fails the length rule.
                    if (s.toString().length() == 0) {
                        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        isUsernameExist = true;
                    } else {
                        username.setCompoundDrawables(null, null, null, null);
                        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_new_releases, 0);
                        // not known to be free until it is checked
                        isUsernameExist = true;
                    }
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Debounce: only check the username once typing pauses
                    handler.removeCallbacks(workRunnable);
                    // Reads the text when the delay ends, not when it was posted. For example,
                    // typing "teacher1" quickly posts eight lookups, cancels the first seven, and
                    // checks only "teacher1", 500 ms after the last key.
                    workRunnable = () -> {
                        try {
                            check(s.toString());
                        } catch (IllegalArgumentException e) {
                            // no document can have this name, e.g. one holding a '/'
                            loading = false;
                            username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        }
                    };
                    handler.postDelayed(workRunnable, 500);
                }

                private void check(String s) {
                    // At least seven characters are needed: "abcdefg" goes on to the lookup, while
                    // "abcdef" is rejected here and stays marked as taken.
                    if (s.length() <= 6) {
                        username.setError(getString(R.string.must_greater_than_six));
                        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                        isUsernameExist = true;
                    } else if (DetectConnection.isNetworkStatusAvialable(RegisterActivity.this)) {
                        // Set before the listener is attached and cleared only inside it, or by
                        // the catch in the runnable, so the button waits for an answer.
                        loading = true;
                        // only the name typed last is checked: an earlier answer must not set the flag
                        if (usernameCheck != null) {
                            usernameCheck.remove();
                        }
                        // Uses the username itself as the document name. A snapshot listener keeps
                        // reporting, so the icon and flag follow the document if it is created or
                        // removed later while this name is current.
                        usernameCheck = remoteDB.collection("users").document(s).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                                // the snapshot is null when the listener reports an error
                                if (documentSnapshot != null && !documentSnapshot.exists()) {
                                    username.setCompoundDrawables(null, null, null, null);
                                    username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                                    isUsernameExist = false;
                                    loading = false;
                                } else {
                                    username.setCompoundDrawables(null, null, null, null);
                                    loading = false;
                                    username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                    isUsernameExist = true;
                                }
                            }
                        });
                    } else {
                        // When offline at lookup time, loading is not set and the flag keeps the
                        // true set by the last edit, so registration stays blocked.
                        Toast.makeText(RegisterActivity.this, R.string.trouble_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            bt_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DetectConnection.isNetworkStatusAvialable(RegisterActivity.this)) {
                        // The checks run in a fixed order and stop at the first failure: username,
                        // passwords, school name, teacher name, then link.
                        if (!loading) {
                            // Rejects the name when it is too short and also when no lookup has
                            // shown it to be free.
                            if (username.getText().toString().length() <= 6 || isUsernameExist) {
                                username.setError(getString(R.string.must_greater_than_six) + getString(R.string.dan) + getString(R.string.unik) + "!");
                                username.setCompoundDrawables(null, null, null, null);
                                username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                username.requestFocus();
                                username.clearFocus();
                            } else if (!isPasswordVerif) {
                                pass_verif.setError(getString(R.string.pass_not_match));
                                pass.setError(getString(R.string.pass_not_match));
                                pass.setCompoundDrawables(null, null, null, null);
                                pass_verif.setCompoundDrawables(null, null, null, null);
                                pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                                pass.requestFocus();
                                pass.clearFocus();
                            } else if (nama_sek.getText().toString().trim().equals("")) {
                                nama_sek.setError(getString(R.string.school_name_required));
                                nama_sek.requestFocus();
                            } else if (nama_gur.getText().toString().trim().equals("")) {
                                nama_gur.setError(getString(R.string.teacher_name_required));
                                nama_gur.requestFocus();
                            } else if (link.getText().toString().trim().equals("")) {
                                link.setError(getString(R.string.url_required));
                                link.requestFocus();
                            } else {
                                progressDialogModel.showProgressDialog(RegisterActivity.this);
                                // Three independent random values cut from UUID strings: the first
                                // five hex characters for the first field and six for each code,
                                // e.g. "3f2a9" and "b71c04".
                                String randomUUID = UUID.randomUUID().toString().substring(0, 5);
                                String randomeCodeLogin = UUID.randomUUID().toString().substring(0, 6);
                                String randomeCodeExam = UUID.randomUUID().toString().substring(0, 6);
                                user = new User(
                                        randomUUID,
                                        setBase64(pass.getText().toString()),
                                        nama_sek.getText().toString().trim(),
                                        nama_gur.getText().toString().trim(),
                                        link.getText().toString().trim(),
                                        randomeCodeLogin,
                                        randomeCodeExam
                                );
                                try {
                                    // The document name is the raw, untrimmed username text, the
                                    // same string the availability check looked up.
                                    remoteDB.collection("users")
                                            .document(username.getText().toString())
                                            .set(user)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    progressDialogModel.hideProgressDialog();
                                                    Toast.makeText(RegisterActivity.this, "Registered", Toast.LENGTH_SHORT).show();
                                                    // This form is not finished after success, so Back
                                                    // from the login screen returns to it.
                                                    startActivity(new Intent(RegisterActivity.this, AdminLoginActivity.class));
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialogModel.hideProgressDialog();
                                            Toast.makeText(RegisterActivity.this, "failed to register, caused : " + e, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    progressDialogModel.hideProgressDialog();
                                    Toast.makeText(RegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Reached while a lookup is still running; the user is asked to wait
                            // and can tap again once it finishes.
                            progressDialogModel.hideProgressDialog();
                            Toast.makeText(RegisterActivity.this, R.string.please_wait, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        progressDialogModel.hideProgressDialog();
                        Toast.makeText(RegisterActivity.this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each password watcher compares its field against the other one, so typing in
                // either field updates the shared flag. For example, "secret12" in both fields
                // gives true, and deleting one character from either then gives false.
                if (s.toString().length() <= 6) {
                    pass.setError(getString(R.string.must_greater_than_six));
                    isPasswordVerif = false;
                    pass_verif.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                } else {
                    pass.setCompoundDrawables(null, null, null, null);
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

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pass_verif.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the first field, so the flag reflects whichever field changed last.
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

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns null for null or empty text; otherwise returns the Base64 of the text's bytes in the
     * default charset. Base64.DEFAULT adds a trailing line break, so "secret12" becomes
     * "c2VjcmV0MTI=\n". The form calls this only after the password check, which requires more
     * than six characters.
     */
    public String setBase64(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }
}
