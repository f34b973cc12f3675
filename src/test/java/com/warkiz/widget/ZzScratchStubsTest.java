package com.warkiz.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.telroto.lightcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchStubsTest {
    @Test
    public void seekbar() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.isb_min, "0").addAttribute(R.attr.isb_max, "2")
            .addAttribute(R.attr.isb_ticks_count, "3").build();
        IndicatorSeekBar bar = new IndicatorSeekBar(a, attrs);
        assertEquals(2f, bar.getMax(), 0);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 400, bar.getMeasuredHeight());
        System.out.println("height " + bar.getMeasuredHeight());
        List<String> ev = new ArrayList<>();
        bar.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onSeeking(SeekParams p) { ev.add("seek " + p.progress); }
            public void onStartTrackingTouch(IndicatorSeekBar s) { ev.add("start"); }
            public void onStopTrackingTouch(IndicatorSeekBar s) { ev.add("stop"); }
        });
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 390, 10, 0));
        bar.setProgress(1);
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(400, bar.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        bar.draw(new android.graphics.Canvas(bm));
        assertEquals(Arrays.asList("start", "seek 1", "seek 2", "stop", "seek 1"), ev);
    }

    @Test
    public void picker() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ev = new ArrayList<>();
        OptionsPickerView<String> p = new OptionsPickerBuilder(a, (o1, o2, o3, v) -> ev.add("sel " + o1 + o2 + o3))
            .setOptionsSelectChangeListener((o1, o2, o3) -> ev.add("chg")).build();
        p.setOnDismissListener(o -> ev.add("dismiss"));
        p.setNPicker(Arrays.asList("a", "b"), Arrays.asList("x", "y", "z"), null);
        p.setSelectOptions(1, 2, 0);
        p.show();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("sel 120", "dismiss"), ev);
    }
}
