/*
 * Contract for supplying a WebView resource response, given a Context and request.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface WebRequestListener {
  public WebResourceResponse shouldInterceptRequest(Context context, WebResourceRequest request);
}
