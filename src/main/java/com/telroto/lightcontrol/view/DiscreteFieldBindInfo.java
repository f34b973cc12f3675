/*
 * Builds a stepped-bar row for a lamp field. The label array picks the layout and the tick texts.
 * When the field carries an IntValueBind annotation, that annotation sets the bar's range; the bar
 * is then bound to the current lamp's field.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.warkiz.widget.IndicatorSeekBar;

import java.lang.reflect.Field;

public class DiscreteFieldBindInfo extends FieldBindInfo {
  private String[] valueStrings;
  final int valuesId;

  public DiscreteFieldBindInfo(String fieldName, int nameId, int valuesId) {
    super(fieldName, nameId);
    this.valuesId = valuesId;
  }

  public int getValuesId() {
    return valuesId;
  }

  @Override
  protected int getLayoutId() {
    // Also loads valueStrings, which createConsumer reads, so this must run first; more than four
    // labels, or no label array, selects the ticked layout.
    if (valuesId != 0) {
      valueStrings = context.getResources().getStringArray(valuesId);
      if (valueStrings.length > 4) {
        return R.layout.item_ticked_discrete_bar;
      } else {
        return R.layout.item_discrete_bar;
      }
    }
    return R.layout.item_ticked_discrete_bar;
  }

  @Override
  protected LampBind<IndicatorSeekBar, Integer> createConsumer() {
    IndicatorSeekBar seekBar = view.findViewById(R.id.control_bar);
    Field field = LampManager.getLampField(fieldName);
    // Without the annotation there is one step per label, e.g. 3 labels give 0..2, so a label
    // array is required here.
    if (!field.isAnnotationPresent(IntValueBind.class)) {
      seekBar.setMin(0);
      seekBar.setMax(valueStrings.length - 1);
    } else {
      IntValueBind bindValueInfo = field.getAnnotation(IntValueBind.class);
      // With no explicit values the range starts at min and spans the labels, e.g. min 1 with 5
      // labels gives 1..5; with no labels it runs to max.
      if (bindValueInfo.values().length == 0) {
        seekBar.setMin(bindValueInfo.min());
        if (valueStrings != null) {
          seekBar.setMax(bindValueInfo.min() + valueStrings.length - 1);
        } else {
          seekBar.setMax(bindValueInfo.max());
        }
      } else {
        // With explicit values, each step is an index into them.
        seekBar.setMin(0);
        seekBar.setMax(bindValueInfo.values().length - 1);
      }
    }
    // One tick per step, e.g. a range of 1..5 gives 5 ticks.
    seekBar.setTickCount((int) (seekBar.getMax() - seekBar.getMin() + 1));
    if (valueStrings != null) {
      seekBar.customTickTexts(valueStrings);
    }

    return ViewBindFactory.bindCurrentFieldToIndicatorSeekBar(seekBar, fieldName);
  }

  /**
   * The copy keeps the ids but loads its labels again when its layout is chosen.
   */
  public FieldBindInfo clone() {
    return new DiscreteFieldBindInfo(this.fieldName, this.nameId, this.valuesId);
  }
}
