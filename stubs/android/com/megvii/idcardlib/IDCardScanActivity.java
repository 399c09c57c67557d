// Stand-in for the megvii ID card scan screen (not served): the SDK's camera scan needs a licence,
// and none is ever granted (see licensemanager.Manager), so it refuses and returns cancelled.
package com.megvii.idcardlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class IDCardScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "身份证扫描未获授权", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
