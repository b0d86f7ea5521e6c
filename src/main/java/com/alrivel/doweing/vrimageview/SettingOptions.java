/*
 * Describes one choice setting by its preference key: the allowed values as enum ordinals, the
 * currently selected value, and localized title and labels for them. The constructor records the
 * selected value and fills values from the key. getLabels and getTitle then map those ordinals to
 * strings, and SingleChoiceDialog turns the selected value into a list index. Only the keys
 * "vr_fisheyes", "vr_direction" and "vr_control" produce values and text; any other non-null key
 * leaves values empty and yields a null title.
 */
package com.alrivel.doweing.vrimageview;

import android.content.Context;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore.ControlMode;
import com.alrivel.doweing.PreferenceStore.DisplayMode;
import com.alrivel.doweing.PreferenceStore.SettingsPosition;

import java.util.ArrayList;

public class SettingOptions
{
    public String key;
    /**
     * Holds a value from values, not a position in it. For example, with "vr_direction" and the
     * SETTINGS_UPPER ordinal selected, the dialog finds it at index 1.
     */
    public int selectedValue;
    /**
     * Order here is the order the labels appear in the dialog, and an index reported by the dialog
     * refers to this list.
     */
    public ArrayList<Integer> values = new ArrayList<Integer>();

    public SettingOptions(String key, int value)
    {
        this.key = key;
        this.setSelected(value);
        populate();
    }

    /**
     * Maps one ordinal to its label for the current key; an ordinal the key does not list gives
     * null.
     */
    private String getLabel(Context context, int value)
    {
        if (key == null)
            return null;

        if (key.equals("vr_fisheyes") == true)
        {
            if (value == DisplayMode.MODE_NORMAL.ordinal())
            {
                return context.getString(R.string.title_display_mode_normal);
            }
            if (value == DisplayMode.MODE_360_VR.ordinal())
            {
                return context.getString(R.string.title_display_mode_720);
            }
            if (value == DisplayMode.MODE_BALL.ordinal())
            {
                return context.getString(R.string.title_display_mode_ball);
            }
            if (value == DisplayMode.MODE_SEGMENTATION_4IN1.ordinal())
            {
                return context.getString(R.string.title_display_mode_4in1);
            }
            if (value == DisplayMode.MODE_ASTEROID.ordinal())
            {
                return context.getString(R.string.title_display_mode_asteroid);
            }
            return null;
        }

        if (key.equals("vr_direction") == true)
        {
            if (value == SettingsPosition.SETTINGS_BOTTOM.ordinal())
                return context.getString(R.string.title_cam_direction_bottom);
            if (value == SettingsPosition.SETTINGS_UPPER.ordinal())
                return context.getString(R.string.title_cam_direction_up);
            if (value == SettingsPosition.SETTINGS_FRONT.ordinal())
                return context.getString(R.string.title_cam_direction_front);
            return null;
        }

        if (key.equals("vr_control") == true)
        {
            if (value == ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal())
            {
                return context.getString(R.string.title_vr_control_motion_with_touch);
            }
            if (value == ControlMode.CONTROL_MOTION.ordinal())
            {
                return context.getString(R.string.title_vr_control_motion);
            }
            if (value == ControlMode.CONTROL_TOUCH.ordinal())
            {
                return context.getString(R.string.title_vr_control_touch);
            }
            return null;
        }

        return null;
    }

    private void populate()
    {
        // Appends to the existing list, so it relies on running once, from the constructor.
        if (key.equals("vr_fisheyes") == true)
        {
            values.add(DisplayMode.MODE_NORMAL.ordinal());
            values.add(DisplayMode.MODE_360_VR.ordinal());
            values.add(DisplayMode.MODE_BALL.ordinal());
            values.add(DisplayMode.MODE_SEGMENTATION_4IN1.ordinal());
            values.add(DisplayMode.MODE_ASTEROID.ordinal());
        }
        else if (key.equals("vr_direction") == true)
        {
            values.add(SettingsPosition.SETTINGS_BOTTOM.ordinal());
            values.add(SettingsPosition.SETTINGS_UPPER.ordinal());
            values.add(SettingsPosition.SETTINGS_FRONT.ordinal());
        }
        else if (key.equals("vr_control") == true)
        {
            // For "vr_control" the list order is touch, motion with touch, motion, which differs
            // from the order the label lookup tests them in; labels still follow this list order.
            values.add(ControlMode.CONTROL_TOUCH.ordinal());
            values.add(ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal());
            values.add(ControlMode.CONTROL_MOTION.ordinal());
        }
    }

    public void setSelected(int value)
    {
        this.selectedValue = value;
    }

    public String[] getLabels(Context context)
    {
        if (values == null)
        {
            return null;
        }

        // result[i] always describes values.get(i), keeping labels and values aligned by index.
        int size = values.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = getLabel(context, values.get(i));
        }

        return result;
    }

    public String getTitle(Context context)
    {
        if (key.equals("vr_fisheyes") == true)
        {
            return context.getString(R.string.title_display_mode);
        }

        if (key.equals("vr_direction") == true)
        {
            return context.getString(R.string.title_cam_direction);
        }

        if (key.equals("vr_control") == true)
        {
            return context.getString(R.string.title_vr_control);
        }

        return null;
    }

    @Override
    public String toString()
    {
        return " type: " + key + ", status: " + selectedValue + ", options: " + values;
    }
}
