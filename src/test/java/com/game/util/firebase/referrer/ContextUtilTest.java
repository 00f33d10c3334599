/*
 * Checks that ContextUtil drops a referrer while neither its static application context nor
 * UnityPlayer.currentActivity is set. It also checks that a referrer set while an activity exists
 * stays readable after that activity is cleared.
 */
package com.game.util.firebase.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContextUtilTest {

    @Test
    public void referrerIsKeptOnceUnityHasAnActivity() {
        // Clearing the static field first makes the drop case hold even if an earlier test left a
        // context there.
        ReflectionHelpers.setStaticField(ContextUtil.class, "sApplicationContext", null);
        UnityPlayer.currentActivity = null;
        ContextUtil.setReferrer("dropped");
        assertEquals("", ContextUtil.getReferrer());
        assertFalse(ContextUtil.isSendReferrer());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ContextUtil.isSendReferrer());
        ContextUtil.setReferrer("utm_source=store");
        UnityPlayer.currentActivity = null;

        assertTrue(ContextUtil.isSendReferrer());
        assertEquals("utm_source=store", ContextUtil.getReferrer());
    }
}
