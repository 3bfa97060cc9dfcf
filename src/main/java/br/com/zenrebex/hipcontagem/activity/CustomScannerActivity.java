package br.com.zenrebex.hipcontagem.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The app's barcode scanner screen. The screens start it through IntentIntegrator, and the code
 * read comes back to MainActivity as the activity result.
 */
public class CustomScannerActivity extends CaptureActivity {
}
