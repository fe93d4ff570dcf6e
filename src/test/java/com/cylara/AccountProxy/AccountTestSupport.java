package com.cylara.AccountProxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the account app's tests: waiting for the stand-ins, playing the WeChat app. */
public final class AccountTestSupport {
  private AccountTestSupport() {}

  /** Runs the main looper until cond holds (the network answers come from other threads). */
  public static void idleUntil(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 15_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The WeChat app's answer to a SendAuth request: the intent it starts in this app. */
  public static Intent weChatAnswer(BaseResp resp) {
    Context context = RuntimeEnvironment.getApplication();
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = context.getPackageName();
    args.content = "weixin://sendresp";
    args.bundle = bundle;
    MMessageActV2.send(context, args);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}
