/*
 * Gives each activity passed to addKeyboardToActivity one OnScreenKeyboard in its window's view
 * tree, tracking the activities through weak references so the list does not keep them alive.
 * Adding searches the root view for an existing keyboard and reuses it, or creates one with the
 * stored size. The keyboard field holds the most recently created or found keyboard, and the
 * visibility, hide and layout methods act only on it. Removing an activity only drops its list
 * entry; the keyboard view is left in place.
 */
package com.bosch.myspin.serversdk.service.client;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.serversdk.keyboard.OnScreenKeyboard;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class KeyboardHandler {

    private LinkedList<WeakReference<Activity>> keyboardActivities = new LinkedList<>();

    private OnScreenKeyboard keyboard;

    /**
     * Default size for new keyboards; setKeyboardSize affects only keyboards created after it is
     * called.
     */
    private int keyboardWidth = 671;
    private int keyboardHeight = 424;

    public void setKeyboardSize(int width, int height) {
        keyboardWidth = width;
        keyboardHeight = height;
    }

    public boolean isKeyboardVisible() {
        if (keyboard != null && keyboard.getVisibility()== View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Requires a keyboard to have been created or found first, because keyboard is null until
     * then.
     */
    public void hideKeyboard() {
        keyboard.hide();
    }

    public void addKeyboardToActivity(Activity activity) {
        Log.d("MySpin:KeyboardHandler","addKeyboardToActivity");
        boolean isPresent = false;
        LinkedList<WeakReference<Activity>> toRemove = new LinkedList<>();
        for (WeakReference<Activity> i : keyboardActivities) {
            if (i.isEnqueued()) {
                toRemove.add(i);
                continue;
            }
            // Comparison is by identity, so an activity already in the list is not given a second
            // keyboard.
            if (i.get() == activity) {
                isPresent = true;
            }
        }
        // Entries are collected during the loop and removed afterwards, because removing from the
        // list while iterating it would throw ConcurrentModificationException.
        keyboardActivities.removeAll(toRemove);

        if (!isPresent) {
            addKeyboardInternal(activity);
            keyboardActivities.add(new WeakReference<>(activity));
        }
    }

    public void removeKeyboardFromActivity(Activity activity) {
        Log.d("MySpin:KeyboardHandler","removeKeyboardFromActivity");
        LinkedList<WeakReference<Activity>> toRemove = new LinkedList<>();
        for (WeakReference<Activity> i : keyboardActivities) {
            if (i.isEnqueued()) {
                toRemove.add(i);
                continue;
            }
            if (i.get() == activity) {
                toRemove.add(i);
            }
        }
        keyboardActivities.removeAll(toRemove);
    }

    /**
     * Removes the stopped activity from the keyboard list.
     */
    public void onActivityStopped(Activity activity) {
        Log.d("MySpin:KeyboardHandler", "onActivityStopped");
        removeKeyboardFromActivity(activity);
    }

    public void onLayoutChanged(View parent, View child) {
        if (keyboard != null) {
            // Re-attaches the current keyboard's listeners to the changed parent, which must be a
            // ViewGroup for the cast to succeed.
            keyboard.attachListeners((ViewGroup) parent);
        }
    }

    private void addKeyboardInternal(Activity activity) {
        Log.d("MySpin:KeyboardHandler", "addKeboardInternal");
        // Taking the root view of the content view makes the search and the new keyboard cover the
        // whole window tree, not just the content area.
        ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content).getRootView();

        if (rootView != null) {
            OnScreenKeyboard foundKeyboard = findKeyboard(rootView);

            if (foundKeyboard == null) {
                // Height is passed before width here.
                keyboard = OnScreenKeyboard.create(activity, rootView, keyboardHeight, keyboardWidth);
                keyboard.attachListeners(rootView);
                Log.i("MySpin:KeyboardHandler", "Keyboard added!");
            } else {
                Log.i("MySpin:KeyboardHandler", "Keyboard not added since there is already one!");
                keyboard = foundKeyboard;
            }
        } else {
            Log.e("MySpin:KeyboardHandler", "Adding keyboard failed. RootView is null!");
        }
    }

    /**
     * Searches depth-first in child order and returns the first OnScreenKeyboard found, or null.
     */
    private OnScreenKeyboard findKeyboard(ViewGroup vg) {
        for (int i=0; i<vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child != null) {
                if (child instanceof ViewGroup) {
                    OnScreenKeyboard result = findKeyboard((ViewGroup) child);
                    if (result != null) {
                        return result;
                    }

                } else if (child instanceof OnScreenKeyboard) {
                    return (OnScreenKeyboard) child;
                }
            }
        }
        return null;
    }

}
