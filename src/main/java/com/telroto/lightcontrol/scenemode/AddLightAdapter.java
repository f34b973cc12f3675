/*
 * Shows the lamps of a BoxScene's address set as list rows, each with a location label and a
 * delete button. The adapter's item list follows the scene: it is filled from the scene at
 * construction, addLamps pushes lamps into the scene and then rebuilds the items from it, and the
 * row delete button removes the lamp from both the scene and the adapter.
 */
package com.telroto.lightcontrol.scenemode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DrawableHorizontalButton;
import com.telroto.lightcontrol.group.BoxScene;
import com.telroto.lightcontrol.group.ILamp;
import com.lazy.library.logging.Logcat;

import java.util.Collection;

public class AddLightAdapter extends ArrayAdapter<ILamp> {

    private final int resourceId;
    private final BoxScene boxScene;

    public AddLightAdapter(Context context, int resource, BoxScene boxScene) {
        super(context, resource);

        this.resourceId = resource;
        this.boxScene = boxScene;
        // Seeds the rows with the lamps the scene already holds.
        addAll(boxScene.getAddressSet().getLamps());
    }

    public void addLamps(Collection<ILamp> lamps){
        // The scene is updated first, and then the rows are cleared and reloaded from it, so the
        // list shows what the scene ended up holding rather than the collection passed in.
        this.boxScene.addAll(lamps);
        clear();
        this.addAll(boxScene.getAddressSet().getLamps());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ILamp lamp = getItem(position);
        ViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent,false);

            viewHolder = new ViewHolder();
            viewHolder.lightLocation = (TextView) convertView.findViewById(R.id.light_location);
            viewHolder.btnDeleteLight = (DrawableHorizontalButton) convertView.findViewById(R.id.btn_delete_item);
            // The listener is attached once per inflated row and reads viewHolder.lamp only at
            // click time, so a recycled row deletes the lamp it currently shows.
            viewHolder.btnDeleteLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boxScene.remove(viewHolder.lamp);
                    remove(viewHolder.lamp);
                    Logcat.d("item delete click");
                }
            });
            convertView.setTag(viewHolder);//将ViewHolder存储在View中（即将控件的引用添加到View）
        }
        else{
            viewHolder= (ViewHolder)convertView.getTag(); //重新获取ViewHolder

        }
        // Rebinding the lamp on every call keeps the recycled row's delete button pointed at this
        // position's item.
        viewHolder.lamp = lamp;
        viewHolder.lightLocation.setText(lamp.getDisplayName());
        return convertView;
    }

    static class ViewHolder{
        ILamp lamp;
        TextView lightLocation;
        DrawableHorizontalButton btnDeleteLight;
    }
}
