/*
 * Settings screen for three "rock startup" options: two on/off checkboxes and a 0–9 level bar,
 * each loaded from ConfigManager and written back when changed. Each checkbox has a text label
 * beside it whose click toggles it, so both paths end in onCheckedChanged. The level bar is saved
 * only when a drag ends. The title bar's left button, found by BaseActivity, closes the screen.
 */
package com.ixvatra.pai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatra.utils.ConfigManager;

public class AdvancedSettingActivity extends BaseActivity 
    implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

    private CheckBox mIsRockOn_LockScreen;
    private CheckBox mIsRockOn_OtherProgram;
    private SeekBar mRockLevelBar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        // Must run after setContentView, because BaseActivity.setContentView finds the title views
        // that initResource configures.
        initResource();
    }
    
    private void initResource() {
        setLeftButtonText(R.string.btn_return);
        setLeftButtonStyle(1);
        setTitleText(getString(R.string.setting_advanced_title));
        setTilteOnClickListener(this);
        mRockLevelBar = (SeekBar)findViewById(R.id.rock_level_seekbar);
        mIsRockOn_LockScreen = (CheckBox)findViewById(R.id.lock_screen_rock_check);
        mIsRockOn_OtherProgram = (CheckBox)findViewById(R.id.other_program_rock_check);
        mRockLevelBar.setOnSeekBarChangeListener(mSeekBarListener);
        mRockLevelBar.setMax(9); // 放0--9档
        
        DisplayMetrics  dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mRockLevelBar.setThumbOffset(0);
        
        // Listeners are attached before the stored values are loaded, so a stored true makes
        // setChecked fire onCheckedChanged and write that same value back.
        mIsRockOn_LockScreen.setOnCheckedChangeListener(this);
        mIsRockOn_OtherProgram.setOnCheckedChangeListener(this);
        
        mIsRockOn_LockScreen.setChecked(ConfigManager.IsRockStartupUnlockKeyGuard()); /* 从配置文件中来 */
        mIsRockOn_OtherProgram.setChecked(ConfigManager.IsRockStartupInProgram()); /* 从配置文件中来  */
        // This programmatic setProgress is not saved, because only onStopTrackingTouch writes the
        // threshold.
        mRockLevelBar.setProgress(ConfigManager.getRockStartupThreshold());
        ((TextView)this.findViewById(R.id.lock_screen_rock_check_buddy)).setOnClickListener(this);
        ((TextView)this.findViewById(R.id.other_program_rock_check_buddy)).setOnClickListener(this);
    }
    
    public static void doStartActivity(Context context) {
        Intent intent = new Intent(context, AdvancedSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves both checkboxes, told apart by view id; any other id is ignored.
        if (buttonView.getId() == R.id.lock_screen_rock_check) {
            ConfigManager.setRockStartupUnlockKeyGuard(isChecked);
        } else if (buttonView.getId() == R.id.other_program_rock_check) {
            ConfigManager.setRockStartupInProgram(isChecked);
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves only when the user lifts the finger, so positions passed during a drag are
            // never written.
            ConfigManager.setRockStartupThreshold(seekBar.getProgress());
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title bar's left button, given this listener through setTilteOnClickListener; the
        // right button also reports here but has no case.
        case R.id.cm_btn_left:
            finish();
            break;
        case R.id.lock_screen_rock_check_buddy:
            // Toggling through setChecked fires onCheckedChanged, which saves the new value.
            mIsRockOn_LockScreen.setChecked(!mIsRockOn_LockScreen.isChecked());
            break;
        case R.id.other_program_rock_check_buddy:
            mIsRockOn_OtherProgram.setChecked(!mIsRockOn_OtherProgram.isChecked());
            break;
        }
    }
    
    
}
