package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import net.dallevan.mrpstore.Activity.WebViewUpdateActivity;

/**
 * Client of the remote update page: once it has loaded, it fades in over the local loading page, which is then
 * removed. The animator is kept in the activity, which cancels it when it is destroyed.
 */
public final class WebViewUpdateClient extends WebViewClient {
    public final WebViewUpdateActivity activity;

    public WebViewUpdateClient(WebViewUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        final View target = activity.targetWebView;
        final View loading = activity.loadingWebView;
        target.setAlpha(0f);
        target.setVisibility(View.VISIBLE);
        activity.updateAnimator = ValueAnimator.ofFloat(0f, 1f);
        activity.updateAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            target.setAlpha(value);
            loading.setAlpha(1f - value);
        });
        activity.updateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loading.setVisibility(View.GONE);
            }
        });
        activity.updateAnimator.start();
    }
}
