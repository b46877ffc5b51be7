/*
 * Hosts the tutorial as a standalone screen. onCreate inflates the layout and puts a new
 * TutorialFragment into the activity_tutorial_fl container. The fragment calls removeTutorial to
 * close the screen once its last card has been swiped away.
 */
package com.zenredor.tutorial;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenredor.R;

public class TutorialActivity extends AppCompatActivity {

    public static final String TAG = TutorialActivity.class.getName();

    private FrameLayout activityTutorialFl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        bindView();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment tutorialFragment = new TutorialFragment();
        transaction.replace(R.id.activity_tutorial_fl, tutorialFragment);
        transaction.commit();
    }

    /**
     * Called by TutorialFragment after the final card exits; finishing the activity ends the
     * tutorial.
     */
    public void removeTutorial() {
        finish();
    }

    private void bindView() {
        activityTutorialFl = findViewById(R.id.activity_tutorial_fl);
    }
}
