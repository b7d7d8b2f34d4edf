/*
 * Handles a pick in a resolution dialog. The chosen "WxH" entry is written into the current page
 * URL as the scrw and scrh query parameters, the page is loaded again, and the choice is shown as
 * a toast.
 */
package app.webview;

import android.content.DialogInterface;

import app.http2.QueryStrings;

import java.net.URI;
import java.util.LinkedHashMap;

import net.dallevan.vmrp.XlVmrpActivity;

public final class ResolutionChoiceListener implements DialogInterface.OnClickListener {
    public final XlVmrpActivity activity;
    public final String[] resolutions;

    public ResolutionChoiceListener(XlVmrpActivity xlVmrpActivity, String[] resolutions) {
        this.activity = xlVmrpActivity;
        this.resolutions = resolutions;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Each entry must contain an "x" with text after it, or size[1] throws. For example,
        // "320x480" gives width "320" and height "480".
        String[] size = this.resolutions[which].split("x");
        String url = this.activity.webView.getUrl();
        String width = size[0];
        String height = size[1];
        if (url != null && !url.trim().isEmpty()) {
            try {
                URI uri = URI.create(url);
                // The base keeps the scheme and host, and adds the port only when the URL states
                // one; getPort() returns -1 when it does not.
                String base = uri.getScheme() + "://" + uri.getHost();
                if (uri.getPort() != -1) {
                    base = base + ":" + uri.getPort();
                }
                String path = base + uri.getRawPath();
                String query = uri.getRawQuery();
                // LinkedHashMap keeps the existing parameter order. A repeated key keeps its last
                // value at its first position, and scrw and scrh replace existing entries in place
                // or are added at the end.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                if (query != null && !query.isEmpty()) {
                    for (String pair : query.split("&")) {
                        int indexOf = pair.indexOf("=");
                        // A pair that has no "=" or that starts with "=" is stored whole as a key
                        // with an empty value.
                        if (indexOf > 0) {
                            params.put(pair.substring(0, indexOf), pair.substring(indexOf + 1));
                        } else {
                            params.put(pair, "");
                        }
                    }
                }
                if (width != null) {
                    params.put("scrw", width);
                }
                if (height != null) {
                    params.put("scrh", height);
                }
                String newQuery = QueryStrings.build(params);
                StringBuilder sb = new StringBuilder(path);
                // The "?" is added only when some parameters exist, and the fragment is added back
                // after the query.
                if (!newQuery.isEmpty()) {
                    sb.append("?").append(newQuery);
                }
                if (uri.getRawFragment() != null) {
                    sb.append("#").append(uri.getRawFragment());
                }
                url = sb.toString();
            } catch (Exception e) {
                // an unparsable url is loaded unchanged
            }
        }
        // Loads the rewritten URL, or the original one when the URL was blank or rewriting threw.
        this.activity.webView.loadUrl(url);
        this.activity.showToast(this.resolutions[which]);
    }
}
