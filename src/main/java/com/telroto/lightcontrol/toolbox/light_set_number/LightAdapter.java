/*
 * Fills list rows with lamp data: each row shows a lamp's area, array and number as location text,
 * plus its device ID. Rows reuse recycled views through a holder kept in each view's tag.
 */
package com.telroto.lightcontrol.toolbox.light_set_number;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.GravityCheckbox;
import com.telroto.lightcontrol.scenemode.Light;

import java.util.List;

public class LightAdapter extends ArrayAdapter<Light> {
    /**
     * Layout passed to the constructor. Every new row is inflated from it, so it must contain
     * tv_content and tv_number.
     */
    private int resourceId;
    public LightAdapter(Context context, int textViewResourceId,
                         List<Light> objects){
        super(context,textViewResourceId,objects);
        resourceId = textViewResourceId;
    }

    class ViewHolder{
        GravityCheckbox cbSelect;
        TextView lightLocation;
        TextView lightId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Light light = getItem(position);
        View view;
        ViewHolder viewHolder;
        // A recycled row already carries its holder in its tag, so the view lookups below run only
        // when a row is first inflated.
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
            viewHolder =  new ViewHolder();
            viewHolder.lightLocation = (TextView)view.findViewById(R.id.tv_content);
            viewHolder.lightId = (TextView)view.findViewById(R.id.tv_number);
            view.setTag(viewHolder);

        }else{
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }

        // For area 1, array 2 and number 3 this gives 1区2组3号.
        viewHolder.lightLocation.setText(String.format("%d区%d组%d号", light.getArea(),light.getArray(), light.getNumber()));

        viewHolder.lightId.setText(light.getDeviceID());
        return view;
    }
}
