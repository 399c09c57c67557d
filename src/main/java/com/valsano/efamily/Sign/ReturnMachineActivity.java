package com.valsano.efamily.Sign;

/**
 * Step 3: ReturnSignActivity with the title and attachment name 退还创富机.
 */
public class ReturnMachineActivity extends ReturnSignActivity {
    {
        title = "退还创富机";
    }
}
