/*
 * Checks the forgot-password flow. The login screen's link opens a WebView on the backend's reset
 * page, the page is fetched over HTTP to prove it holds a form, and the close button finishes the
 * activity.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordActivityTest extends AppTest {
    @Test
    public void showsTheResetPageAndCloses() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_forgot_password);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        String url = shadowOf((WebView) forgot.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(backend.url() + "/forgot-password", url);
        // Robolectric's WebView only records the url, so the page is read straight from that url
        // instead.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
        }
        click(forgot, R.id.btn_close);
        assertTrue(forgot.isFinishing());
    }
}
