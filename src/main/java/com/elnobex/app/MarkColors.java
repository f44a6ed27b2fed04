/*
 * Builds a colour picker inside a caller-supplied panel, made of a hue spectrum, saturation and
 * opacity sliders, a HEX field and apply and eyedropper buttons. The spectrum, the HEX field's
 * watcher and the saturation slider share one float[3] HSV array. The HEX text is the hub:
 * spectrum touches and user slider drags write HEX text, and its watcher parses that text back
 * into the array and the saturation slider. Opacity lives only in its slider and is combined with
 * the parsed RGB when apply or the eyedropper fires.
 */
package com.elnobex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Static-only helper; its state lives in the views and lambdas that build creates.
 */
final class MarkColors {
    /**
     * Appends all views to panel in order. initial is an ARGB colour. apply receives the final
     * ARGB. sample receives only an alpha byte in the top eight bits, with the RGB bits zero.
     */
    static void build(Context context, LinearLayout panel, int initial,
                      IntConsumer apply, IntConsumer sample) {
        panel.addView(Visual.text(context, "更多颜色", 22, Visual.INK, true));
        EditText hex = new EditText(context);
        // Seven characters is room for a '#' plus six hex digits.
        hex.setSingleLine(); hex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        hex.setContentDescription("HEX");
        hex.setText(String.format(Locale.ROOT, "#%06X", initial & 0xFFFFFF));
        float[] hsv = new float[3]; Color.colorToHSV(initial, hsv);
        SeekBar saturation = slider(context, "饱和度"); saturation.setProgress(Math.round(hsv[1] * 100));
        // Alpha is scaled from 0..255 to 0..100. For example, 128 gives round(50.2) = 50.
        SeekBar opacity = slider(context, "透明度"); opacity.setProgress(Math.round(Color.alpha(initial) * 100f / 255));
        TextView opacityLabel = Visual.text(context, "", 14, Visual.INK, true);
        TextView saturationLabel = Visual.text(context, "", 14, Visual.INK, true);
        TextView done = action(context, "应用", true); TextView dropper = action(context, "吸管", false);
        // The spectrum keeps this same hsv array rather than a copy, so its touches and the
        // watcher's writes are visible to each other.
        Spectrum spectrum = new Spectrum(context, hsv, c -> hex.setText(String.format(Locale.ROOT, "#%06X", c & 0xFFFFFF)));
        panel.addView(spectrum, new LinearLayout.LayoutParams(-1, Visual.dp(context, 122)));
        sliderRow(context, panel, saturationLabel, saturation); sliderRow(context, panel, opacityLabel, opacity);
        LinearLayout hexRow = Visual.row(context); hexRow.addView(Visual.text(context, "HEX", 12, Visual.MUTED, true));
        hexRow.addView(hex, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(hexRow);
        track(context, opacity, 0xFFDFEAD8, Visual.GREEN);
        LinearLayout actions = Visual.row(context); actions.addView(dropper, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(done, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(actions);
        // Recomputes the derived UI. Apply is disabled and dimmed to 45% whenever the HEX text
        // does not parse.
        Runnable sync = () -> { Integer parsed = parse(hex.getText().toString()); done.setEnabled(parsed != null); done.setAlpha(parsed == null ? .45f : 1);
            opacityLabel.setText("透明度 " + opacity.getProgress() + "%"); saturationLabel.setText("饱和度 " + saturation.getProgress() + "%");
            // The saturation track runs from grey to fully saturated at the current hue and
            // brightness, so it has to be rebuilt after each change.
            track(context, saturation, Color.HSVToColor(new float[]{hsv[0], 0, hsv[2]}), Color.HSVToColor(new float[]{hsv[0], 1, hsv[2]})); };
        hex.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){}
            // Grey colours have saturation 0 and report hue 0, so hue is copied only when
            // saturation is above 0, which keeps the spectrum marker in place. This setProgress
            // call is not a user change, so the saturation listener ignores it and no loop forms.
            public void onTextChanged(CharSequence s,int a,int b,int c){ Integer parsed = parse(s.toString()); if (parsed != null) { float[] value = new float[3]; Color.colorToHSV(parsed, value); if (value[1] > 0) hsv[0] = value[0]; hsv[1] = value[1]; hsv[2] = value[2]; saturation.setProgress(Math.round(hsv[1] * 100)); spectrum.invalidate(); } sync.run(); } });
        // Only user drags count. Writing the HEX text re-enters the watcher, which replaces hsv
        // with values derived from the rounded RGB.
        saturation.setOnSeekBarChangeListener(new Changes(){ public void onProgressChanged(SeekBar b,int p,boolean user){ if(user){ hsv[1]=p/100f; hex.setText(String.format(Locale.ROOT,"#%06X",Color.HSVToColor(hsv)&0xFFFFFF)); spectrum.invalidate(); }}});
        opacity.setOnSeekBarChangeListener(new Changes(){ public void onProgressChanged(SeekBar b,int p,boolean user){ sync.run(); }});
        // At 50% opacity, round(127.5) = 128 gives 0x80000000.
        dropper.setOnClickListener(v -> sample.accept(Math.round(opacity.getProgress() * 255f / 100f) << 24));
        // A field reading "#1A2B3C" with opacity 100 gives 0xFF1A2B3C. The click is ignored if the
        // text no longer parses.
        done.setOnClickListener(v -> { Integer parsed = parse(hex.getText().toString()); if (parsed != null) apply.accept((Math.round(opacity.getProgress() * 255f / 100f) << 24) | (parsed & 0xFFFFFF)); });
        // Sets the labels, enabled state and saturation track before any input arrives.
        sync.run();
    }

    private static void sliderRow(Context context, LinearLayout panel, TextView label, SeekBar slider) {
        LinearLayout row = Visual.row(context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, new LinearLayout.LayoutParams(Visual.dp(context, 92), -2));
        row.addView(slider, new LinearLayout.LayoutParams(0, Visual.dp(context, 39), 1)); panel.addView(row);
    }
    private static SeekBar slider(Context context, String description) {
        // Clearing the tints lets the custom thumb and the gradient tracks show in their own
        // colours.
        SeekBar slider = new SeekBar(context); slider.setMax(100); slider.setContentDescription(description);
        slider.setBackground(null);
        slider.setProgressTintList(null);
        slider.setProgressBackgroundTintList(null);
        slider.setThumbTintList(null);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(Visual.dp(context, 16), Visual.dp(context, 16));
        thumb.setColor(Color.WHITE);
        thumb.setStroke(Visual.dp(context, 2), Visual.GREEN);
        slider.setThumb(thumb); return slider;
    }
    private static void track(Context context, SeekBar slider, int start, int end) {
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start,end});
        track.setCornerRadius(Visual.dp(context, 4));
        // The 16dp top and bottom insets thin the gradient into a bar inside the taller slider
        // row.
        slider.setProgressDrawable(new InsetDrawable(track, 0, Visual.dp(context, 16), 0, Visual.dp(context, 16))); slider.invalidate();
    }
    /**
     * Strips at most one leading '#', then requires exactly six hex digits and forces full alpha.
     * "#ff8000" gives 0xFFFF8000, while "#fff", "" and "##ff8000" give null.
     */
    private static Integer parse(String text) { String value = text.startsWith("#") ? text.substring(1) : text; return value.matches("[0-9A-Fa-f]{6}") ? 0xFF000000 | Integer.parseInt(value,16) : null; }
    private static TextView action(Context context, String text, boolean primary) { TextView view = Visual.text(context, text, 15, primary ? Color.WHITE : Visual.GREEN, true); view.setGravity(Gravity.CENTER); view.setMinHeight(Visual.dp(context,42)); view.setBackground(Visual.touch(context, primary, false, 12)); return view; }
    /**
     * Empty start and stop handlers let the anonymous listeners override only onProgressChanged.
     */
    private abstract static class Changes implements SeekBar.OnSeekBarChangeListener { public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){} }

    /**
     * Draws hues across the width, fading to white towards the top and to black towards the
     * bottom. It edits the shared hsv array directly and reports each picked colour through
     * change.
     */
    private static final class Spectrum extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final float[] hsv; private final IntConsumer change;
        Spectrum(Context context, float[] values, IntConsumer listener) { super(context); hsv = values; change = listener; setContentDescription("色谱"); }
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(); if (width < 1 || height < 1) return; float middle = height / 2;
            paint.setShader(new LinearGradient(0,0,width,0,new int[]{Color.RED,Color.YELLOW,Color.GREEN,Color.CYAN,Color.BLUE,Color.MAGENTA,Color.RED},null,Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,width,height,paint);
            paint.setShader(new LinearGradient(0,0,0,middle,Color.WHITE,0x00FFFFFF,Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,width,middle,paint);
            paint.setShader(new LinearGradient(0,middle,0,height,Color.TRANSPARENT,Color.BLACK,Shader.TileMode.CLAMP));
            canvas.drawRect(0,middle,width,height,paint); paint.setShader(null);
            // The marker is clamped 8px inside each edge so its 7px ring stays visible.
            float x = Math.max(8, Math.min(width - 8, hsv[0] / 360 * width));
            // Full brightness maps saturation into the upper half, and lower brightness maps into
            // the lower half. For example, v = 0.5 gives y = 0.75 × height.
            float y = Math.max(8, Math.min(height - 8, (hsv[2] < 1 ? 1 - hsv[2] / 2 : hsv[1] / 2) * height));
            paint.setColor(Color.WHITE); canvas.drawCircle(x,y,7,paint); paint.setColor(Color.HSVToColor(hsv)); canvas.drawCircle(x,y,5,paint);
        }
        // Horizontal position picks the hue; the upper half raises saturation, the lower half lowers brightness.
        @Override public boolean onTouchEvent(MotionEvent event) { int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Stops a scrolling parent from taking over the drag. Hue is capped just under 360 so
            // the right edge does not wrap to red at 0.
            getParent().requestDisallowInterceptTouchEvent(true); hsv[0] = Math.max(0, Math.min(359.99f, event.getX() / getWidth() * 360));
            // At y = 0.25, saturation is 0.5 and brightness is 1. At y = 0.75, saturation is 1 and
            // brightness is 0.5. Returning true keeps the MOVE events coming, and ACTION_UP
            // reports a click for accessibility.
            float y = Math.max(0, Math.min(1, event.getY() / getHeight())); hsv[1] = Math.min(1, y * 2); hsv[2] = Math.min(1, (1 - y) * 2); change.accept(Color.HSVToColor(hsv)); } else if (action == MotionEvent.ACTION_UP) performClick(); return true; }
        @Override public boolean performClick() { return super.performClick(); }
    }
}
