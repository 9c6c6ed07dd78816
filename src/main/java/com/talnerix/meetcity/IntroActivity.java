/*
 * Plays a video packaged in the app full screen as an intro, then writes the IS_FIRST_START and
 * IS_SHOW_ASSISTANT preferences and moves on to RegistrationActivity. On a launch where
 * IS_FIRST_START already exists, onCreate starts SplashActivity and finishes. stopPosition carries
 * the playback position from onPause to onResume, so playback continues where it stopped.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class IntroActivity extends AppCompatActivity {
    @BindView(R.id.vvIntro)  VideoView vvIntro;
    Activity activity = this;
    /**
     * Playback position in milliseconds, saved by onPause and restored by onResume; 0 means play
     * from the start.
     */
    int stopPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView adds content, otherwise
        // Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);

        // The completion listener below writes this preference, so its presence means the intro
        // has already played to the end.
        if (Utils.hasPreference(activity, Constants.IS_FIRST_START)) {
            Intent intent = new Intent(activity, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // An android.resource URI built from the package name and raw resource id lets VideoView
        // open the file packaged in the APK.
        String videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.intro_music;
        vvIntro.setVideoURI(Uri.parse(videoUrl));
        vvIntro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Utils.setBooleanPreference(activity, Constants.IS_FIRST_START, true);
                Utils.setBooleanPreference(activity, Constants.IS_SHOW_ASSISTANT, true);
                Intent intent = new Intent(activity, RegistrationActivity.class);
                startActivity(intent);
                finish();
            }
        });
        vvIntro.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPosition = vvIntro.getCurrentPosition();
        vvIntro.pause();
    }

    @Override public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first time it seeks to 0 and calls start
        // a second time.
        vvIntro.seekTo(stopPosition);
        vvIntro.start();
    }

}
