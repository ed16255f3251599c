/*
 * An empty activity that adds nothing to AppCompatActivity.
 */
package com.caltator.woodphone.patrol.sound;

import android.support.v7.app.AppCompatActivity;

public class VGSoundActivity_02 extends AppCompatActivity {
}
