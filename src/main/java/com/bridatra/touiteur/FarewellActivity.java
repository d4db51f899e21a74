/*
 * Shows a farewell screen without a title bar, with clickable links in its text and a button that
 * closes the activity.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FarewellActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android rejects it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_farewell);

        TextView farewellText = FarewellActivity.this.findViewById(R.id.farewell_text);
        // The movement method is what lets the user tap the links in the text.
        farewellText.setMovementMethod(LinkMovementMethod.getInstance());

        Button close = FarewellActivity.this.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FarewellActivity.this.finish();
            }
        });
    }
}
