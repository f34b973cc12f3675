/*
 * Binds a fixed list of seek bars in a scene editor to fields of a Scene object through
 * reflection. attachView finds each view by id, tags every IndicatorSeekBar with the matching
 * Scene field and installs a listener that writes user changes back. setScene then reads each
 * tagged field into its seek bar. Fields are either plain ints or wrapper objects with public
 * getValue and setValue(int). An IntValueBind annotation can map between seek-bar positions and a
 * discrete value set or a boolean. attachView has to run before setScene, which reads the seek
 * bars attachView stored.
 */
package com.telroto.lightcontrol.view;

import android.view.View;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.entity.Scene;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class SceneViewHolder {
    /**
     * Each entry pairs a layout id with the name of a declared Scene field, and the array order
     * fixes the slot in seekBars.
     */
    static ViewBindInfo[] bindInfo = {
            new ViewBindInfo(R.id.control_mode, "controlMode"),
            new ViewBindInfo(R.id.open_brightness, "highBrightness"),
            new ViewBindInfo(R.id.standby_brightness, "standbyBrightness"),
            new ViewBindInfo(R.id.color_temperature, "correlatedColorTemperature"),
            new ViewBindInfo(R.id.standby_mode, "delayMode"),
            new ViewBindInfo(R.id.stage_one_interval, "delayTime"),
            new ViewBindInfo(R.id.stage_two_interval, "delayTime2"),
            new ViewBindInfo(R.id.sensor_mode, "ambientLightSensorControlMode"),
    };

    Scene scene;
    /**
     * Indexed like bindInfo; a slot stays null when its view is not an IndicatorSeekBar.
     */
    IndicatorSeekBar[] seekBars = new IndicatorSeekBar[bindInfo.length];

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        // Stored so that the seek listeners write later user changes into this scene.
        this.scene = scene;
        for (IndicatorSeekBar seekBar : seekBars) {
            Object tag = seekBar.getTag();
            if (tag instanceof Field) {
                setSeekBarValue(scene, (Field) tag, seekBar);
            }
        }
    }

    /**
     * Reads the field as an int, either directly or through the wrapper's getValue, then converts
     * it for an INT_SET annotation into the index of the closest entry.
     */
    private void setSeekBarValue(Scene scene, Field field, IndicatorSeekBar seekBar) {
        int progress;
        try {
            // Any type other than int is treated as a wrapper with a public no-arg getValue
            // returning an int.
            if (field.getType() == int.class) {
                progress = (int) CommandFactory.getValue(scene, field);
            } else {
                Object valueWrapper = CommandFactory.getValue(scene, field);
                Method intGetter = valueWrapper.getClass().getMethod("getValue");
                progress = (int) intGetter.invoke(valueWrapper);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("Value getter should be public", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new Error("Cannot get value", e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new Error("Value getter doesn't exist", e);
        }
        if (field.isAnnotationPresent(IntValueBind.class)) {
            IntValueBind intValueBind = field.getAnnotation(IntValueBind.class);
            if (intValueBind.type() == IntValueBind.BindType.INT_SET) {
                int[] values = intValueBind.values();
                // With an empty set, the raw value is used as the progress.
                if (values.length > 0) {
                    // map the value to the index of the nearest entry in the set
                    int index = Arrays.binarySearch(values, progress);
                    // binarySearch needs values sorted ascending, and a miss returns -(insertion
                    // point)-1. Example with {10, 20, 40}: 25 returns -3, insertion point 2, and
                    // 25-20=5 <= 40-25=15 gives index 1; 5 keeps index 0; 50 gives 3, clamped to
                    // 2.
                    if (index < 0) {
                        index = -index - 1;
                        if (index != 0) {
                            if (index >= values.length) {
                                index = values.length - 1;
                            } else {
                                int lastValue = values[index - 1];
                                int thisValue = values[index];
                                // Ties go to the lower entry, for example 30 between 20 and 40
                                // maps to the index of 20.
                                if (progress - lastValue <= thisValue - progress) {
                                    index = index - 1;
                                }
                            }
                        }
                    }
                    progress = index;
                }
            }
        }
        seekBar.setProgress(progress);
    }

    /**
     * Views that are missing or are not IndicatorSeekBar are skipped, and a bindInfo name absent
     * from Scene raises an Error.
     */
    public void attachView(View view) {
        for (int i = 0; i < bindInfo.length; i++) {
            Object tag;
            ViewBindInfo info = bindInfo[i];
            View childView = view.findViewById(info.id);
            if (childView instanceof IndicatorSeekBar) {
                IndicatorSeekBar seekBar = (IndicatorSeekBar) childView;
                // The listener reads the field from the tag at call time and ignores changes while
                // no scene is set.
                seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                    @Override
                    public void onSeeking(SeekParams seekParams) {
                        if (scene != null) {
                            Object tag = seekBar.getTag();
                            if (tag instanceof Field) {
                                setTagField(scene, (Field) tag, seekParams.progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

                    }
                });
                try {
                    tag = Scene.class.getDeclaredField(info.field);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    throw new Error("Field doesn't exist in Scene: " + info.field, e);
                }
                // The tag carries the Field, so setScene and the listener need no separate lookup.
                seekBar.setTag(tag);
                seekBars[i] = seekBar;
            }
        }
    }

    /**
     * Converts a seek-bar position back to a field value and writes it. INT_SET positions are
     * clamped into the set and replaced by the entry there, INT_BOOL collapses to 0 or 1, and
     * other values pass through. Example with {10, 20, 40}: position 5 clamps to 2 and stores 40.
     */
    private void setTagField(Scene scene, Field field, int progress) {
        try {
                if (field.isAnnotationPresent(IntValueBind.class)) {
                    IntValueBind intValueBind = field.getAnnotation(IntValueBind.class);
                    switch (intValueBind.type()) {
                        case INT_SET:
                            int[] values = intValueBind.values();
                            if (values.length > 0) {
                                if (progress >= values.length) {
                                    progress = values.length - 1;
                                } else if (progress < 0) {
                                    progress = 0;
                                }
                                try {
                                    progress = values[progress];
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    throw new Error("Values should not be empty", e);
                                }
                            }
                            break;
                        case INT_BOOL:
                            if (progress != 0) {
                                progress = 1;
                            } else {
                                progress = 0;
                            }
                            break;
                        default:
                    }
                    // Annotated fields may be plain ints or wrappers with setValue(int), while
                    // unannotated fields always go straight to CommandFactory.setValue.
                    if (field.getType() == int.class) {
                        CommandFactory.setValue(scene, field, progress);
                    } else {
                        // The wrapper is fetched from the scene and changed in place, so the field
                        // keeps the same object.
                        Object valueWrapper = CommandFactory.getValue(scene, field);
                        Method intSetter = valueWrapper.getClass().getMethod("setValue", int.class);
                        intSetter.invoke(valueWrapper, progress);
                    }
                } else {
                    CommandFactory.setValue(scene, field, progress);
                }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new Error("Value setter doesn't exist", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new Error("Something is wrong", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("Value getter should be public", e);
        }
    }
}
