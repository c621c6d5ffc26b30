/*
 * Starts CheckLoginActivity under Robolectric, then keeps building whichever activity the current
 * screen started until a screen starts none. It then prints the visible view tree of that last
 * screen. Buttons print with their enabled state, edit texts as hint and content, and non-empty
 * text views as their text.
 */
package com.prirolor.quehua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: with the LeanCloud stand-in running, the host opens the launcher
 * as a user would, follows the screens it starts, and prints what the last one shows.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(CheckLoginActivity.class).setup().get();
        // settle runs after each setup, before the screen is asked for the activity it started.
        settle();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each intent is followed once.
        // The loop ends at the first screen that started nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            settle();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name its component; the class is loaded by that name and cast
            // without a check.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // Skips hidden views together with everything under them, since isShown is false whenever
        // the view or any ancestor is not visible.
        if (!view.isShown()) {
            return;
        }
        // Button and EditText are subclasses of TextView, so they must be tested before the plain
        // TextView case or they would print as plain text.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof EditText) {
            System.out.println("<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Visits children depth first in layout order, so the output follows the order of the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
