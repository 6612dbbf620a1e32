/*
 * Logs a teacher in by reading users/<username> from Firestore and comparing the typed password
 * with the stored one after Base64-decoding it. On a match, the teacher's profile fields are
 * cached in the "MyPref" preferences for AdminActivity and that activity is started; otherwise a
 * toast reports the failure. The snapshot listener serves as a one-shot read: its registration is
 * kept in loginListener and removed in its first event. The register button opens
 * RegisterActivity, and leaving a root instance with back opens ChoosingRoleActivity.
 */
package com.zenbenix.cbtmuexam;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

public class AdminLoginActivity extends AppCompatActivity {



    private Button login,register;
    private SharedPreferences sp;
    private SharedPreferences.Editor spEdit;
    private FirebaseAuth mAuth;
    private EditText username, password;



    private FirebaseFirestore remoteDB;
    /**
     * Set when the login listener is attached and read inside that listener's own callback, so it
     * can be detached after the first answer.
     */
    private ListenerRegistration loginListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        mAuth = FirebaseAuth.getInstance();

        login = findViewById(R.id.bt_login);
        register = findViewById(R.id.bt_register);

        username = findViewById(R.id.et_username);
        password = findViewById(R.id.et_password);


        remoteDB= FirebaseFirestore.getInstance();
        spEdit = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (DetectConnection.isNetworkStatusAvialable(AdminLoginActivity.this)) {

                    // Empty fields are checked in order, so only the first empty one gets the
                    // error and focus; whitespace-only input counts as filled.
                    if (username.getText().toString().equals("")) {

                        username.setError(getString(R.string.required));
                        username.requestFocus();

                    } else if (password.getText().toString().equals("")) {

                        password.setError(getString(R.string.required));
                        password.requestFocus();

                    } else {

                        progressDialogModel.showProgressDialog(AdminLoginActivity.this);
                        // Built before the lookup but started only after a password match.
                        final Intent i = new Intent(AdminLoginActivity.this, AdminActivity.class);

                        // Catches errors raised while attaching the listener, such as a username
                        // that is not a valid document path, and shows the exception text.
                        try {
                            loginListener = remoteDB
                                    .collection("users")
                                    .document(username.getText().toString())
                                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                        @Override
                                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                                            // one answer a login: a later change to the teacher must not log in again
                                            loginListener.remove();

                                            // the snapshot is null when the listener reports an error
                                            if (documentSnapshot != null && documentSnapshot.exists()) {

                                                try {

                                                    // If the stored value is not valid Base64, decoding
                                                    // throws into the catch below, which only logs it;
                                                    // the dialog is still hidden afterwards and no toast
                                                    // is shown.
                                                    String passwordDB = documentSnapshot.getString("password");

                                                    // The typed text must equal the decoded stored
                                                    // value; a null stored value never matches, and
                                                    // neither can an empty one, because empty input is
                                                    // rejected earlier.
                                                    if (password.getText().toString().equals(getBase64(passwordDB))) {

                                                        // These seven keys are the session cache that
                                                        // AdminActivity reads and its logout removes;
                                                        // apply() updates the in-memory preferences at once,
                                                        // so AdminActivity sees them when it starts.
                                                        spEdit.putString("username", username.getText().toString());
                                                        spEdit.putString("nama_guru", documentSnapshot.getString("teacherName"));
                                                        spEdit.putString("id", documentSnapshot.getString("id"));
                                                        spEdit.putString("in_token", documentSnapshot.getString("in_token"));
                                                        spEdit.putString("out_token", documentSnapshot.getString("out_token"));
                                                        spEdit.putString("url", documentSnapshot.getString("url"));
                                                        spEdit.putString("nama_sekolah", documentSnapshot.getString("schoolName"));
                                                        spEdit.apply();

                                                        // This activity is not finished, so it stays beneath
                                                        // AdminActivity in the back stack.
                                                        startActivity(i);
                                                    } else {
                                                        Toast.makeText(AdminLoginActivity.this, R.string.pass_not_match, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception ex) {
                                                    Log.d("onSuccess",ex.toString());
                                                }

                                                progressDialogModel.hideProgressDialog();

                                            } else {

                                                progressDialogModel.hideProgressDialog();
                                                Toast.makeText(AdminLoginActivity.this, getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();

                                            }

                                        }
                                    });
                        } catch (Exception err){
                            progressDialogModel.hideProgressDialog();
                            Toast.makeText(AdminLoginActivity.this, err.toString(), Toast.LENGTH_SHORT).show();

                        }

                    }

                } else {
                    Toast.makeText(AdminLoginActivity.this,R.string.trouble_connection,Toast.LENGTH_SHORT).show();
                }


            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(AdminLoginActivity.this, RegisterActivity.class);
                startActivity(i);

            }
        });

    }



    /**
     * Returns null or empty input unchanged; otherwise decodes with Base64.DEFAULT and builds a
     * String from the bytes using the platform default charset.
     */
    public String getBase64(String item) {
        String base64 = item;
        if (!TextUtils.isEmpty(item)) {
            base64 = new String(Base64.decode(base64, Base64.DEFAULT));
        }
        return base64;
    }


    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this activity; when it was alone in its task, as after
        // AdminActivity's logout clears the task, ChoosingRoleActivity is opened so the app does
        // not simply close.
        if(isTaskRoot()) {
            Intent i = new Intent(this, ChoosingRoleActivity.class);
            startActivity(i);
        }
    }
}
