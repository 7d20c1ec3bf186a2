/*
 * Runs login, a nickname change and the avatar camera permission through the real screens against
 * the stub server. The shared login path starts LoginActivity through its companion helper and
 * asks for a code. It then reads the code the server issued for that number and enters either that
 * code or one that differs from it. Finally it waits until the screen finishes or shows the
 * wrong-code toast. setUp logs out so each test starts as a guest. In one test the class itself
 * subscribes to the EventBus to count login events.
 */
package com.midero.novel.page.login;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.support.LoginoutEvent;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.personalinfo.PersonalInfoActivity;
import com.midero.novel.page.personalinfo.UpDateUserInfoActivity;
import com.midero.novel.stub.StubServer;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, personal info and logout, through the screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndUserTest {
    private StubServer server;
    /**
     * Counts events received while this instance is registered; only the first test registers it.
     */
    private int loginEvents;

    @Subscribe
    public void onEvent(LoginoutEvent event) {
        loginEvents++;
    }

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        UserManager.INSTANCE.logout();
    }

    /** Opens the login screen as its callers do, asks for a code and logs in with the given one. */
    private LoginActivity loginWith(String mobile, boolean issuedCode) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.Companion.start(caller);
        // Reuses the intent the start helper built, so the screen gets the same extras it gets in
        // the app.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.mTelEt)).setText(mobile);
        login.findViewById(R.id.getCodeBt).performClick();
        // Waits for the send-code success toast before reading the code, so the server has issued
        // it by then.
        idleUntil(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.issuedCode(mobile);
        ((EditText) login.findViewById(R.id.mCodeEt)).setText(issuedCode ? code : code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.mLoginBtn).performClick();
        // Either outcome ends the wait; callers use isFinishing to tell which one happened.
        idleUntil(() -> login.isFinishing() || "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    @Test
    public void loginWithTheIssuedCodeStoresTheUserAndTellsTheScreens() throws Exception {
        // Registration covers only the login, with unregister in finally, so the instance never
        // stays subscribed after the test. Exactly one event is expected.
        EventBus.getDefault().register(this);
        try {
            assertTrue(loginWith("13900000001", true).isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(UserManager.INSTANCE.isLogin());
        assertEquals("13900000001", UserManager.INSTANCE.getUserInfo().mobile);
        assertEquals(1, loginEvents);
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        assertFalse(loginWith("13900000002", false).isFinishing());
        assertFalse(UserManager.INSTANCE.isLogin());
    }

    @Test
    public void aNewNicknameReachesTheServerAndShows() throws Exception {
        loginWith("13900000003", true);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.UserNickNameLl).performClick();
        // The nickname row opens the editor for a result, and the request's intent is used to
        // build that editor.
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        UpDateUserInfoActivity edit = Robolectric.buildActivity(UpDateUserInfoActivity.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.updateContentEt)).setText("青山客");
        edit.findViewById(R.id.tv_title_right).performClick();
        // Saving closes the editor straight away, before the info screen shows the new name.
        assertTrue(edit.isFinishing());
        // Robolectric does not pass results between activities by itself, so the editor's result
        // code and intent are handed back to the info screen here.
        shadowOf(info).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TextView nickname = info.findViewById(R.id.UserNicknameTv);
        idleUntil(() -> "青山客".equals(nickname.getText().toString()));
        // the shown name is the one the server sent back
        assertEquals("青山客", UserManager.INSTANCE.getUserInfo().nickname);
    }

    @Test
    public void theCameraOpensOnlyOnItsOwnPermission() throws Exception {
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.llChangeUserImg).performClick();
        // Choosing the camera option in the avatar dialog leads to a permission request; the test
        // then answers that request by calling the result callback itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_open_phone).performClick();
        // storage granted, the camera refused: the storage answer comes under the camera's code
        shadowOf(info).clearNextStartedActivities();
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        info.onRequestPermissionsResult(info.getCameraRequestCode(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A storage grant alone under the camera code must not start any activity.
        assertNull(shadowOf(info).getNextStartedActivity());
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        info.onRequestPermissionsResult(info.getCameraRequestCode(), new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the camera permission is granted and reported, the screen starts the image capture
        // action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(info).getNextStartedActivity().getAction());
    }
}
