/*
 * Lets the user build a lamp tag from up to three text parts and write it to the current lamp.
 * Each DropEditText is wrapped in a DropEditStringBind, and any text change refreshes the combined
 * preview in tvName. Both buttons first commit the parts, then run their action either at once in
 * control mode 1 or after a confirmation dialog. Each action clears the lamp's tags before adding
 * new ones.
 */
package com.telroto.lightcontrol.toolbox.setTag;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.view.DropEditStringBind;

public class SetTagActivity extends AppCompatActivity {
    ActionHeaderHolder header=new ActionHeaderHolder();
    @BindView(R.id.tv_tag)
    TextView tvName;
    /**
     * The order fixes the bit each part takes in getName(mask): et_tag1 is bit 1, et_tag2 is bit 2
     * and et_tag3 is bit 4.
     */
    public static final int[] TAG_IDS={R.id.et_tag1,R.id.et_tag2,R.id.et_tag3};
    /**
     * One binder per TAG_IDS entry, at the same index.
     */
    DropEditStringBind[] tagBind=new DropEditStringBind[TAG_IDS.length];
    LampManager.SimpleNames[] tagNames=new LampManager.SimpleNames[TAG_IDS.length];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tag);
        ButterKnife.bind(this);
        header.attachView(R.string.set_tag,SetTagActivity.this,true);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        header.detach();
    }

    void initView(){
        for (int i=0;i<TAG_IDS.length;++i){
            tagBind[i]=new DropEditStringBind((DropEditText)findViewById(TAG_IDS[i]));
            // Any part's change rebuilds the whole preview string.
            tagBind[i].setOnStringChangedListener(s -> updateName());
        }

    }

    void commitAndRun(Runnable run){
        // commit runs before the mode check, so the parts are committed even when the user then
        // cancels the dialog.
        commit();
        // mode 1: a single lamp is controlled, no confirmation needed
        if(LampManager.getLampControlMode()==1){
            run.run();
        }else{
            // Any other mode asks for confirmation; Cancel only dismisses, and run is never
            // called.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.set_tag)
                    .setMessage(R.string.set_multiple_tag)
                    .setPositiveButton(R.string.ok, (dialog, which) -> run.run())
                    .setNegativeButton(R.string.cancel,(dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
    @OnClick(R.id.btn_set_tag)
    void onSetTag(View view){
        commitAndRun(() -> {
            // Clears the lamp's tags and adds the single combined name shown in tvName.
            clearTag();
            setTag(getName());
        });
    }
    @OnClick(R.id.btn_set_all)
    void onSetAllTag(View view){
        commitAndRun(() -> {
            // Replaces all tags with masks 1, 2, 4, 3, 6, 7. Parts A, B, C give A, B, C, A-B, B-C,
            // A-B-C, in that order. Masks 4, 6 and 7 are skipped when the third part is empty.
            clearTag();
            boolean hasThird=!tagBind[2].getName().isEmpty();
            setTag(getName(1));
            setTag(getName(2));
            if(hasThird){setTag(getName(4));}
            setTag(getName(3));
            if(hasThird){setTag(getName(6));}
            if(hasThird){setTag(getName(7));}
        });

    }

    private void clearTag() {
        LampManager.callLampMethod(LampManager.getCurrentLamp(),"tag.clearTag");
    }
    private void setTag(String tagName){
        // The name goes through getTagManager().add, and whatever that returns is the argument
        // sent with tag.addTag.
        LampManager.callLampMethod(LampManager.getCurrentLamp(),"tag.addTag",LampManager.getTagManager().add(tagName));
    }

    // joins the tag parts selected by the bit mask with '-'
    String getName(int mask){
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<TAG_IDS.length;++i){
            // Shift binds tighter than &, so this tests (1<<i)&mask; for example, mask 6 (binary
            // 110) selects parts 2 and 3 and yields "B-C".
            if((1<<i&mask)!=0){
                // Empty selected parts are still joined, so an empty first part with mask 3 gives
                // "-B".
                if(sb.length()!=0){sb.append('-');}
                sb.append(tagBind[i].getName());
            }
        }
        return sb.toString();
    }
    private void updateName(){
         tvName.setText(getName());
    }
    private String getName(){
        // An empty third part gives mask 3 ("A-B"); otherwise mask 7 gives "A-B-C".
        return getName(tagBind[2].getName().isEmpty()?3:7);
    }

    void commit(){
       for (DropEditStringBind b:tagBind)b.commit();
    }

}
