/*
 * Dialog for setting or cancelling the sleep timer. It reads and writes the shared
 * Mp3Comm.sleepTime, an absolute time in epoch milliseconds that this code sets to -1 when off,
 * together with Mp3Comm.isSleepOn. It calls Mp3Service to schedule or drop the timed stop. On OK
 * it asks the owning Mp3MainActivity to refresh its timer icon.
 */
package com.solvino.mp3p;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class SleepTimerDialog extends Dialog {
    Context mContext;

    /**
     * The context must be an Mp3MainActivity, because the OK handler casts it to one to refresh
     * the timer icon.
     */
    public SleepTimerDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_dialog);

        final EditText txtMinute = findViewById(R.id.txt_minute);

        final CheckBox chkActive = findViewById(R.id.chk_active);

        // A sleepTime in the future means a timer is running, and the field shows the whole
        // minutes left, rounded down; e.g. 870,000 ms left → 870 s → 14 minutes.
        if (Mp3Comm.sleepTime - System.currentTimeMillis() > 0) {
            txtMinute.setText(String.valueOf((Mp3Comm.sleepTime - System.currentTimeMillis()) / 1000 / 60));
            findViewById(R.id.layout01).setVisibility(View.VISIBLE);
            chkActive.setChecked(true);
        } else {
            txtMinute.setText("10");
            findViewById(R.id.layout01).setVisibility(View.INVISIBLE);
            chkActive.setChecked(false);
        }


        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or over-long input is corrected in the field and the dialog stays open, so
                // the user must press OK again; e.g. "1200" becomes "999".
                if (txtMinute.getText().toString().trim().length() == 0) {
                    txtMinute.setText("0");
                    return;
                }

                if (txtMinute.getText().toString().trim().length() > 3) {
                    txtMinute.setText("999");
                    return;
                }


                if (chkActive.isChecked()) {
                    Mp3Comm.isSleepOn = true;
                    // Any existing timer is removed through Mp3Service before a new one is set.
                    Mp3Service.removeSleepTime();

                    int iMinute = Integer.parseInt(txtMinute.getText().toString());
                    // Converts minutes to milliseconds: 30 minutes → 1,800,000 ms. The 999-minute
                    // cap keeps the result within int range (59,940,000).
                    int iMilli = 1000 * 60 * iMinute;
                    // Zero minutes with the box ticked is treated as switching the timer off.
                    if (iMinute > 0) {
                        long dMillis = System.currentTimeMillis();
                        Mp3Comm.sleepTime = dMillis + iMilli;
                        Mp3Service.stopMusicWithTimer(iMilli);

                    } else {
                        Mp3Comm.sleepTime = -1;
                        Mp3Comm.isSleepOn = false;
                    }


                } else {
                    Mp3Comm.sleepTime = -1;
                    Mp3Comm.isSleepOn = false;
                    Mp3Service.removeSleepTime();

                }
                ((Mp3MainActivity) mContext).setTimerImage();
                SleepTimerDialog.this.dismiss();
            }
        });

        chkActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The minutes row is hidden with INVISIBLE, which keeps its layout space.
                if (isChecked) {
                    findViewById(R.id.layout01).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout01).setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps of 5 clamped to 0..999. An empty field counts as 0.
                int inputCount = (txtMinute.length() == 0 ? 0 : Integer.parseInt(txtMinute.getText().toString())) - 5;
                if (inputCount < 0) {
                    inputCount = 0;
                }
                txtMinute.setText(String.valueOf(inputCount));
            }
        });

        findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int inputCount = (txtMinute.length() == 0 ? 0 : Integer.parseInt(txtMinute.getText().toString())) + 5;
                // For example, 997 + 5 = 1002 is capped to 999.
                if (inputCount > 999) {
                    inputCount = 999;
                }
                txtMinute.setText(String.valueOf(inputCount));
            }
        });


    }
}
