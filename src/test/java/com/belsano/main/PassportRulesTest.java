/*
 * Tests the Passport rules the login screens rest on: the saved users list, a token taking
 * precedence over a saved password, the accounts the server knows for the device being saved at
 * init, and the last-login interval text. Each test starts the demo first, so Passport works
 * against the demo's own preferences.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsano.helper.securepreferences.SecurePreferences;
import com.belsano.helper.utils.NBUtils;
import com.callevik.demo.DemoRobolectric;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The saved-account rules the login screens rest on. */
public class PassportRulesTest extends DemoRobolectric {

    @Test
    public void addUserKeepsEachNameOnceMostRecentFirstAndOneNamePerAccount() {
        startAgreed();
        Passport p = Passport.getInstance();
        p.addUser("alice", "t1", "1");
        p.addUser("bob", "t2", "2");
        // Adding alice again moves her ahead of bob and replaces her token t1 with t3.
        p.addUser("alice", "t3", "1");
        assertEquals(Arrays.asList("alice", "bob"), p.getUsers());
        assertEquals("t3", p.getUserToken("alice"));
        // bob's account logs in again under its phone: the older name goes.
        p.addUser("13812345678", "t4", "2");
        // The third argument identifies the account, and 2 already belonged to bob, so bob is
        // dropped and the phone number goes first.
        assertEquals(Arrays.asList("13812345678", "alice"), p.getUsers());
        assertEquals("13812345678", p.lastUser());
        // An empty name returns null and adds nothing, so two users remain.
        assertNull(p.addUser("", "t5", "3"));
        assertEquals(2, p.getUsers().size());
    }

    /** udid-users at init: every account the server knows on this device is saved, none drops another. */
    @Test
    public void initSavesEachAccountTheServerKnowsOnTheDevice() throws Exception {
        startAgreed();
        // Logs in by SMS with one phone, then through other login with a second, so the server
        // knows two accounts on this device.
        tap(switchAfterSmsLogin("13812345678"), "tv_other_login");
        smsLogin("13987654321");
        waitFor("login", () -> log().contains("登录成功"));
        // With the token preferences cleared, the accounts and the token can only come from what
        // the server returns at init.
        activity.getSharedPreferences("newnbsdk.passport.token.xml", 0).edit().clear().commit();
        restartDemo();
        waitFor("init", () -> log().contains("初始化成功"));
        // The most recent login comes first.
        assertEquals(Arrays.asList("13987654321", "13812345678"), Passport.getInstance().getUsers());
        waitFor("auto login with the server's token", () -> log().contains("登录成功"));
    }

    @Test
    public void getUserTokenGivesTheTokenElseTheSavedPassword() {
        startAgreed();
        Passport p = Passport.getInstance();
        SecurePreferences pwd = new SecurePreferences(activity, "newnbsdk.passport.pwd.xml");
        // A password written straight into the pwd preferences is what getUserToken returns while
        // no token exists.
        pwd.edit().putString("carol", "pass-of-carol").commit();
        assertEquals("pass-of-carol", p.getUserToken("carol"));
        p.setUserToken("carol", "tok");
        // Setting a token clears the saved password, so getPwd gives the empty string.
        assertEquals("", p.getPwd("carol"));
        pwd.edit().putString("carol", "pass-of-carol").commit();
        // Once a token exists it wins over a password stored again afterwards.
        assertEquals("tok", p.getUserToken("carol"));
        p.clearUserToken("carol");
        // After clearing, the result is the empty string, not null.
        assertEquals("", p.getUserToken("carol"));
    }

    @Test
    public void loginIntervalMessagesFollowTheRanges() {
        startAgreed();
        // A name with no recorded login time gives the just-now text.
        assertEquals("上次登录 刚刚", Passport.getInstance().getLoginIntervalTimeMsg("never"));
        assertEquals("上次登录 刚刚", interval(30));
        // 90 seconds gives 1 minute, so minutes are whole and rounded down. Minutes run up to 3600
        // seconds (60), 3660 turns into 1 hour, 86400 is still 24 hours, 2 days and a minute gives
        // 2 days, 7 days is still counted in days, and 8 days shows the date.
        assertEquals("上次登录 1分钟前", interval(90));
        assertEquals("上次登录 5分钟前", interval(300));
        assertEquals("上次登录 60分钟前", interval(3600));
        assertEquals("上次登录 1小时前", interval(3660));
        assertEquals("上次登录 24小时前", interval(86400));
        assertEquals("上次登录 2天前", interval(2 * 86400 + 60));
        assertEquals("上次登录 7天前", interval(7 * 86400));
        // The expected date comes from the same kind of second timestamp, times 1000, formatted in
        // the default time zone.
        long eightDays = NBUtils.currentTimeStampSec() - 8 * 86400;
        assertEquals("上次登录 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(eightDays * 1000)),
                interval(8 * 86400));
    }

    private static String interval(long seconds) {
        // Stores a login time that many seconds ago under the name u, overwriting it on each call.
        Passport.getInstance().setUserLoginTime("u", NBUtils.currentTimeStampSec() - seconds);
        return Passport.getInstance().getLoginIntervalTimeMsg("u");
    }
}
