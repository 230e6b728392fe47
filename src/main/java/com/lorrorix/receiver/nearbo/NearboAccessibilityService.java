package com.lorrorix.receiver.nearbo;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lorrorix.receiver.OemHomeGuard;

/**
 * Reports the app in front and the editable field that has focus, so the phone remote can show
 * what runs on the TV and offer its keyboard for other apps' fields. Each foreground change also
 * goes to OemHomeGuard, which keeps the Nearbo desktop as the home screen on locked OEM homes.
 */
public class NearboAccessibilityService extends AccessibilityService {

    /** Called on the main thread. */
    public interface Listener {
        void onForeground(String pkg);

        /** The focused editable field, or null once no editable field has focus. */
        void onIme(Field field);
    }

    /** One text field, in this app or another. */
    public static final class Field {
        public final String id;
        public final String text;
        public final String hint;
        public final String type;
        public final String pkg;

        public Field(String id, String text, String hint, String type, String pkg) {
            this.id = id;
            this.text = text;
            this.hint = hint;
            this.type = type;
            this.pkg = pkg;
        }

        /** Which field this is; the text stays out, so typing into it doesn't make a new field. */
        public String signature() {
            return pkg + "|" + id + "|" + hint + "|" + type;
        }
    }

    private static volatile Listener listener;
    private static volatile NearboAccessibilityService connected;

    public static void setListener(Listener l) {
        listener = l;
    }

    /** True while the system has the service bound (the user or OemHomeGuard turned it on). */
    public static boolean isConnected() {
        return connected != null;
    }

    /** A system action for the phone remote (back, home, the d-pad from Android 13). */
    public static boolean global(int action) {
        NearboAccessibilityService s = connected;
        return s != null && s.performGlobalAction(action);
    }

    /** The focused editable field of the app in front, or null. */
    static AccessibilityNodeInfo focusedField() {
        NearboAccessibilityService s = connected;
        AccessibilityNodeInfo node = s == null ? null : s.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        return node != null && node.isEditable() ? node : null;
    }

    /** Replaces the focused field's text, for the phone's keyboard. */
    static boolean setFocusedText(String text) {
        AccessibilityNodeInfo node = focusedField();
        if (node == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    @Override
    protected void onServiceConnected() {
        connected = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                CharSequence pkg = event.getPackageName();
                if (pkg == null) return;
                Listener l = listener;
                if (l != null) l.onForeground(pkg.toString());
                OemHomeGuard.INSTANCE.onForeground(this, pkg.toString());
                // A new window may open with a field already focused, or with none.
                reportField(findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
                break;
            }
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                reportField(event.getSource());
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
                // Labels change text too; only an editable source says anything about the field.
                AccessibilityNodeInfo source = event.getSource();
                if (source != null && source.isEditable()) reportField(source);
                break;
            }
            default:
                break;
        }
    }

    private void reportField(AccessibilityNodeInfo node) {
        Listener l = listener;
        if (l == null) return;
        if (node == null || !node.isEditable()) {
            l.onIme(null);
            return;
        }
        String id = node.getViewIdResourceName();
        if (id == null) id = "node:" + node.hashCode();
        boolean hintShown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && node.isShowingHintText();
        CharSequence text = hintShown ? null : node.getText();
        CharSequence hint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? node.getHintText() : null;
        CharSequence cls = node.getClassName();
        String type = cls == null ? "" : cls.toString().substring(cls.toString().lastIndexOf('.') + 1);
        CharSequence pkg = node.getPackageName();
        l.onIme(new Field(id, text == null ? "" : text.toString(), hint == null ? "" : hint.toString(),
                type, pkg == null ? "" : pkg.toString()));
    }

    @Override
    public void onInterrupt() {
    }
}
