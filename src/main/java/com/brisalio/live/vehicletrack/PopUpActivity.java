/*
 * A single onCreate fills the message view from the launching intent and makes OK call finish; the
 * activity keeps no state of its own.
 */
package com.brisalio.live.vehicletrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a critical alert (the "Message" extra) until OK is pressed.
 */
public class PopUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up);

        TextView txt_message = (TextView) findViewById(R.id.txt_message);
        // getStringExtra returns null when the extra is absent, and the TextView then shows empty
        // text.
        txt_message.setText(getIntent().getStringExtra("Message"));

        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish closes only this activity, returning to the screen beneath it.
                finish();
            }
        });
    }
}
