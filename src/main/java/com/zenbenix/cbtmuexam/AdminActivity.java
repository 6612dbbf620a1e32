/*
 * Shows a teacher's exam session details (school name, id, URL and the sign-in and sign-out
 * tokens) and lets the teacher regenerate either token, show a QR code, open the web view or log
 * out. Values cached in the "MyPref" preferences at login fill the screen first. Load then
 * attaches a Firestore snapshot listener on users/<username> that keeps the views in step with the
 * remote document. The token buttons write a new random code to that document and, only on
 * success, copy it into preferences and the view. Load and onDestroy share the listener
 * registration, so at most one listener is live and none outlives the activity.
 */
package com.zenbenix.cbtmuexam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdminActivity extends AppCompatActivity {

    // declaration
    SharedPreferences sp;
    /**
     * Editor over the same "MyPref" file that sp reads; values written through it become visible
     * to sp once apply() is called.
     */
    SharedPreferences.Editor spEdit;
    TextView tv_id, nama_guru, tv_pw_sign_in, tv_pw_sign_out,tv_url;
    private FirebaseFirestore remoteDB;
    /**
     * Registration of the current snapshot listener, or null before the first Load; kept so that a
     * reload or onDestroy can detach it.
     */
    private ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get reference
        sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        spEdit = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();

        // Cached school name for the toolbar until the first snapshot replaces it with schoolName;
        // "..." shows while nothing is cached.
        String title = sp.getString("nama_sekolah", "...");

        setContentView(R.layout.activity_admin);

        remoteDB = FirebaseFirestore.getInstance();

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(title);


        tv_id = findViewById(R.id.tv_id);
        nama_guru = findViewById(R.id.tv_nama_guru);
        // Shows the cached teacher name at once; Load later overwrites it with teacherName from
        // the document.
        nama_guru.setText(sp.getString("nama_guru", "Unknown"));
        tv_pw_sign_in = findViewById(R.id.pw_sign_in);
        tv_pw_sign_out = findViewById(R.id.pw_sign_out);
        tv_url = findViewById(R.id.tv_url);

        Button btn_token_masuk, btn_token_keluar, btn_show_barcode;
        btn_token_masuk = findViewById(R.id.btn_token_masuk);
        btn_token_keluar = findViewById(R.id.btn_token_keluar);
        btn_show_barcode = findViewById(R.id.show_barcode);

        // createReference
        final SwipeRefreshLayout swp = findViewById(R.id.srefresh);

        // Offline, only the cached title and teacher name are shown; the other fields stay as laid
        // out until a swipe refresh succeeds.
        if (DetectConnection.isNetworkStatusAvialable(this)) {

            // load initial data
            Load();

        } else {
            Toast.makeText(this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
        }


        // Load new data when we swipe it down
        swp.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(AdminActivity.this, "Refreshing...", Toast.LENGTH_LONG).show();

                // reload after a delay of 1 second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DetectConnection.isNetworkStatusAvialable(AdminActivity.this)) {


                            // Each reload goes through Load, which detaches the earlier listener,
                            // so repeated swipes never stack listeners.
                            Load();
                        } else {
                            Toast.makeText(AdminActivity.this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 1000);

                // Clears the swipe spinner at once, before the delayed reload has run; the
                // progress dialog shown by Load covers the wait instead.
                swp.setRefreshing(false);
            }
        });



        // manual create and set barcode
        btn_show_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // set screen brightness; value from 0.0 to 1.0
                float brightness = (float) 90 /255;
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);


                AlertDialog.Builder alertadd = new AlertDialog.Builder(AdminActivity.this);
                ImageView image = new ImageView(getApplicationContext());


                // Payload is the cached URL and id joined by a semicolon, so url "x" and id "A1"
                // give "x;A1"; a missing key contributes "0", so an empty cache encodes "0;0".
                String text = sp.getString("url", "0") + ";" + sp.getString("id", "0");
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    // Encodes a 1000x1000 QR matrix; if encoding throws, the image stays blank but
                    // the dialog below still opens.
                    BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE,1000,1000);
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    image.setImageBitmap(bitmap);
                }catch (WriterException e) {
                    e.printStackTrace();
                }

                alertadd.setView(image);
                alertadd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // restore the system brightness (stored as 0..255)
                        try {
                            // The integer system value is divided by 255 to get the 0..1 window
                            // fraction, so 128 becomes about 0.50; if the setting cannot be read,
                            // the override stays at 90/255.
                            float curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = curBrightnessValue / 255;
                            getWindow().setAttributes(lp);
                        } catch (android.provider.Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertadd.show();

            }
        });



        // change masuk token
        btn_token_masuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // first, check internet
                if (DetectConnection.isNetworkStatusAvialable(AdminActivity.this)) {

                    // The first six characters of a random UUID string are hex digits with no
                    // dash, for example "3f9a0c", giving 16^6 = 16,777,216 possible tokens.
                    final String randomCode = UUID.randomUUID().toString().substring(0, 6);
                    Map<String, Object> update = new HashMap<>();
                    update.put("in_token", randomCode);

                    // Show progressbar and changing token
                    progressDialogModel.showProgressDialog(AdminActivity.this);
                    // update() changes only the in_token field and leaves the rest of the document
                    // as it is; if the document does not exist, the failure listener runs.
                    remoteDB
                            .collection("users")
                            .document(sp.getString("username", ""))
                            .update(update)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    // save to local variable
                                    spEdit.putString("in_token", randomCode);
                                    spEdit.apply();

                                    tv_pw_sign_in.setText(randomCode);
                                    Toast.makeText(AdminActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                                    progressDialogModel.hideProgressDialog();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(AdminActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                    progressDialogModel.hideProgressDialog();
                                }
                            });

                } else {
                    Toast.makeText(AdminActivity.this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
                }


            }
        });


        // change keluar token
        btn_token_keluar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the sign-in button, this shows the dialog before the network check, so
                // the offline branch below must hide it again.
                progressDialogModel.showProgressDialog(AdminActivity.this);

                if (DetectConnection.isNetworkStatusAvialable(AdminActivity.this)) {

                    final String randomCode = UUID.randomUUID().toString().substring(0, 6);
                    Map<String, Object> update = new HashMap<>();
                    update.put("out_token", randomCode);

                    // Same flow as the sign-in token but writes out_token; the live listener from
                    // Load also pushes the new value into the view.
                    remoteDB
                            .collection("users")
                            .document(sp.getString("username", ""))
                            .update(update)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    progressDialogModel.hideProgressDialog();

                                    // save to local variable
                                    spEdit.putString("out_token", randomCode);
                                    spEdit.apply();

                                    tv_pw_sign_out.setText(randomCode);
                                    Toast.makeText(AdminActivity.this, R.string.success, Toast.LENGTH_SHORT).show();

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(AdminActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                    progressDialogModel.hideProgressDialog();

                                }
                            });

                } else {

                    progressDialogModel.hideProgressDialog();
                    Toast.makeText(AdminActivity.this, R.string.connection_not_found, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_admin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The three checks are independent ifs on the item id, and every path still returns the
        // superclass result.
        int id = item.getItemId();

        if (id == R.id.setelan) {
            // Opens UpdateActivity without finishing this one, so back returns here.
            startActivity(new Intent(AdminActivity.this, UpdateActivity.class));
        }

        if (id == R.id.go_to_web) {

            // create alert confirmation
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.go_to_web));
            alertDialogBuilder
                    .setMessage(getString(R.string.are_u_sure_to_move))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            dialog.dismiss();
                            Intent i = new Intent(AdminActivity.this, MainActivity.class);
                            // Passes the cached exam URL to MainActivity, falling back to a fixed
                            // default when none is stored, then finishes this screen so back does
                            // not return to it.
                            i.putExtra("url",sp.getString("url", "google.com"));
                            startActivity(i);
                            AdminActivity.this.finish();

                        }
                    })
                    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });


            // show alert
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }

        if (id == R.id.action_exit) {

            // create alert confirmation
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.keluar);
            alertDialogBuilder
                    .setMessage(getString(R.string.sure_to_exit))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,int id) {

                            // Pressing yes only schedules the logout; one second later the dialog
                            // is closed and the session keys are cleared.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run(){

                                    dialog.dismiss();

                                    // menghapus semua key pada !sp!
                                    spEdit.remove("id");
                                    spEdit.remove("nama_sekolah");
                                    spEdit.remove("nama_guru");
                                    spEdit.remove("in_token");
                                    spEdit.remove("out_token");
                                    spEdit.remove("username");
                                    spEdit.remove("url");
                                    // These are exactly the seven keys AdminLoginActivity caches
                                    // at login, so the next login starts from an empty session;
                                    // any other keys in "MyPref" are kept.
                                    spEdit.apply();


                                    // start activity
                                    Intent i = new Intent(AdminActivity.this, AdminLoginActivity.class);
                                    // NEW_TASK with CLEAR_TASK empties the back stack and destroys
                                    // this activity, which runs onDestroy and detaches the
                                    // snapshot listener.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            }, 1000);

                        }
                    })
                    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });


            // show alert
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();


        }

        return super.onOptionsItemSelected(item);
    }


    private void Load() {
        // The dialog opened here is hidden by the listener's first event; hideProgressDialog is
        // also called on every later event.
        progressDialogModel.showProgressDialog(AdminActivity.this);

        // a reload replaces the listener before it
        if (userListener != null) {
            userListener.remove();
        }
        // addSnapshotListener fires once with the current document and again on every remote
        // change, so token changes made elsewhere show up here live.
        userListener = remoteDB
                .collection("users")
                .document(sp.getString("username", ""))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                        // the snapshot is null when the listener reports an error
                        if (documentSnapshot != null && documentSnapshot.exists()) {

                            getSupportActionBar().setTitle(documentSnapshot.getString("schoolName"));

                            // These views are refreshed from the document, but nothing here writes
                            // back to preferences, so the cached id and url used for the QR code
                            // stay as they were at login.
                            tv_id.setText(documentSnapshot.getString("id"));
                            tv_url.setText(documentSnapshot.getString("url"));

                            // An empty token string shows the R.string.empty placeholder instead
                            // of a blank view.
                            if (documentSnapshot.getString("in_token").isEmpty()) {
                                tv_pw_sign_in.setText(R.string.empty);
                            } else {
                                tv_pw_sign_in.setText(documentSnapshot.getString("in_token"));
                            }

                            if (documentSnapshot.getString("out_token").isEmpty()) {
                                tv_pw_sign_out.setText(R.string.empty);
                            } else {
                                tv_pw_sign_out.setText(documentSnapshot.getString("out_token"));
                            }

                            nama_guru.setText(documentSnapshot.getString("teacherName"));
                            progressDialogModel.hideProgressDialog();
                        } else {
                            // A missing document and a listener error both end here: the dialog is
                            // hidden, the failure toast is shown and the views stay unchanged.
                            progressDialogModel.hideProgressDialog();
                            Toast.makeText(AdminActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops callbacks that would otherwise update views of a destroyed
        // activity.
        if (userListener != null) {
            userListener.remove();
        }
        super.onDestroy();
    }
}
