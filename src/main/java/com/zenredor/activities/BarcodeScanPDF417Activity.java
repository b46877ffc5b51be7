package com.zenredor.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenredor.R;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;

/**
 * Shows the PDF417 badge scanner full screen.
 */
public class BarcodeScanPDF417Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan_pdf417);

        if (savedInstanceState == null) {
            BarcodeScanPDF417Fragment fragment = new BarcodeScanPDF417Fragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.barcode_scan_fragment_container, fragment)
                    .commit();
        }
    }
}
