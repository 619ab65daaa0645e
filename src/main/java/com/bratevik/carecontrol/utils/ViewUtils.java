/*
 * Walks up from the child through its ViewGroup ancestors and reports whether the given parent is
 * one of them at any depth. It stops at the first parent that is not a ViewGroup.
 */
package com.bratevik.carecontrol.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {
    public static boolean isDeepChild(View child, ViewGroup parent) {
        ViewParent currentParent = child.getParent();
        while (currentParent instanceof ViewGroup) {
            if (currentParent == parent) {
                return true;
            }
            currentParent = currentParent.getParent();
        }
        return false;
    }
}
