package com.elnobex.app;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(new CornerIllustration(this)); }
}
