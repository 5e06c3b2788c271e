// Stand-in for QMUIActivity from QMUI's separate "arch" artifact (com.qmuiteam:arch), which no
// Maven registry serves. Only the class itself is used by the app: a plain AppCompatActivity.
package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

public class QMUIActivity extends AppCompatActivity {

    /** Default back handling (the real class routes back presses through this hook). */
    protected void doOnBackPressed() {
        super.onBackPressed();
    }
}
