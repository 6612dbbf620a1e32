/*
 * Start screen where the user picks a role: the teacher card opens the admin side and the student
 * card opens the exam entry screen. The teacher path depends on the "username" entry in the
 * "MyPref" preferences file, which decides between the login screen and the admin screen.
 */
package com.zenbenix.cbtmuexam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.auth.FirebaseAuth;

public class ChoosingRoleActivity extends AppCompatActivity {

    private TextView tv;
    private CardView teacher;
    private CardView student;
    private Animation animTv;
    private Animation animTeacher;
    private Animation animStudent;

    private FirebaseAuth mAuth;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosing_role);

        tv = findViewById(R.id.tv_who_am_i);
        teacher = findViewById(R.id.cv_choosing_teacher);
        student = findViewById(R.id.cv_choosing_student);

        animTv = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button);
        animTeacher = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.choosing_animation_teacher);
        animStudent = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.choosing_animation_student);

        mAuth = FirebaseAuth.getInstance();
        // Same preferences file that InputURLActivity writes the student id and url into; only
        // "username" is read here.
        sp = getSharedPreferences("MyPref", MODE_PRIVATE);

        teacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing key falls back to "" and so counts as not signed in. The check runs on
                // every tap, so a value saved later takes effect without recreating this screen.
                if (sp.getString("username", "").isEmpty()) {
                    Intent i = new Intent(ChoosingRoleActivity.this, AdminLoginActivity.class);
                    startActivity(i);
                } else {
                    startActivity(new Intent(ChoosingRoleActivity.this, AdminActivity.class));
                }
            }
        });

        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChoosingRoleActivity.this, InputURLActivity.class));
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.i("Home Button", "Clicked");
        }

        // Back closes this screen directly. The method returns false for every key, Back and Home
        // included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
}
