/*
 * Student entry screen: an exam id is typed or scanned from a code, looked up in the users
 * collection, and then unlocked with a token before the exam url is opened. Scanning starts only
 * once camera permission is granted, and each scan result only fills the id field; it does not
 * submit it. The login button runs the flow: empty check, network check, a Firestore query on the
 * "id" field, then a masked token dialog. A matching token saves the id and url to "MyPref" and
 * hands the url to MainActivity.
 */
package com.zenbenix.cbtmuexam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class InputURLActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Receives results only after permission is granted, because the result handler is attached in
     * that callback.
     */
    private ZXingScannerView zXingScannerView;
    private SharedPreferences.Editor spEdit;
    private Button masuk;
    private EditText id_scanner;
    private TextView clickHere;
    private FirebaseFirestore remoteDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_url);

        zXingScannerView = findViewById(R.id.zx_barcode_scanner);
        // Editor kept for the activity's lifetime; values are written only when a token matches.
        spEdit = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        masuk = findViewById(R.id.bt_masuk);
        id_scanner = findViewById(R.id.et_id);
        remoteDB = FirebaseFirestore.getInstance();

        // Asks for camera access each time the screen is created; without it the scanner never
        // starts and the id must be typed.
        Dexter.withActivity(InputURLActivity.this)
                .withPermission("android.permission.CAMERA")
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        zXingScannerView.setResultHandler(InputURLActivity.this);
                        zXingScannerView.startCamera();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(InputURLActivity.this, R.string.you_must_accept_permission, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                    }
                }).check();

        masuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty string is rejected; an id made of spaces is queried as
                // typed.
                if (id_scanner.getText().toString().equals("")) {
                    id_scanner.setError(getString(R.string.required));
                    id_scanner.requestFocus();
                } else {
                    if (DetectConnection.isNetworkStatusAvialable(InputURLActivity.this)) {
                        progressDialogModel.showProgressDialog(InputURLActivity.this);
                        // Matches on the "id" field, not the document name, so several documents
                        // may match and all of them go on to the token check.
                        remoteDB.collection("users")
                                .whereEqualTo("id", id_scanner.getText().toString())
                                .get()
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                        // The progress indicator is hidden on every branch before
                                        // any dialog or message appears, so it does not stay up
                                        // after the query returns.
                                        if (!queryDocumentSnapshots.isEmpty()) {
                                            progressDialogModel.hideProgressDialog();
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InputURLActivity.this);
                                            alertDialogBuilder.setTitle(R.string.login);
                                            TextInputLayout tl = new TextInputLayout(InputURLActivity.this);
                                            final EditText input = new EditText(InputURLActivity.this);
                                            input.setHint("Token");
                                            tl.setPadding(50, 0, 50, 0);
                                            tl.addView(input);
                                            // The password variation masks the token as it is
                                            // typed.
                                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                            alertDialogBuilder.setView(tl);
                                            // Not cancelable, so the dialog closes only through
                                            // one of its two buttons.
                                            alertDialogBuilder.setMessage(getString(R.string.insert_your_token))
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            progressDialogModel.showProgressDialog(InputURLActivity.this);
                                                            // Each matching document is compared in turn. For
                                                            // example, with two documents of the same id, a
                                                            // token equal to the second one's "in_token" shows
                                                            // the wrong-token message for the first and then
                                                            // opens the exam for the second.
                                                            for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                                                                if (documentSnapshot.getString("in_token").equals(input.getText().toString())) {
                                                                    progressDialogModel.hideProgressDialog();
                                                                    Intent intent = new Intent(InputURLActivity.this, MainActivity.class);
                                                                    // The id and url are staged and then applied
                                                                    // together before MainActivity starts, so the stored
                                                                    // pair and the passed url agree.
                                                                    spEdit.putString("id", id_scanner.getText().toString());
                                                                    spEdit.putString("url", documentSnapshot.getString("url"));
                                                                    intent.putExtra("url", documentSnapshot.getString("url"));
                                                                    spEdit.apply();
                                                                    startActivity(intent);
                                                                    // Finishing removes this screen from the back stack,
                                                                    // so Back from the exam does not return to the id
                                                                    // entry.
                                                                    finish();
                                                                } else {
                                                                    progressDialogModel.hideProgressDialog();
                                                                    Toast.makeText(InputURLActivity.this, R.string.wrong_token, Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            dialog.dismiss();
                                                        }
                                                    });
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.show();
                                        } else {
                                            progressDialogModel.hideProgressDialog();
                                            Toast.makeText(InputURLActivity.this, R.string.id_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed query shows the same not-found message as an
                                        // empty result.
                                        progressDialogModel.hideProgressDialog();
                                        Toast.makeText(InputURLActivity.this, R.string.id_not_found, Toast.LENGTH_LONG).show();
                                    }
                                });
                    } else {
                        // Without a connection nothing is queried and the progress indicator is
                        // never shown.
                        Toast.makeText(InputURLActivity.this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the camera when the screen goes away.
        zXingScannerView.stopCamera();
        super.onDestroy();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Splits the scanned text on ';' and takes the second part: "exam;A1B2C" puts "A1B2C" into
        // the id field, while text with no ';' leaves the field unchanged. Submitting still needs
        // the login button.
        String[] finalRes = rawResult.getText().split(";");

        // The scanned code is expected to carry the id after the first ';'
        if (finalRes.length > 1) {
            id_scanner.setText(finalRes[1]);
        }

        // Restarts the camera after each result so another code can be read without leaving the
        // screen.
        zXingScannerView.startCamera();
    }

}
