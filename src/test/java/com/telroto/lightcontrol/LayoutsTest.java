/*
 * Inflates each named layout and checks that the ids the code looks up exist, sit under the
 * expected parents and are instances of the expected view classes. It also checks that some XML
 * attributes hold the values the code relies on. TABLE is a compact spec: each row pairs a layout
 * with space-separated entries, which everyLayoutHoldsTheViewsTheCodeBinds parses into an id path,
 * a simple class name and an optional tag. The shared fragments NET, HEADER, SCENE_BARS and
 * FIELD_ROW are concatenated into the rows for layouts that contain the same parts. Class names
 * are resolved against PACKAGES, and every lookup uses the themed context built in setUp.
 */
package com.telroto.lightcontrol;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout the code names inflates with the ids its binding and lookups require, as the class
 * they are cast to, and carries the values the code reads from XML (tags, bar ranges).
 * A plain Application keeps LightControlApplication's start-up out of the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
    /**
     * Ends with a space so that entries appended after it stay separate. The parser splits on runs
     * of whitespace, so an extra space does no harm.
     */
    static final String NET = "et_network_id_input:DropEditText debug_mode:DrawableVerticalToggleButton"
            + " iv_status_comm:ImageView iv_status_remote:ImageView iv_status_mqtt:ImageView ";
    /**
     * Starts with NET, so every layout using HEADER is also checked for the network-status views.
     * It ends with a space for the same reason as NET.
     */
    static final String HEADER = NET + "tv_title:TextView tv_lamp_count:TextView et_detail_input:EditText"
            + " btn_search_light:Button btn_stop_search:View btn_reset:Button btn_reopen:View btn_light_list:Button"
            + " progress_bar_search_light:ProgressBar layout_light_list:LinearLayout"
            + " recyclerview_light_list:RecyclerView recyclerview_light_ordered:RecyclerView control_one:RadioButton"
            + " control_group:RadioButton control_all:RadioButton select_group:DropEditText"
            + " new_mode:DrawableVerticalToggleButton new_order:DrawableVerticalToggleButton"
            + " auto_mode:DrawableVerticalToggleButton one_by_one:DrawableVerticalToggleButton ";
    // The scene bars must sit inside scene_panel (SceneViewHolder.attachView(scene_panel)).
    static final String[] BARS = {"control_mode", "open_brightness", "standby_brightness", "color_temperature",
            "standby_mode", "stage_one_interval", "stage_two_interval", "sensor_mode"};
    /**
     * Parallel to BARS: BAR_MAX[i] is the max expected for BARS[i], so open_brightness at index 1
     * must reach 20 and standby_mode at index 4 must reach 1. Both arrays must keep the same
     * length and order.
     */
    static final int[] BAR_MAX = {2, 20, 20, 20, 1, 19, 19, 2};
    /**
     * Expands to " scene_panel/control_mode:DiscreteSeekBar
     * scene_panel/open_brightness:DiscreteSeekBar ...". join supplies the separator between names,
     * and the literal prefix and suffix cover the first and last names, so each bar is looked up
     * inside scene_panel. The leading space keeps it apart from the entry it follows.
     */
    static final String SCENE_BARS = " scene_panel/" + String.join(":DiscreteSeekBar scene_panel/", BARS) + ":DiscreteSeekBar";
    /**
     * The leading space separates these from the control view that each field-row layout lists
     * first.
     */
    static final String FIELD_ROW = " control_name:TextView favorite:ToggleButton resend_command:Button";

    // layout, then "id:Class" ("parent/id" looks inside parent, "=tag" checks android:tag)
    static final String[][] TABLE = {
            {"activity_main", HEADER + "btn_mode_1:RadioButton btn_mode_2:RadioButton btn_mode_3:RadioButton"
                    + " btn_mode_4:RadioButton btn_mode_5:RadioButton btn_mode_6:RadioButton btn_always_open:RadioButton"
                    + " btn_always_close:RadioButton btn_sleep_mode:RadioButton btn_sensor_control:RadioButton"
                    + " btn_flash_a_second:RadioButton btn_flash_stop:RadioButton seekbar_brightness:VerticalSeekBar"
                    + " seekbar_standby_brightness:VerticalSeekBar seekbar_color_temperature:VerticalSeekBar"
                    + " brightness_percent:TextView standby_brightness_percent:TextView color_temperature_percent:TextView"
                    + " btn_settings:View btn_light_number:View btn_scene_mode:View btn_tools_box:View btn_detail:View"
                    + " btn_change_password:View"},
            {"light_settings", HEADER + "tl_tab:TabLayout btn_store:Button btn_load_settings:Button"
                    + " btn_apply_to_current_mode:Button btn_copy:View btn_paste:View btn_paste_and_save:View"
                    + " btn_back_home:View" + SCENE_BARS},
            {"scene_mode", NET + "tv_title:TextView tv_back_home:View tl_scene:TabLayout"
                    + " radio_scene/btn_mode_1:RadioButton radio_scene/btn_mode_2:RadioButton radio_scene/btn_mode_3:RadioButton"
                    + " radio_scene/btn_mode_4:RadioButton radio_scene/btn_mode_5:RadioButton radio_scene/btn_mode_6:RadioButton"
                    + " radio_scene:MultiLineRadioGroup scrollview:ScrollView scroll_lamp_box:HorizontalScrollView"
                    + " scroll_lamp_box/layout_lamp_box_list:LinearLayout tv_lamp_box:TextView btn_store:TextView"
                    + " btn_load:View btn_import:View btn_save:View btn_clear:View btn_use:View btn_apply:View"
                    + " btn_apply_scene:View btn_add_scene:View btn_add_lamp_box:View" + SCENE_BARS},
            {"item_tab_scene", "tab_name:TextView btn_delete_tab:ImageView"},
            {"layout_lamp_box", "tv_lamp_box_name:TextView lv_light:ListView btn_add_lamp:Button"
                    + " btn_delete:DrawableHorizontalButton btn_test_item:DrawableHorizontalButton"},
            {"lamp_box_item", "light_location:TextView btn_delete_item:DrawableHorizontalButton"},
            {"layout_popupwindow", "btn_close:DrawableHorizontalButton select_group:DropEditText et_detail_input:TextView"
                    + " btn_search_light:Button progress_bar_search_light:ProgressBar btn_reset:View btn_light_list:View"
                    + " layout_light_list/recyclerview_light_list:RecyclerView btn_confirm_add:Button"},
            {"tool_box", "tv_title:TextView tv_version:TextView tv_back_home:View btn_sensor_activation:View"
                    + " btn_lamp_settings:View btn_light_number:View btn_group_scene_mode:View btn_clouds:View"
                    + " btn_network_manager:View btn_name_manager:View btn_remote_control:View btn_set_tag:View btn_ota:View"
                    + " btn_condition_search:View btn_search:View btn_check_upgrade:View button_group_debug/btn_log_upload:View"
                    + " button_group_debug/btn_debug:View"},
            {"search_auto_activation", NET + "tv_title:TextView tv_select_light_desc:TextView"
                    + " recyclerview_light_list:RecyclerView radio_area_group:ToggleButton btn_toggle_refresh:CheckBox"
                    + " btn_back_home:View tv_back_to_toolbox:View btn_close_sensor:View btn_reset_to_zero:View"
                    + " btn_reset_all_to_zero:View btn_sort_by_time:View btn_sort_by_count:View"},
            {"activation_item_sort_child", "tv_content:TextView tv_time:TextView tv_count:TextView cb_select:CheckBox"},
            {"condition_search", NET + "tv_title:TextView radio_area_group:ToggleButton btn_back_home:View"
                    + " tv_back_to_toolbox:View"},
            {"group_notofication", NET + "tv_title:TextView radio_area_group:ToggleButton"
                    + " radio_area_group_notification:ToggleButton btn_back_home:View tv_back_to_toolbox:View"},
            {"light_set_number", HEADER + "network_settings/favorite:ToggleButton et_address:EditText"
                    + " btn_set_lamp_address:View et_group:DropEditText btn_set_lamp_group:Button=groupAddress"
                    + " et_network_id:DropEditText btn_set_lamp_network:Button=networkId et_password:DropEditText"
                    + " btn_set_lamp_password:Button=password remote_set_box/favorite:ToggleButton"
                    + " et_remote_controller_group:DropEditText=group et_remote_controller_network_id:DropEditText=network"
                    + " et_remote_controller_password:DropEditText=password btn_set_remote_controller_group:Button"
                    + " et_neighbour_group:DropEditText btn_neighbour_add:View btn_neighbour_del:View"
                    + " neighbour_set_box/favorite:ToggleButton et_neighbour:DropEditText btn_set_neighbour:View"
                    + " btn_unset_neighbour:View btn_query_neighbour:View tag_set_box/favorite:ToggleButton"
                    + " et_tag:DropEditText btn_set_tag:View btn_unset_tag:View btn_query_tag:View"
                    + " name_panel/favorite:ToggleButton et_name:DropEditText btn_bind:Button btn_query:View"
                    + " panel_container:LinearLayout padding:View"},
            {"panel_template", "settings_name:TextView read_settings:Button write_settings:Button favorite:ToggleButton"},
            {"item_discrete_bar", "control_bar:DiscreteSeekBar" + FIELD_ROW},
            {"item_ticked_discrete_bar", "control_bar:DiscreteSeekBar" + FIELD_ROW},
            {"item_int_edit", "control_edit:EditText" + FIELD_ROW},
            {"item_address_edit", "et_address:DropEditText" + FIELD_ROW},
            {"item_command_button", "resend_command:Button favorite:ToggleButton"},
            {"item_text_view", "value_view:TextView" + FIELD_ROW},
            {"lamp_settings", HEADER + "panel_container:LinearLayout btn_load_settings:View"},
            {"activity_ota", HEADER + "tv_ota_file:TextView btn_load_ota_file:Button btn_ota:Button"
                    + " tv_ota_status:TextView btn_auto_ota:View btn_count_reset:View ble_rcv:ListView"},
            {"listitem_ble", "device_name:TextView device_address:TextView progress_bar:ProgressBar"
                    + " upgrade_status:ImageView"},
            {"remote_control", "tv_title:TextView tv_status:TextView iv_status:ImageView listview_command:ListView"
                    + " et_product_key:EditText et_device_name:EditText et_device_secret:EditText et_url:EditText"
                    + " control_remote:ToggleButton et_device_alias:DropEditText=RemoteDevice btn_open_connection:Button"
                    + " btn_close_connection:View btn_send_scene:Button btn_send_names:Button btn_back_home:View"
                    + " tv_back_to_toolbox:View"},
            {"remote_item", "location:TextView operation:TextView time:TextView"},
            {"activity_replace_lamp", HEADER + "listview_command:RecyclerView"},
            {"item_load_save", "control_name:TextView load:ImageView save:ImageView"},
            {"search", HEADER + "recyclerView:RecyclerView listview_result:ListView"},
            {"grid_item", "item:CheckBox"},
            {"result_item", "tv_result_location:TextView tv_result_content:TextView"},
            {"activity_set_tag", HEADER + "tv_tag:TextView et_tag1:DropEditText=Tag1 et_tag2:DropEditText=Tag2"
                    + " et_tag3:DropEditText=Tag3 btn_set_tag:View btn_set_all:View"},
            {"item_sort_child", "tv_content:TextView cb_select:CheckBox btn_flash_one:Button btn_stop_one:Button"
                    + " tv_number:TextView tv_version:TextView iv_device_icon:ImageView"},
            {"item_sort_group", "tv_content:TextView cb_select:CheckBox iv_right:ImageView tv_count:TextView"},
            {"network_item", "network:TextView btn_delete_item:ImageButton"},
            {"password_drop_edit", "et_password:DropEditText"},
    };
    /**
     * Tried in order, and the first package with a class of that simple name wins. View, for
     * example, fails under android.widget. and resolves under android.view.
     */
    static final String[] PACKAGES = {"android.widget.", "android.view.", "com.telroto.lightcontrol.customview.",
            "androidx.recyclerview.widget.", "com.google.android.material.tabs."};

    /**
     * A fresh themed context is made before each test.
     */
    Context context;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The app theme from the manifest: TabLayout and the AppCompat views need it.
        context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
    }

    View inflate(String layout) {
        // getIdentifier returns 0 when no layout has that name, so a misspelled or removed layout
        // fails here with its name in the message.
        int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
        assertNotEquals("layout " + layout, 0, id);
        // Inflated without a parent, so the root's layout_ attributes are not applied; only the
        // view tree matters to the checks.
        return LayoutInflater.from(context).inflate(id, null);
    }

    View find(View parent, String name, String where) {
        // Checks that the id name exists as a resource before searching. The two failures then
        // read differently: an unknown id, or an id missing from this part of the tree.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        assertNotEquals("id " + name, 0, id);
        // findViewById searches the parent and all its descendants, not only its direct children,
        // so a path segment just narrows the search to a subtree.
        View view = parent.findViewById(id);
        assertNotNull(where + ": no " + name, view);
        return view;
    }

    /**
     * Class.forName throws for each package that lacks the name; only when every package fails is
     * the name rejected.
     */
    static Class<?> viewClass(String simpleName) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new AssertionError("unknown view class " + simpleName);
    }

    @Test
    public void everyLayoutHoldsTheViewsTheCodeBinds() {
        for (String[] row : TABLE) {
            View root = inflate(row[0]);
            // trim stops a leading or trailing space from producing an empty first or last entry.
            for (String entry : row[1].trim().split("\\s+")) {
                // An entry is path:Class or path:Class=tag. btn_set_lamp_group:Button=groupAddress
                // splits into tag[0], "btn_set_lamp_group:Button", and tag[1], "groupAddress".
                String[] tag = entry.split("=");
                String[] spec = tag[0].split(":");
                // The label used in failure messages, such as
                // light_set_number/remote_set_box/favorite.
                String where = row[0] + "/" + spec[0];
                View view = root;
                // Each segment is searched inside the view found for the one before it, so
                // remote_set_box/favorite must find a favorite within remote_set_box, not just the
                // first favorite in the layout. Every segment needs its own resource id.
                for (String name : spec[0].split("/")) view = find(view, name, where);
                // isInstance accepts subclasses, so View matches any view, and the check only
                // rejects a view that is not of the named class.
                assertTrue(where + " is " + view.getClass().getName(), viewClass(spec[1]).isInstance(view));
                // Compared with the String that android:tag sets; a view with no tag gives null
                // and fails.
                if (tag.length > 1) assertEquals(where + " tag", tag[1], view.getTag());
            }
        }
    }

    @Test
    public void xmlCarriesTheRangesAndImagesTheCodeExpects() {
        for (String layout : new String[]{"light_settings", "scene_mode"}) {
            // The bars are searched inside scene_panel, matching SCENE_BARS, so a bar placed
            // outside it fails here too.
            View panel = find(inflate(layout), "scene_panel", layout);
            for (int i = 0; i < BARS.length; i++) {
                // The cast requires each scene bar to be an IndicatorSeekBar, whose min and max
                // are floats.
                IndicatorSeekBar bar = (IndicatorSeekBar) find(panel, BARS[i], layout);
                // A delta of 0 requires an exact match, so every bar's min must be 0.
                assertEquals(layout + "/" + BARS[i] + " min", 0f, bar.getMin(), 0f);
                assertEquals(layout + "/" + BARS[i] + " max", BAR_MAX[i], bar.getMax(), 0f);
            }
        }
        View main = inflate("activity_main");
        for (String bar : new String[]{"seekbar_brightness", "seekbar_standby_brightness", "seekbar_color_temperature"}) {
            // A plain SeekBar's max is an int, and all three bars on the main screen must reach
            // 20.
            assertEquals(bar, 20, ((SeekBar) find(main, bar, "activity_main")).getMax());
        }
        // animateDrawable dereferences these images.
        assertNotNull(((ImageView) find(inflate("listitem_ble"), "upgrade_status", "listitem_ble")).getDrawable());
        // Both images in the load and save row must have a drawable set in XML.
        View loadSave = inflate("item_load_save");
        assertNotNull(((ImageView) find(loadSave, "load", "item_load_save")).getDrawable());
        assertNotNull(((ImageView) find(loadSave, "save", "item_load_save")).getDrawable());
    }
}
