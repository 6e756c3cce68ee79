/*
 * Logs page navigation for diagnostics. An injected script wraps the page's navigation calls and
 * listens for clicks and form submits, and each event crosses to the native log method, which
 * truncates the fields and writes one line. The script's send helper calls window.FameIdmNav, so
 * the bridge has to be exposed under NAME before SCRIPT runs. If it is not, the try/catch in send
 * swallows each call and nothing is logged.
 */
package com.telsalio.idm.android.browser

import android.webkit.JavascriptInterface

import com.telsalio.idm.android.logs.LogRing

/**
 * FameIdm.NavLog — diagnostic JS bridge. [SCRIPT] wraps the page's
 * navigation primitives (window.open, location.assign / replace, the
 * location.href setter, history.pushState / replaceState) and also
 * reports clicks on links and form submissions. Every event is sent
 * to [log], which writes one line to the log ring.
 */
class NavLogBridge {
    /**
     * The annotation makes this method callable from page JavaScript. All three parameters are
     * nullable because the script side may pass null or undefined.
     */
    @JavascriptInterface
    fun log(kind: String?, url: String?, src: String?) {
        // Each field is capped separately: kind at 20, url at 260 and via at 120 characters, so a
        // 300-character URL logs only its first 260. Null becomes an empty string.
        LogRing.i(
            TAG,
            "${(kind ?: "").take(20)} url=${(url ?: "").take(260)} via=${(src ?: "").take(120)}",
        )
    }

    companion object {
        /**
         * Must stay equal to the global name used in SCRIPT's send helper, or every call from the
         * page fails silently.
         */
        const val NAME = "FameIdmNav"
        private const val TAG = "FameIdm.NavLog"
        /**
         * The __fameIdmNavLog flag makes repeated injection a no-op, so wrappers are not stacked
         * and events are not logged twice. Each hook sits in its own try block, so one failing
         * wrapper leaves the rest installed. The click listener runs in the capture phase and
         * climbs from the target to the first anchor with an href, or the first button, div or
         * span with data-href. pushState and replaceState log only when a URL argument is given.
         */
        val SCRIPT: String = """
            (function(){
              if (window.__fameIdmNavLog) return;
              window.__fameIdmNavLog = true;
              function send(kind, url, src) {
                try { window.FameIdmNav.log(kind, String(url||''), src||''); } catch(e) {}
              }

              // window.open
              try {
                var origOpen = window.open;
                window.open = function(u, n, f) {
                  send('open', u, 'window.open');
                  return origOpen ? origOpen.apply(this, arguments) : null;
                };
              } catch(e) {}

              // location.assign / replace
              try {
                var origAssign  = Location.prototype.assign;
                var origReplace = Location.prototype.replace;
                Location.prototype.assign = function(u) {
                  send('assign', u, 'location.assign');
                  return origAssign.apply(this, arguments);
                };
                Location.prototype.replace = function(u) {
                  send('replace', u, 'location.replace');
                  return origReplace.apply(this, arguments);
                };
              } catch(e) {}

              // location.href setter — has to wrap the whole accessor.
              try {
                var hrefDesc = Object.getOwnPropertyDescriptor(
                  Location.prototype, 'href');
                if (hrefDesc && hrefDesc.set) {
                  var origHrefSet = hrefDesc.set;
                  Object.defineProperty(Location.prototype, 'href', {
                    configurable: true,
                    get: hrefDesc.get,
                    set: function(v) {
                      send('href', v, 'location.href=');
                      return origHrefSet.call(this, v);
                    },
                  });
                }
              } catch(e) {}

              // Capture-phase click logger. Reports any element that
              // had an href / data-href, even when JS later cancels.
              document.addEventListener('click', function(e) {
                var t = e.target;
                while (t && t.nodeType === 1) {
                  if (t.tagName === 'A' && t.href) {
                    send('click-anchor', t.href,
                      (t.target || '_self') + ' default=' + (!e.defaultPrevented));
                    break;
                  }
                  if (t.tagName === 'BUTTON' || t.tagName === 'DIV' ||
                      t.tagName === 'SPAN') {
                    var d = t.getAttribute && t.getAttribute('data-href');
                    if (d) { send('click-data', d, t.tagName.toLowerCase()); break; }
                  }
                  t = t.parentNode;
                }
              }, true);

              // Form submissions
              document.addEventListener('submit', function(e) {
                var f = e.target;
                if (f && f.action) send('submit', f.action, f.method || 'GET');
              }, true);

              // Native History API
              try {
                var origPush    = history.pushState;
                var origReplace2= history.replaceState;
                history.pushState = function(s, t, u) {
                  if (u) send('pushState', u, 'history');
                  return origPush.apply(this, arguments);
                };
                history.replaceState = function(s, t, u) {
                  if (u) send('replaceState', u, 'history');
                  return origReplace2.apply(this, arguments);
                };
              } catch(e) {}
            })();
        """.trimIndent()
    }
}
