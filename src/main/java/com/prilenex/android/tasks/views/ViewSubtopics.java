/*
 * Builds one checkbox per sub-node from the task presenter into the subtopic layout, and shows or
 * hides that layout. Each box starts checked when its list position is a key in the presenter's
 * selection map. Toggling a box adds or removes that key, so the map works as a set of selected
 * positions.
 */
package com.prilenex.android.tasks.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.tasks.activity.ITaskTarget;
import com.prilenex.android.tasks.presenter.PresenterFactory;

import java.util.ArrayList;
import java.util.HashMap;

import net.evvonor.R;

public class ViewSubtopics {

    private static TextView view = null;

    public static void newInstance(final ITaskTarget target) {
        // The target must be an Activity; any other implementation throws ClassCastException here.
        final Activity activity = (Activity) target;

        final ViewGroup layout = (ViewGroup) activity.findViewById(R.id.tasks_subtopic_layout);

        final ArrayList<TasksDto> subNodesList = PresenterFactory.getTaskPresenter(target).getSubNodesList();
        final HashMap<Integer, Object> selectedSubNodesMap = PresenterFactory.getTaskPresenter(target).getSelectedSubNodesMap();

        // A null list leaves the size at zero, so no boxes are added.
        int listSize = 0;

        if (subNodesList != null) {
            listSize = subNodesList.size();
        }

        for (int i = 0; i < listSize; i++) {
            // Copied to a final local so each listener keeps its own box's position.
            final int index = i;
            final TasksDto subNode = subNodesList.get(index);

            final CheckBox nameBox = new CheckBox(activity);
            nameBox.setText(subNode.getName());
            // This is set before the listener is attached, so restoring the initial state does not
            // touch the map.
            nameBox.setChecked(selectedSubNodesMap.containsKey(index));

            nameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !selectedSubNodesMap.containsKey(index)) {
                        // Only the key matters; the null value just marks the position as
                        // selected.
                        selectedSubNodesMap.put(index, null);
                        nameBox.setChecked(true);
                    } else {
                        selectedSubNodesMap.remove(index);
                        nameBox.setChecked(false);
                    }
                }
            });
            // Boxes are appended to whatever the layout already holds; nothing here removes
            // earlier children.
            layout.addView(nameBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    public static void toggleSubTopics(final ITaskTarget target) {
        final Activity activity = (Activity) target;
        final ViewGroup layout = (ViewGroup) activity.findViewById(R.id.tasks_subtopic_layout);

        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE, and VISIBLE becomes
        // GONE, which also releases the layout's space.
        if (layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);
        } else
            layout.setVisibility(View.GONE);

    }

    public static boolean isVisible() {
        // Reports false whenever the static view is null.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static TextView getView() {
        return view;
    }

    public static Dialog getDialog() {
        return null;
    }

    public static String getTag() {
        return "SUBTOPICS";
    }

}
