/*
 * Stand-in for Google's BaseGameActivity (Play games sample helper). No sign-in service is
 * reached: beginUserInitiatedSignIn signs in at once, signOut signs out.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class BaseGameActivity extends Cocos2dxActivity {
    private final GamesClient mGamesClient = new GamesClient();
    private boolean mSignedIn;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void beginUserInitiatedSignIn() {
        // Sign-in succeeds at once, before this returns; the real helper connects later and can
        // call onSignInFailed.
        mSignedIn = true;
        onSignInSucceeded();
    }

    public void signOut() {
        mSignedIn = false;
    }

    public GamesClient getGamesClient() {
        return mGamesClient;
    }
}
