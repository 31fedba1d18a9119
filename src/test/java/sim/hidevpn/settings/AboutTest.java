/*
 * Checks the about screen in a fresh Host: the version text shows, link rows hand an intent to
 * host.outside because no app here handles them, and legal rows open WebViewActivity inside the
 * app. Setup launches AboutActivity and teardown stops the server.
 */
package sim.hidevpn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import sim.hidevpn.R;
import sim.hidevpn.settings.ui.AboutActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.ui.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private Host host;
    private Activity about;

    @Before
    public void start() throws Exception {
        host = Host.start();
        about = host.launch(new Intent(host.app, AboutActivity.class));
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Taps the row with this label and returns the data of the newest intent in host.outside. The
     * click must record at least one outside intent; otherwise the index is -1 and get throws.
     */
    private String opened(String row) {
        host.click(about.getWindow().getDecorView(), row);
        return host.outside.get(host.outside.size() - 1).getDataString();
    }

    @Test
    public void rowsOpenSiteStoreAndMail() {
        assertTrue(Host.texts(about.getWindow().getDecorView()).contains("Version 5.1 (08.01.2017)"));
        // The row's visible label and the URI it opens differ, so these assertions check the
        // target and not the label.
        assertEquals("https://www.veilnet.example", opened("https://www.vpn.example"));
        assertEquals("market://details?id=sim.hidevpn", opened("market://details?id=sim.hidevpn"));
        assertEquals("mailto:support@veilnet.example?subject=Veilnet%20Android%20feedback", opened("support@vpn.example"));
    }

    @Test
    public void legalPagesOpenInTheWebView() {
        String[] rows = {"Terms of Use", "Refund Policy", "Privacy Policy"};
        String[] pages = {"terms-of-use", "refund-policy", "privacy-policy"};
        // The rows and pages arrays pair up by index, so a label goes with its docs path segment:
        // for example, "Refund Policy" goes with "refund-policy".
        for (int i = 0; i < rows.length; i++) {
            host.click(about.getWindow().getDecorView(), rows[i]);
            Activity page = host.current();
            assertEquals(WebViewActivity.class, page.getClass());
            assertEquals(rows[i], page.getTitle().toString());
            WebView webView = page.findViewById(R.id.webView);
            String url = Shadows.shadowOf(webView).getLastLoadedUrl();
            assertEquals("https://www.veilnet.example/docs/" + pages[i] + "/android", url);
            // The WebView stays hidden while loading, and calling the client's onPageFinished by
            // hand is what reveals it and hides the progress bar.
            assertEquals(View.GONE, webView.getVisibility());
            Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
            // Finishing the page brings the about screen back on top, so the next row can be
            // tapped.
            host.finish(page);
        }
    }
}
